package epic.mychart.android.library.api.letters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * The public facade providing access to the letters feature for third party developers.
 */
public class WPAPILetters {
    //region Private Constructor to Prevent Instantiation
    private WPAPILetters() {
    }
    //endregion

    /**
     * Checks whether the letters feature is permitted by the user's settings and supported by the
     * MyChart version on the server. When the access result is WPAccessResult.ACCESS_ALLOWED, that means
     * the following are true:
     * 1. The app is authenticated
     * 2. Letters is supported by the server
     * 3. The app has permissions to use the letters feature
     *
     * @return The appropriate WPAccessResult based on the state of the above checks.
     */
    public static WPAccessResult accessResultForLetters() {
        // The first failing check decides the result. Server support is tested before security, so
        // a server without the feature reports MISSING_SERVER_UPDATE regardless of security.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }else if(!BaseFeatureType.LETTERS.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!BaseFeatureType.LETTERS.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an Intent for presenting the letters screen to the user. You must first pass the check
     * defined in accessResultForLetters in order to receive a valid Intent.
     *
     * @param context Any Context. This context is used for constructing intents.
     * @return The letters Intent. You must first pass accessResultForLetters in order to receive a
     * valid Intent. If you receive a null Intent, then the user cannot view the letters feature.
     */
    public static Intent makeLettersIntent(@NonNull Context context) {
        // The access check runs again on each call. Every non-allowed result maps to null, and the
        // reason is only available from accessResultForLetters.
        if (accessResultForLetters() == WPAccessResult.ACCESS_ALLOWED) {
            return new Intent(context, BaseFeatureType.LETTERS.getActivityClass());
        } else {
            return null;
        }
    }
}
