package epic.mychart.android.library.api.medications;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * The public facade providing access to the medications feature for third party developers.
 */
public final class WPAPIMedications
{
    //region Private Constructor to Prevent Instantiation
    private WPAPIMedications() {}
    //endregion

    /**
     * Checks whether the medications feature is permitted by the user's settings and supported by
     * the version of MyChart on the server. When the access result is WPAccessResult.ACCESS_ALLOWED, that
     * means the following are true:
     * 1. The app is authenticated
     * 2. Medications is supported by the server
     * 3. The app has permissions to use the medications feature
     *
     * @return The appropriate WPAccessResult based on the state of the above checks.
     */
    public static WPAccessResult accessResultForMedications()
    {
        // The checks run in order: login, then server support, then security. The earliest failure
        // is the one reported.
        if(!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }else if(!BaseFeatureType.MEDICATIONS_LIST.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!BaseFeatureType.MEDICATIONS_LIST.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an Intent for presenting the medications screen to the user. You must first pass the
     * check defined in accessResultForMedications in order to receive a valid Intent.
     *
     * @param context Any Context. This is used for constructing the Intent.
     * @return The medications Intent. You must first pass accessResultForMedications in order to
     * receive a valid Intent. If you receive a null Intent, then the user cannot view the medication
     * feature.
     */
    public static Intent makeMedicationsIntent(@NonNull Context context)
    {
        // The access check is repeated rather than trusted from the caller. Any result other than
        // ACCESS_ALLOWED returns null, which hides the specific reason.
        if(accessResultForMedications() == WPAccessResult.ACCESS_ALLOWED) {
            return new Intent(context, BaseFeatureType.MEDICATIONS_LIST.getActivityClass());
        } else {
            return null;
        }
    }
}
