package epic.mychart.android.library.api.healthreminders;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;

/**
 * The public facade providing access to the health reminders feature for third party applications.
 *
 * @deprecated This is no longer part of the WPAPI.
 */
@Deprecated
public final class WPAPIHealthReminders {
    //region Private Constructor to Prevent Instantiation
    private WPAPIHealthReminders() {
    }
    //endregion

    /**
     * Checks whether the health reminders feature is permitted by the user's settings and supported
     * by the MyChart version on the server. When the access result is WPAccessResult.ACCESS_ALLOWED, that
     * means the following are true:
     * 1. The app is authenticated
     * 2. Health reminders is supported by the server
     * 3. The app has permission to use the health reminders feature
     *
     * @return The appropriate WPAccessResult based on the state of the above checks.
     */
    public static WPAccessResult accessResultForHealthReminders() {
        // The first failing check decides the result: login, then server support, then security,
        // then the 2017 feature flag.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if(!BaseFeatureType.HEALTH_REMINDERS_LIST.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!BaseFeatureType.HEALTH_REMINDERS_LIST.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.TODO)) {
            return WPAccessResult.FEATURE_DEPRECATED;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an Intent for presenting the health reminders screen to the user. You must first pass
     * the check defined in accessResultForHealthReminders in order to receive a valid Intent.
     *
     * @param context Any context. The context is used for constructing Intents.
     * @return The health reminders Intent. You must first pass accessResultForHealthReminders in order
     * to receive a valid intent. If you receive a null Intent, then the user cannot view the health
     * reminders feature.
     */
    public static Intent makeHealthRemindersIntent(@NonNull Context context) {
        // Both ACCESS_ALLOWED and FEATURE_DEPRECATED produce an Intent, so the screen can still be
        // opened in the deprecated state. Every other result gives null. The access check runs
        // again for the second comparison.
        if (accessResultForHealthReminders() == WPAccessResult.ACCESS_ALLOWED || accessResultForHealthReminders() == WPAccessResult.FEATURE_DEPRECATED ) {
            return new Intent(context, BaseFeatureType.HEALTH_REMINDERS_LIST.getActivityClass());
        } else {
            return null;
        }
    }
}
