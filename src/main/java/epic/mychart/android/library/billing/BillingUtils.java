package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.ColorInt;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.webapp.WebPageService;

/**
 * General utility methods and constants to be used when retrieving or displaying billing information.
 * Provides {@link epic.mychart.android.library.billing.BillingUtils.PaymentContext}
 *
 */
public final class BillingUtils {

    /**
     * Gets the string Resource ID for a BillingAccountType.
     *
     * @param type A BillingAccountType
     * @return A Resource ID representing the BillingAccountType
     */
    public static int getAccountTypeName(BillSummary.BillingAccountType type) {
        // Switching on a null type throws NullPointerException. Any constant other than HB or PB
        // returns 0, which is not a usable string resource.
        switch (type) {
            case HB:
                return R.string.wp_billing_accounttype_hb;

            case PB:
                return R.string.wp_billing_accounttype_pb;

            default:
                return 0;
        }
    }

    /**
     * Given a Card Brand Enum ID, get the drawable resource for that brand.
     * @param cardBrand Card Brand ID.
     * @return A drawable resource associated with the provided card brand, or 0 if no
     * resource exists for the provided card brand.
     */
    public static int getImageResource(int cardBrand) {
        // Brand IDs 1 to 5 here must stay in step with getCardBrandNameResource. Unmatched IDs
        // return 0, and callers test for 0 to hide the image.
        switch (cardBrand) {
            case 1: {
                return R.drawable.wp_card_type_visa;
            }
            case 2: {
                return R.drawable.wp_card_type_master_card;
            }
            case 3: {
                return R.drawable.wp_card_type_american_express;
            }
            case 4: {
                return R.drawable.wp_card_type_discover;
            }
            case 5: {
                return R.drawable.wp_card_type_diners_club;
            }
            default:
                return 0;
        }
    }

    /**
     * Returns the string ID for a card brand.
     *
     * @param brand The brand ID for the card.
     * @return The string ID for the card brand.
     */
    public static int getCardBrandNameResource(String brand) {
        // Integer.parseInt throws NumberFormatException for null or non-numeric input, so brand
        // must be a decimal ID. For example, "3" maps to the Amex string and "9" maps to 0.
        switch (Integer.parseInt(brand)) {
            case 1: {
                return R.string.wp_billing_cardbrandvisa;
            }
            case 2: {
                return R.string.wp_billing_cardbrandmastercard;
            }
            case 3: {
                return R.string.wp_billing_cardbrandamex;
            }
            case 4: {
                return R.string.wp_billing_cardbranddiscover;
            }
            case 5: {
                return R.string.wp_billing_cardbranddinersclub;
            }
            default:
                return 0;
        }
    }

    /**
     * Gets the amount due text of a Bill.
     *
     * @param context The context of the caller.
     * @param bill    The bill or visit.
     * @return a {@code String} containing the amount due text of a Bill, or {@code null} if {@code bill} is {@code null}.
     */
    public static String getAmountDueText(Context context, BillBase bill) {
        if (bill == null) {
            return null;
        }

        // Overdue takes precedence over a positive amount due. The due-by date is shown only for a
        // plan that is not overdue but still owes money.
        if (bill.getPaymentPlan() != null) {
            if (bill.getPaymentPlan().isOverdue()) {
                return context.getResources().getString(R.string.wp_billing_accountsummaryaccountoverdue);
            } else if (bill.getPaymentPlan().hasPositiveAmountDue()) {
                String paymentDueText = DateUtil.dateToString(context, bill.getPaymentPlan().getNextPaymentDueDate(), DateUtil.DateFormatType.DATE);
                return context.getResources().getString(R.string.wp_billing_accountsummaryamountdueby, paymentDueText);
            } else {
                return context.getResources().getString(R.string.wp_billing_accountsummaryamountdue);
            }
        } else {
            return context.getResources().getString(R.string.wp_billing_accountsummaryamountdue);
        }
    }

    /**
     * Gets the amount text color of a Bill.
     *
     * @param context The context of the caller.
     * @param bill    The bill.
     * @return the amounts text color of the Bill
     */
    @ColorInt
    public static int getAmountTextColor(Context context, BillBase bill) {
        // A null bill gets black rather than null, because a color int has no null value.
        if (bill == null) {
            return AndroidApi.getColor(context, R.color.wp_Black);
        }

        // Bills without a payment plan take their color from the theme attribute. Only plan bills
        // use the fixed black or abnormal colors.
        if (bill.getPaymentPlan() != null) {
            if (bill.getPaymentPlan().isOverdue()) {
                return AndroidApi.getColor(context, R.color.wp_abnormal);
            } else {
                return AndroidApi.getColor(context, R.color.wp_Black);
            }
        } else {
            return UiUtil.getColorFromAttribute(context, R.attr.wpTextColorLightButton);
        }
    }

    /**
     * Gets the account number text of an Account.
     *
     * @param context The context of the caller.
     * @param account The Account.
     * @return a {@code String} containing the account number text of the Account, or {@code null} if {@code account} is {@code null}.
     */
    public static String getAccountNumberText(Context context, Account account) {
        if (account == null) {
            return null;
        }

        return context.getResources().getString(R.string.wp_billing_accountnumber, account.getId());
    }

    /**
     * Creates the Intent to begin the most appropriate Billing experience for the current user and session.
     *
     * @param context The context to start the Intent with.
     * @return an Intent which will start a Billing Experience.
     */
    public static Intent makeBillingLaunchIntent(Context context) {
        // This uses the session's current patient index. The Alert overload uses the alert's index
        // instead.
        return makeBillingLaunchIntent(context, Session.getPatientIndex());
    }

    /**
     * Creates the Intent to begin the most appropriate Billing experience for the current user and session.
     *
     * @param context The context to start the Intent with.
     * @param alert The alert leading to the billing experience.
     * @return an Intent which will start a Billing Experience.
     */
    public static Intent makeBillingLaunchIntent(Context context, Alert alert) {
        return makeBillingLaunchIntent(context, alert.getPatientIndex());
    }

    /**
     * Creates the Intent to begin the most appropriate Billing experience for the indicated user and current session.
     *
     * @param context The context to start the Intent with.
     * @param patientIndex The index of the patient.
     * @return an Intent which will start a Billing Experience.
     */
    public static Intent makeBillingLaunchIntent(Context context, int patientIndex) {
        // Both the 2018 feature flag and mobile-optimized page support must be true. Otherwise the
        // native BillingActivity is used.
        if (isBillingMOAvailable()) {
            return WebBillingSummaryActivity.makeIntent(context, patientIndex);
        }

        return BillingActivity.makeIntent(context, patientIndex);
    }

    /**
     * Indicates whether the Billing MO is available for the current user and session.
     * @return {@code true} if the Billing MO is available; {@code false} if it isn't.
     */
    public static boolean isBillingMOAvailable() {
        return Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.MO_BILLING)
                && WebPageService.isMobileOptimizedFeatureAvailable(Session.isNPP());
    }

    /**
     * Describes the context of a payment method selection and initiation.
     */
    public enum PaymentContext {
        /**
         * These ints are the identifying values returned by getValue, so they must stay unique for
         * valueOf(int) to round-trip.
         */
        BILL_PAYMENT(0),
        VISIT_PAYMENT(1),
        RX_REFILL(2);

        int value;
        private PaymentContext(int id) {
            this.value = id;
        }

        /**
         * Returns the corresponding PaymentContext with the given value.
         *
         * @param value The value of the desired PaymentContext.
         * @return The PaymentContext for the given value. Returns {@link #BILL_PAYMENT} if no matching type is found.
         */
        public static PaymentContext valueOf(int value) {
            // This is an int overload beside the enum's built-in valueOf(String). An unknown
            // value, such as 7, quietly yields BILL_PAYMENT rather than throwing.
            for (PaymentContext p : values()) {
                if (p.getValue() == value) {
                    return p;
                }
            }
            return BILL_PAYMENT;
        }

        /**
         * Returns the corresponding mode for this PaymentContext, to be passed in to web APIs
         *
         * @return The mode represented by this PaymentContext.
         */
        public String getWebMode() {
            // valueOf(value) always returns this same constant because the values are distinct.
            // The default branch is therefore unreachable while every constant has a case.
            switch (valueOf(value)) {
                case BILL_PAYMENT:
                    return "makepayment";
                case VISIT_PAYMENT:
                    return "visitpayment";
                case RX_REFILL:
                    return "rxrefillpayment";
                default:
                    return null;
            }
        }

        /**
         * Returns the value for this PaymentContext, which is used to identify the context.
         *
         * @return The value for this PaymentContext.
         */
        public int getValue() {
            return value;
        }
    }
}
