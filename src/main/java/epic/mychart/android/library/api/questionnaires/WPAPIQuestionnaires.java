package epic.mychart.android.library.api.questionnaires;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * A class that manages all questionnaires logic.
 * This class does NOT handle user input.
 */
public final class WPAPIQuestionnaires {
    /**
     * The class holds only static methods, so instances are never needed.
     */
    private WPAPIQuestionnaires() { }

    /**
     * Determines whether or not the current user and server can view the questionnaires feature.
     *
     * @return WPAccessResult. The API level access result for the Questionnaires feature.
     */
    public static WPAccessResult accessResultForQuestionnaires() {
        // The order is login, then server support, then security, and the first failing check
        // decides the result. A logged-out user never sees MISSING_SERVER_UPDATE or
        // MISSING_SECURITY.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        else if (!BaseFeatureType.QUESTIONNAIRES.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        else if (!BaseFeatureType.QUESTIONNAIRES.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an Intent that will take the user to the Questionnaires screen, if the screen is accessible.
     *
     * @param context The activity that is calling for the Questionnaires. Ex: home.
     * @return An Intent that will take the user to the Questionnaires screen, if the screen is accessible. If the feature is not accessible,
     * null is returned instead.
     */
    public static Intent makeQuestionnairesIntent(@NonNull Context context) {
        // The access check runs again here, so callers get null whenever
        // accessResultForQuestionnaires would not return ACCESS_ALLOWED.
        if (accessResultForQuestionnaires() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return new Intent(context, BaseFeatureType.QUESTIONNAIRES.getActivityClass());
    }
}
