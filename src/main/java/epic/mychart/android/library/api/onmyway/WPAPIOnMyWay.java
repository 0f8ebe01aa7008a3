package epic.mychart.android.library.api.onmyway;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * A class that manages all of the "On my Way" logic.
 * This class does NOT handle user input.
 */
public class WPAPIOnMyWay {
    // Private constructor to prevent instantiation
    private WPAPIOnMyWay() { }

    /**
     * Determines whether or not the current user and server can access the "On my Way" feature.
     *
     * @return WPAccessResult. The API level access result for the "On my Way" feature.
     */
    public static WPAccessResult accessResultForOnMyWay() {
        // Login is checked before server support, so a logged-out user always gets
        // NOT_AUTHENTICATED, even on a server without the feature. Only login and server support
        // are checked here; no security check is made.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        else if (!BaseFeatureType.ONMYWAY.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an Intent that will take the user to the "On my Way" feature, if the feature is accessible.
     *
     * @param context The activity that is calling for "On my Way".
     * @return An Intent that will take the user to the "On my Way" feature, if the feature is accessible. If the feature is not accessible, null is returned instead.
     */
    public static Intent makeOnMyWayIntent(@NonNull Context context) {
        // The intent is built only when access is allowed. Callers must handle a null return.
        if (accessResultForOnMyWay() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return new Intent(context, BaseFeatureType.ONMYWAY.getActivityClass());
    }
}
