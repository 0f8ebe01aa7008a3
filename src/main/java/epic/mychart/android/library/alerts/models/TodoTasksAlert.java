package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPTodoTasksAlert;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;

/**
 * A class representing a To Do task.
 */
public class TodoTasksAlert extends Alert implements IWPTodoTasksAlert {

    public TodoTasksAlert(@NonNull DummyAlert alert) {
        super(alert);
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_todo;
    }

    @Nullable
    @Override
    public String getDisplayString(@NonNull Context context) {
        // The count chooses the plural form and is also the last format argument.
        int count = getCount();
        if (GenericUtil.isPatientSubject(getPatient())) {
            // Patient-subject alerts use the wp_alert_todo_proxy plurals, with the nickname before
            // the count.
            return context.getResources().getQuantityString(R.plurals.wp_alert_todo_proxy, count, getPatient().getNickname(), count);
        } else {
            return context.getResources().getQuantityString(R.plurals.wp_alert_todo_pt, count, count);
        }
    }

    @Nullable
    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        PatientContext patientContext = ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getPatientAtIndex(getPatientIndex()));
        return BaseFeatureType.TODO.getComponentIntent(context, patientContext);
    }

    @Override
    public boolean isBillingAlertType() {
        return false;
    }

    @Override
    public Bitmap getBitmapIcon() {
        // Returns no bitmap; the drawable resource is the only icon.
        return null;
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
