package epic.mychart.android.library.appointments;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.webapp.WebPageService;

import java.math.BigDecimal;

/**
 * Static helpers that decide whether the copay row appears on a future appointment card and how it
 * is filled.
 */
public class WPFutureAppointmentCopayDisplayManager
{
    /**
     * Determines whether or not the copay for this appointment should be displayed.
     *
     * @param appt The {@link Appointment} to account for displaying copay information.
     *
     * @return {@code true} if the copay information should be displayed, {@code false} otherwise.
     */
    public static boolean shouldDisplayCopay( Appointment appt )
    {
        Copay copay = appt.getCopay();
        if( copay == null )
        {
            return false;
        }

        // Two rule sets apply. With the external billing page and mobile-optimized pages, any
        // positive amount, paid amount or prepay shows the row. Otherwise the eCheck-In, amount
        // and prepay checks below decide.
        if( Session.isFeatureAvailable2017( AuthenticateResponse.Available2017Features.EXTERNALBILLINGPAGE )
                && WebPageService.isMobileOptimizedFeatureAvailable() )
        {
            // With the external billing page, show the copay if any of the amounts is positive.
            if( isPositiveAmount( copay.getAmount() ) || isPositiveAmount( copay.getAmountPaid() )
                || isPositiveAmount( copay.getPrepayAmount() ) )
            {
                return true;
            }
        }
        else
        {
            if( AppointmentService.isECheckInAvailable( appt )
                    && appt.getECheckInStatus() != Appointment.ECheckInStatus.Completed )
            {
                // Don't show the copay while eCheck-In is available and not completed.
                return false;
            }
            else if( !isPositiveAmount( copay.getAmount() ) && !isPositiveAmount( copay.getAmountPaid() ) )
            {
                // Only show copay info if the copay amount itself is meaningful and nonzero.
                return false;
            }
            else if( isApptPrepayAvailable( appt ) )
            {
                // If we have a prepay amount, that takes priority over the default copay info.
                return false;
            }

            return true;
        }

        // Reached only from the external billing branch when no amount is positive.
        return false;
    }

    /**
     * Formats copay details card.
     *
     * @param appt The appointment being copay formatted.
     * @param viewHolder The view holder for this appointment's future appointment details card.
     */
    public static void copayCellForPayableCopay( Appointment appt, FutureAppointmentDetailsViewHolder viewHolder, Context context )
    {
        // Paid or authorized takes precedence over available or prepay, so an authorized copay
        // never gets the payable layout.
        boolean isApptCopayAuthorized = isApptCopayAuthorized( appt );
        boolean isApptCopayPaid = isApptCopayPaid( appt );
        boolean isApptCopayAvailable = isApptCopayAvailable( appt );
        boolean isApptPrepayAvailable = isApptPrepayAvailable( appt );

        if( isApptCopayPaid || isApptCopayAuthorized )
        {
            handlePaidCopay( viewHolder, appt, context );
        }
        else if( isApptCopayAvailable || isApptPrepayAvailable )
        {
            handleCopay( viewHolder, appt, context );
        }
        // Otherwise nothing is displayed.
    }

    /**
     * Handles populating the copay cell in the preparation row if copay has been paid or is authorized.
     *
     * @param viewHolder The view holder for this appointment's preparation list item.
     * @param appointment The appointment being copay formatted.
     */
    private static void handlePaidCopay( FutureAppointmentDetailsViewHolder viewHolder, Appointment appointment, Context context )
    {
        boolean isApptCopayPaid = isApptCopayPaid( appointment );
        boolean isApptTelemedicine = appointment.isTelemedicine();
        BigDecimal amount;
        if( isApptCopayPaid )
        {
            // Display the amount paid if the copay was paid.
            amount = appointment.getCopay().getAmountPaid();
        }
        else if( Session.isFeatureAvailable2017( AuthenticateResponse.Available2017Features.EXTERNALBILLINGPAGE ) )
        {
            // If the 'EXTERNALBILLINGPAGE' is available display the amount paid even if the copay
            // wasn't completed.
            amount = appointment.getCopay().getAmountPaid();
        }
        else
        {
            // Display the amount due
            amount = appointment.getCopay().getAmount();
        }
        // The amount can be null, for example when no amount was paid. In that case the title is
        // formatted with an empty amount.
        String amountString = amount != null ? GenericUtil.getFormattedCurrency( amount ) : "";
        String title = context.getString( R.string.wp_futureappointment_prep_copaid_topic, amountString );
        viewHolder.txtTopic.setText( title );
        
        // Details are hidden only when actually paid. An authorized but unpaid copay keeps them
        // visible. The text below is set either way.
        if (isApptCopayPaid)
        {
            viewHolder.txtDetails.setVisibility(View.GONE);
        }
        else
        {
            viewHolder.txtDetails.setVisibility(View.VISIBLE);
        }

        if( isApptTelemedicine )
        {
            viewHolder.txtDetails.setText( R.string.wp_futureappointment_prep_copaid_details_telemedicine );
        }
        else
        {
            viewHolder.txtDetails.setText( R.string.wp_futureappointment_prep_copaid_details );
        }
        viewHolder.imgIcon.setImageResource( R.drawable.wp_icon_prep_step_complete );
        viewHolder.txtIcon.setVisibility( View.GONE );
        // Clears any click handling and background so the completed row does not respond to taps.
        viewHolder.action.setClickable( false );
        viewHolder.action.setOnClickListener( null );
        viewHolder.action.setBackgroundResource( android.R.color.transparent );
    }

    /**
     * Handles populating the copay cell in the preparation row when copay is payable.
     *
     * @param viewHolder The view holder for this appointment's preparation list item.
     * @param appointment The appointment being copay formatted.
     */
    private static void handleCopay( FutureAppointmentDetailsViewHolder viewHolder, Appointment appointment, Context context )
    {
        boolean isApptPayable = isApptPayable( appointment );
        boolean isApptTelemedicine = appointment.isTelemedicine();
        boolean isApptPrepayAvailable = isApptPrepayAvailable( appointment );

        if( isApptPrepayAvailable )
        {
            // The prepay amount is known to be positive here, because isApptPrepayAvailable
            // returned true.
            String prepayAmountString = GenericUtil.getFormattedCurrency( appointment.getCopay().getPrepayAmount() );
            
            if (isPositiveAmount(appointment.getCopay().getAmountDiscountedRaw()))
            {
                // There's a discounted raw amount, so show the discount message.
                String discountedRawAmountString = GenericUtil.getFormattedCurrency( appointment.getCopay().getPrepayAmount().add( appointment.getCopay().getAmountDiscountedRaw() ) );
                String originalPriceString = context.getString( R.string.wp_futureappointment_prep_prepay_original_price, discountedRawAmountString );
                String title = context.getString( R.string.wp_futureappointment_prep_prepay_discount_topic, prepayAmountString, originalPriceString );

                // Both strings must occur in the formatted title. Otherwise indexOf gives -1 and
                // setSpan throws. Only the first occurrence of each gets a span.
                int originalPriceInTitlePlacement = title.indexOf( originalPriceString );
                int discountedRawAmountStringPlacement = title.indexOf( discountedRawAmountString );
                Spannable wordToStrike = new SpannableString( title );

                // Show the original price text in the secondary text color.
                wordToStrike.setSpan(new ForegroundColorSpan(
                        UiUtil.getColorFromAttribute(context, android.R.attr.textColorSecondary)),
                        originalPriceInTitlePlacement, originalPriceInTitlePlacement + originalPriceString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Strike through discounted raw amount string.
                wordToStrike.setSpan( new StrikethroughSpan(), discountedRawAmountStringPlacement,
                                      discountedRawAmountStringPlacement + discountedRawAmountString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

                viewHolder.txtTopic.setText( wordToStrike );

                viewHolder.txtDetails.setText( context.getString( R.string.wp_futureappointment_prep_prepay_discount_details,
                        DateUtil.dateToString( context, appointment.getDate(), DateUtil.DateFormatType.DATE ) ) );
            }
            else
            {
                viewHolder.txtTopic.setText( context.getString( R.string.wp_futureappointment_prep_prepay_topic,
                        prepayAmountString ) );
            }
        }
        else
        {
            String amountString = GenericUtil.getFormattedCurrency( appointment.getCopay().getAmount() );
            viewHolder.txtTopic.setText( context.getString( R.string.wp_futureappointment_prep_copay_topic, amountString ) );
        }

        // Payable requires an amount, payment enabled on the copay, and the COPAYPAY feature. If
        // not payable, the details and the whole action are hidden.
        if( isApptPayable )
        {
            // For in-person visits the details text is left unchanged here.
            if( isApptTelemedicine )
            {
                viewHolder.txtDetails.setText( R.string.wp_futureappointment_prep_copay_details_telemedicine );
            }

            if( LocaleUtil.isUSLocale() )
            {
                viewHolder.imgIcon.setImageResource( R.drawable.wp_icon_pay_copay );
            }
            else
            {
                viewHolder.imgIcon.setImageResource( R.drawable.wp_icon_pay_copay_world );
            }

            viewHolder.txtIcon.setText( R.string.wp_futureappointment_prep_copay_icon );
            viewHolder.txtIcon.setTextColor( Session.getTintColor() );
            // Runs after setImageResource so the tint applies to the newly set drawable.
            UiUtil.colorifyDrawable( viewHolder.imgIcon.getDrawable() );
        }
        else
        {
            // Hide the details and the action.
            viewHolder.txtDetails.setVisibility( View.GONE );
            viewHolder.action.setVisibility( View.GONE );
        }
    }

    /**
     * Checks whether the given appointment has a copay amount.
     *
     * @param appt The appointment to check.
     *
     * @return {@code true} if the copay is available, {@code false} otherwise.
     */
    private static boolean isApptCopayAvailable( Appointment appt )
    {
        Copay copay = appt.getCopay();

        if( copay == null )
        {
            return false;
        }

        // A zero amount still counts as available; only a null amount does not.
        return copay.getAmount() != null;
    }

    private static boolean isApptPrepayAvailable( Appointment appointment )
    {
        Copay copay = appointment.getCopay();
        if( copay == null )
        {
            return false;
        }

        BigDecimal prepayAmount = copay.getPrepayAmount();

        // A prepay is available if the amount is positive and nonzero.
        return isPositiveAmount( prepayAmount );
    }

    /**
     * @param appointment The appointment to check.
     *
     * @return {@code true} if the copay is paid, {@code false} otherwise.
     */
    private static boolean isApptCopayPaid( Appointment appointment )
    {
        Copay copay = appointment.getCopay();
        if( copay == null )
        {
            return false;
        }

        return copay.getIsPaid();
    }

    /**
     * @param appt The appointment to check.
     *
     * @return {@code true} if the copay has an amount and is authorized.
     */
    private static boolean isApptCopayAuthorized( Appointment appt )
    {
        Copay copay = appt.getCopay();
        if( copay == null )
        {
            return false;
        }

        // Authorization counts only when an amount is present.
        return copay.getAmount() != null && copay.isAuthorized();
    }

    /**
     * @param appt The appointment to check.
     *
     * @return {@code true} if the copay of {@code appt} can be paid and COPAYPAY is enabled.
     */
    private static boolean isApptPayable( Appointment appt )
    {
        Copay copay = appt.getCopay();
        if( copay == null )
        {
            return false;
        }
        // Either amount being present is enough, even if it is zero. The feature flag is checked
        // last.
        if( ( copay.getAmount() == null && copay.getPrepayAmount() == null ) || !copay.isEnablePayment() )
        {
            return false;
        }

        return Session.isFeatureEnabled( "COPAYPAY" );
    }

    /**
     * @param amount The amount to check for whether or not it's "positive".
     *
     * @return {@code true} if the amount is greater than 0, {@code false} otherwise.
     */
    private static boolean isPositiveAmount( BigDecimal amount )
    {
        if( amount == null )
        {
            return false;
        }

        // compareTo ignores scale, so 0 and 0.00 are both treated as not positive.
        if( amount.compareTo( BigDecimal.ZERO ) > 0 )
        {
            return true;
        }

        return false;
    }
}
