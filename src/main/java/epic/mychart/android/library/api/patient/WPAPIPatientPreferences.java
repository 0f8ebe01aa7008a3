package epic.mychart.android.library.api.patient;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.personalize.PersonalizeActivity;
import epic.mychart.android.library.personalize.PersonalizeService;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * A class that manages all of the "Personalize" logic.
 * This class does NOT handle user input.
 */
public final class WPAPIPatientPreferences {

    // Private constructor to prevent instantiating
    private WPAPIPatientPreferences() { }


    /**
     * Determines whether or not the current user and server can access the "Patient Preferences" feature.
     *
     * @return WPAccessResult. The API level access result for the "Patient Preferences" feature.
     */
    public static WPAccessResult accessResultForPatientPreferences() {
        // Login is checked first, so a logged-out user gets NOT_AUTHENTICATED whatever the feature
        // setting is.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // A disabled Personalize feature is reported as MISSING_SECURITY. This feature has no
        // server-support check.
        if (!PersonalizeService.isPersonalizeFeatureEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an Intent that will take the user to the "Patient Preferences" activity, if "Patient Preferences" is accessible.
     *
     * @param context The activity who is calling for "Patient Preferences".
     * @return An Intent that will take the user to the "Patient Preferences" screen, if "Patient Preferences" is accessible. If "Patient Preferences" is not accessible, null is returned.
     */
    public static Intent makePatientPreferencesIntent(@NonNull Context context) {
        // The access check runs again on every call, so the intent reflects the current session.
        // Callers must handle null.
        if (accessResultForPatientPreferences() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return PersonalizeActivity.makeIntent(context);
    }
}
