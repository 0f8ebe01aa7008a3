package epic.mychart.android.library.api.insurance;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * The public facade providing access to the insurance feature for third party applications.
 */
public final class WPAPIInsurance {
    //region Private Constructor to Prevent Instantiation
    private WPAPIInsurance() {
    }
    //endregion

    /**
     * Checks whether the insurance feature is permitted by the user's settings and supported
     * by the MyChart version on the server. When the access result is WPAccessResult.ACCESS_ALLOWED, that
     * means the following are true:
     * 1. The app is authenticated
     * 2. Insurance is supported by the server
     * 3. The app has permission to use the insurance feature
     *
     * @return The appropriate WPAccessResult based on the state of the above checks.
     */
    public static WPAccessResult accessResultForInsurance() {
        // Order sets which reason is reported: login first, then server support, then security.
        // Only the first failure is returned.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if(!BaseFeatureType.INSURANCE.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!BaseFeatureType.INSURANCE.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an Intent for presenting the insurance screen to the user. You must first pass the check
     * defined in accessResultForInsurance in order to receive a valid Intent.
     *
     * @param context Any context. The context is used for constructing Intents.
     * @return The insurance Intent. You must first pass accessResultForInsurance in order to receive
     * a valid intent. If you receive a null Intent, then the user cannot view the insurance feature.
     */
    public static Intent makeInsuranceIntent(@NonNull Context context) {
        // The check is repeated on every call. Any result other than ACCESS_ALLOWED gives null, so
        // the cause has to be read from accessResultForInsurance.
        if (accessResultForInsurance() == WPAccessResult.ACCESS_ALLOWED) {
            return new Intent(context, BaseFeatureType.INSURANCE.getActivityClass());
        } else {
            return null;
        }
    }
}
