package epic.mychart.android.library.api.shareeverywhere;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IShareEverywhereComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;

/**
 * A class that manages all the "Share Everywhere" logic.
 * This class does NOT handle user input.
 */
public final class WPAPIShareEverywhere {
    // Private constructor to prevent instantiation
    private WPAPIShareEverywhere() { }


    /**
     * Determines whether or not the current user and server can access the "Share Everywhere" feature.
     *
     * @return WPAccessResult. The API level access result for the "Share Everywhere" feature.
     */
    public static WPAccessResult accessResultForShareEverywhere() {
        // The component is looked up before the login check and may be null when no Share
        // Everywhere component is registered. That is only reported after login has been
        // confirmed.
        IShareEverywhereComponentAPI shareEverywhereComponent = ComponentAPIProvider.getComponentAPIProvider().get
                (ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class);
        //See if access is allowed to the feature.
        PatientContext patientContext =  ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getCurrentPatient());
        // A null patient context is treated the same as being logged out, so both give
        // NOT_AUTHENTICATED rather than a component or server error.
        if (GenericUtil.isLoggedIn() && patientContext != null) {
            // MISSING_CLIENT_COMPONENT is only returned to a logged-in user with a patient
            // context.
            if (shareEverywhereComponent == null) {
                return WPAccessResult.MISSING_CLIENT_COMPONENT;
            }
            ComponentAccessResult accessResult = shareEverywhereComponent.hasAccessForShareEverywhere(patientContext);
            // Component results are mapped one-to-one onto WPAccessResult. Any value other than
            // the three handled ones becomes UNKNOWN_ERROR.
            if (accessResult == ComponentAccessResult.MISSING_SERVER_UPDATE) {
                return WPAccessResult.MISSING_SERVER_UPDATE;
            } else if (accessResult == ComponentAccessResult.MISSING_SECURITY) {
                return WPAccessResult.MISSING_SECURITY;
            } else if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
                //This should never happen just for sanity
                return WPAccessResult.UNKNOWN_ERROR;
            }
            return WPAccessResult.ACCESS_ALLOWED;
        } else {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
    }

    /**
     * Creates an Intent that will take the user to the "Share Everywhere" screen, if the screen is accessible.
     *
     * @param context The activity that is calling for the "Share Everywhere". Ex: home.
     * @return An Intent that will take the user to the "Share Everywhere" screen, if the screen is accessible. If "Share Everywhere" is not accessible,
     * null is returned instead.
     */
    public static Intent makeShareEverywhereIntent(@NonNull Context context) {
        if (accessResultForShareEverywhere() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // The patient context is fetched again from the same session values the access check used.
        // It is not carried over from that check.
        return BaseFeatureType.SHARE_EVERYWHERE.getComponentIntent
                (context, ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getCurrentPatient()));
    }
}
