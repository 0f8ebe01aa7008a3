package epic.mychart.android.library.api.billing;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * API layer class to facilitate the interaction between the app and the Billing features of the MyChart for Android Library.
 */
@SuppressWarnings("unused")
public final class WPAPIBilling {
    private WPAPIBilling() {
        // cannot instantiate; this is just a container for static methods
    }

    /**
     * Returns an {@link WPAccessResult} value that indicates if the current user can access the
     * billing accounts list.
     */
    public static WPAccessResult accessResultForBillingAccountList() {
        // Checks run in a fixed order and only the first failure is reported: not logged in wins
        // over missing server support, which wins over missing security.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!BaseFeatureType.BILLING_ACCOUNTS_LIST.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!BaseFeatureType.BILLING_ACCOUNTS_LIST.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns an {@link WPAccessResult} value that indicates if the current user can access the
     * patient billing estimates feature.
     */
    public static WPAccessResult accessResultForBillingEstimates() {
        // Same check order as the accounts list, but it is keyed on PATIENT_ESTIMATES, so the two
        // features can differ in access.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!BaseFeatureType.PATIENT_ESTIMATES.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!BaseFeatureType.PATIENT_ESTIMATES.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Creates a new {@link Intent}, using the provided {@link Context} that directs to the
     * main billing accounts list screen.
     * <p>
     * If the user is not allowed to access the billing accounts list feature, <tt>null</tt> is
     * returned and you should use the {@link #accessResultForBillingAccountList()} method to
     * determine the reason that access is not allowed.
     */
    public static Intent makeBillingAccountListIntent(@NonNull Context context) {
        // First make sure the user can access this feature
        if (accessResultForBillingAccountList() == WPAccessResult.ACCESS_ALLOWED) {
            // The access check above is re-run on every call, so this Intent is only built when
            // the user currently has access.
            return new Intent(context, BaseFeatureType.BILLING_ACCOUNTS_LIST.getActivityClass());
        }
        // Returns null instead of throwing; callers must null-check and call
        // accessResultForBillingAccountList() for the reason.
        return null;
    }

    /**
     * Creates a new {@link Intent}, using the provided {@link Context} that directs to the
     * main patient billing estimates screen.
     * <p>
     * If the user is not allowed to access the billing estimates feature, <tt>null</tt> is
     * returned and you should use the {@link #accessResultForBillingEstimates()} method to
     * determine the reason that access is not allowed.
     */
    public static Intent makeBillingEstimatesIntent(@NonNull Context context) {
        // First make sure the user can access this feature
        if (accessResultForBillingEstimates() == WPAccessResult.ACCESS_ALLOWED) {
            return new Intent(context, BaseFeatureType.PATIENT_ESTIMATES.getActivityClass());
        }
        // A null result carries no reason; accessResultForBillingEstimates() gives it.
        return null;
    }
}
