package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPHealthRemindersAlert;
import epic.mychart.android.library.healthadvisories.HealthAdvisoriesActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;

/**
 * The alert specifically for health advisories
 */
public class HealthRemindersAlert extends Alert implements IWPHealthRemindersAlert {
    private String _reminderName;

    @Override @Nullable
    public String getHealthReminderName(){
        return _reminderName;
    }


    public HealthRemindersAlert(@NonNull DummyAlert dummyAlert){
        super(dummyAlert);
        _reminderName = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context context){
        final int result = getCount();
        String str = "";

        // A null or whitespace-only name uses the nameless wording. The count selects the plural
        // form and is also passed as the last format argument, after the nickname and the name
        // where those apply.
        if(!StringUtils.isNullOrWhiteSpace(getHealthReminderName())){
            if (GenericUtil.isPatientSubject(getPatient())) {
                str = context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_pt, result, getPatient().getNickname(), getHealthReminderName(), result);
            } else {
                str = context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory, result, getHealthReminderName(), result);
            }
        } else {
            if (GenericUtil.isPatientSubject(getPatient())) {
                str = context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_pt_2010, result, getPatient().getNickname(), result);
            } else {
                str = context.getResources().getQuantityString(R.plurals.wp_alert_healthadvisory_2010, result, result);
            }
        }
        return str;
    }

    public Intent getActivityIntent(@NonNull Context context){
        IToDoComponentAPI todoAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if (todoAPI != null &&
                todoAPI.hasAccessForToDo(ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getPatientAtIndex(getPatientIndex()))) == ComponentAccessResult.ACCESS_ALLOWED)
        {
            // The component context is built from the session's server, the user and the patient
            // at this alert's index, the same inputs used for the access check just before.
            return BaseFeatureType.TODO.getComponentIntent(context, ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getPatientAtIndex(getPatientIndex())));}
        else {
            // The fallback passes this alert itself when building the advisories intent.
            return HealthAdvisoriesActivity.makeIntent(context, this);
        }
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_healthadvisories;
    }

    @Override
    public @Nullable Bitmap getBitmapIcon() {
        return BaseFeatureType.HEALTH_REMINDERS_LIST.getBitmap();
    }

    @Override
    protected boolean isWebOnly() {
        return false;
    }

    @Override
    public boolean is2016PlusAlert() {
        return false;
    }

    @Override
    public boolean isBillingAlertType() {
        return false;
    }
}
