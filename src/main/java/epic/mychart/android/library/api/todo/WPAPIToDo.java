package epic.mychart.android.library.api.todo;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;

/**
 * Facade of wp api methods used to access Modular To-Do
 */
public final class WPAPIToDo {
    private WPAPIToDo(){

    }

    /**
     * Checks access to the to-do feature, and returns error reason if no access.
     * @return Error reason if no access, or ACCESS_ALLOWED if access is granted
     */
    public static WPAccessResult accessResultForToDo() {
        // The patient context is looked up before the login check, and a null context is reported
        // as NOT_AUTHENTICATED, the same as no login.
        PatientContext patientContext = ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getCurrentPatient());
        if (!GenericUtil.isLoggedIn() || patientContext == null) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // No To-Do component API from the provider maps to MISSING_CLIENT_COMPONENT.
        IToDoComponentAPI componentApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if (componentApi == null) {
            return WPAccessResult.MISSING_CLIENT_COMPONENT;
        }

        // The component's denial results are translated one to one; any other value becomes
        // ACCESS_ALLOWED.
        ComponentAccessResult accessResult = componentApi.hasAccessForToDo(patientContext);
        if (accessResult == ComponentAccessResult.NOT_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (accessResult == ComponentAccessResult.MISSING_SECURITY) {
            return WPAccessResult.MISSING_SECURITY;
        } else if (accessResult == ComponentAccessResult.MISSING_SERVER_UPDATE) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates and returns {@link Intent} to start the to-do feature
     * @param context The context to create the intent from
     * @return {@link Intent} used to start the to-do feature
     */
    public static Intent makeToDoIntent(@NonNull Context context) {
        if (accessResultForToDo() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // The component API and patient context are fetched again instead of reused from the
        // access check; a null component API gives a null intent.
        IToDoComponentAPI componentApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if (componentApi != null) {
            PatientContext patientContext = ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getCurrentPatient());
            return ComponentActivity.makeIntent(context, componentApi.getToDoFragment(patientContext, false));
        }

        return null;
    }
}
