package epic.mychart.android.library.api.premiumbilling;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * A class that manages all of the Premium Billing logic.
 * This class does NOT handle user input.
 */
public class WPAPIPremiumBilling {
    // Private constructor to prevent instantiation
    private WPAPIPremiumBilling() { }


    /**
     * Determines whether or not the current user and server can access the "Premium Billing" feature.
     *
     * @return WPAccessResult. The API level access result for the "Premium Billing" feature.
     */
    public static WPAccessResult accessResultForPremiumBilling() {
        // Checks run in a fixed order and the first failure wins. For example, a logged-in user on
        // an older server with security off gets MISSING_SERVER_UPDATE, not MISSING_SECURITY.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        else if (!BaseFeatureType.PREMIUM_BILLING.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        else if (!BaseFeatureType.PREMIUM_BILLING.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an Intent that will take the user to "Premium Billing", if "Premium Billing" is accessible.
     *
     * @param context The activity that is calling for "Premium Billing". Ex: home.
     * @return An Intent that will take the user to "Premium Billing", if "Premium Billing" is accessible. If "Premium Billing" is not accessible,
     * null is returned.
     */
    public static Intent makePremiumBillingIntent(@NonNull Context context) {
        // The intent is built only when every check in accessResultForPremiumBilling passes.
        // Otherwise null is returned.
        if (accessResultForPremiumBilling() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return new Intent(context, BaseFeatureType.PREMIUM_BILLING.getActivityClass());
    }
}
