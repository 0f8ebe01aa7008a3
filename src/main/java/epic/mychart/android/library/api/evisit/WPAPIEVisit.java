package epic.mychart.android.library.api.evisit;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * API layer class to facilitate the interaction between the app and the eVisits feature of the MyChart for Android Library.
 */
@SuppressWarnings("unused")
public final class WPAPIEVisit {
    private WPAPIEVisit() {
        // cannot instantiate; this is just a container for static methods
    }

    /**
     * Returns an {@link WPAccessResult} value that indicates if the current user can access the
     * eVisit (OnDemand) appointment scheduling feature.
     */
    public static WPAccessResult accessResultForEvisit() {
        // Not logged in is reported first, then missing server support, then missing security.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!BaseFeatureType.EVISIT.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!BaseFeatureType.EVISIT.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Creates a new {@link Intent}, using the provided {@link Context} that directs to the
     * main eVisit (OnDemand) appointment scheduling screen.
     * <p>
     * If the user is not allowed to access the eVisits feature, <tt>null</tt> is
     * returned and you should use the {@link #accessResultForEvisit()} method to
     * determine the reason that access is not allowed.
     */
    public static Intent makeEvisitIntent(@NonNull Context context) {
        // First make sure the user can access this feature
        if (accessResultForEvisit() == WPAccessResult.ACCESS_ALLOWED) {
            // Only reached when the check above returns ACCESS_ALLOWED at the time of this call.
            return new Intent(context, BaseFeatureType.EVISIT.getActivityClass());
        }
        // Callers must null-check and call accessResultForEvisit() to learn why access was denied.
        return null;
    }
}
