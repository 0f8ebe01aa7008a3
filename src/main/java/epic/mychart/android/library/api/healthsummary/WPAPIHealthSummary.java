package epic.mychart.android.library.api.healthsummary;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * The public facade providing access to the health summary feature for third party developers.
 */
public final class WPAPIHealthSummary {
    //region Private Constructor to Prevent Instantiation
    private WPAPIHealthSummary() {
    }
    //endregion

    /**
     * Checks whether the health summary feature is permitted by the user's settings and supported
     * by the MyChart version on the server. When the access result is WPAccessResult.ACCESS_ALLOWED, that
     * means the following are true:
     * 1. The app is authenticated
     * 2. Health summary is supported by the server
     * 3. The app has permission to use the health summary feature
     *
     * @return The appropriate WPAccessResult based on the state of the above checks.
     */
    public static WPAccessResult accessResultForHealthSummary() {
        // The checks run in order and the first failure wins. A logged-out user gets
        // NOT_AUTHENTICATED even when the server lacks the feature.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if(!BaseFeatureType.HEALTH_SUMMARY.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!BaseFeatureType.HEALTH_SUMMARY.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an Intent for presenting the health summary screen to the user. You must first pass
     * the check defined in accessResultForHealthSummary in order to receive a valid Intent.
     *
     * @param context Any context. The context is used for constructing Intents.
     * @return The health summary Intent. You must first pass <code>accessResultForHealthSummary</code>
     * in order to receive a valid intent. If you receive a null Intent, then the user cannot view
     * the health summary feature.
     */
    public static Intent makeHealthSummaryIntent(@NonNull Context context) {
        // The access check runs again here instead of relying on an earlier caller result. A
        // change in state since that call gives null. Every non-allowed result collapses to null;
        // the specific reason comes only from accessResultForHealthSummary.
        if (accessResultForHealthSummary() == WPAccessResult.ACCESS_ALLOWED) {
            return new Intent(context, BaseFeatureType.HEALTH_SUMMARY.getActivityClass());
        } else {
            return null;
        }
    }
}
