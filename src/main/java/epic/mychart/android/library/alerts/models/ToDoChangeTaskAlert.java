package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPToDoChangeTaskAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;

/**
 * A class representing a To Do task change.
 */
public class ToDoChangeTaskAlert extends Alert implements IWPToDoChangeTaskAlert {

    public ToDoChangeTaskAlert(@NonNull DummyAlert alert) {
        super(alert);
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_todo_changes;
    }

    @Nullable
    @Override
    public String getDisplayString(@NonNull Context context) {
        // The count selects the plural form and is also substituted into the string. For example,
        // 4 yields the plural entry with "4".
        int taskChangeCount = getTaskChangeCount();
        if (GenericUtil.isPatientSubject(getPatient())) {
            // Patient-subject alerts use the wp_alert_todo_change_proxy plurals, with the nickname
            // before the count.
            return context.getResources().getQuantityString(R.plurals.wp_alert_todo_change_proxy, taskChangeCount, getPatient().getNickname(), taskChangeCount);
        } else {
            return context.getResources().getQuantityString(R.plurals.wp_alert_todo_change_pt, taskChangeCount, taskChangeCount);
        }
    }

    @Override
    public Bitmap getBitmapIcon() {
        // Always null; callers must rely on getIconDrawableRes.
        return null;
    }

    @Nullable
    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        PatientContext patientContext = ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getPatientAtIndex(getPatientIndex()));
        IToDoComponentAPI toDoComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if (toDoComponentAPI != null){
            return ComponentActivity.makeIntent(context, toDoComponentAPI.getToDoFragment(patientContext, true));
        }
        return null;
    }

    @Nullable
    @Override
    public int getTaskChangeCount() {
        // Reports the base count unchanged.
        return getCount();
    }

    @Override
    public boolean isBillingAlertType() {
        return false;
    }

    @Override
    protected boolean isWebOnly() {
        return false;
    }

    @Override
    public boolean is2016PlusAlert() {
        return true;
    }
}
