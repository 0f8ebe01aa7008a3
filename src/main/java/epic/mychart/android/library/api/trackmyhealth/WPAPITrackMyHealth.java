package epic.mychart.android.library.api.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

public final class WPAPITrackMyHealth
{
    /**
     * Private constructor so it may not be instantiated. Static class.
     */
    private WPAPITrackMyHealth()
    {
    }


    /**
     * Returns the access result for TrackMyHealth, which defines if it can be accessed or not.
     *
     * @return The access result for TrackMyHealth service.
     */
    public static WPAccessResult accessResultForTrackMyHealth()
    {
        // Checks run in a fixed order and only the first failure is reported. A logged-out user
        // gets NOT_AUTHENTICATED even if the server also lacks the feature or security.
        if (!GenericUtil.isLoggedIn())
        {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        else if (!BaseFeatureType.TRACK_MY_HEALTH.isServerSupported())
        {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        else if (!BaseFeatureType.TRACK_MY_HEALTH.isSecurityEnabled())
        {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }


    /**
     * Generates an intent, which when launched, will start up the TrackMyHealth activity.
     *
     * @param context The Context your Intent will be launched from.
     *
     * @return The Intent used to launch the Track My Health activity. Null if Track My Health is not accessible.
     */
    public static Intent makeTrackMyHealthIntent(@NonNull Context context)
    {
        // Track My Health can't be accessed, so return.
        if (WPAPITrackMyHealth.accessResultForTrackMyHealth() != WPAccessResult.ACCESS_ALLOWED)
        {
            // Every result other than ACCESS_ALLOWED collapses to null, so callers must null-check
            // and call accessResultForTrackMyHealth to learn why.
            return null;
        }

        // Reached only after the same access check that accessResultForTrackMyHealth exposes
        // publicly.
        return new Intent(context, BaseFeatureType.TRACK_MY_HEALTH.getActivityClass());
    }
}
