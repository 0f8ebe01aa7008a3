/*
 * Holds the fields that every alert copies from a server DummyAlert: patient index, alert type,
 * count and priority. Subclasses supply the display text, icons, launch intent and the 2016 and
 * billing flags. The patient is looked up through Session from the stored index on each getPatient
 * call. getType maps the alert type onto the patient-engagement alert types.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.alerts.IPEAlert;

import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPAlert;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

/**
 * The base class for all Alerts
 */
public abstract class Alert implements IWPAlert, IPEAlert {
    int _patientIndex;
    AlertType _alertType;
    int _count;
    int _priority;

    /**
     * A null dummyAlert leaves every field at its default: index 0, no alert type, count 0 and
     * priority 0.
     */
    public Alert(DummyAlert dummyAlert){
        super();
        if(dummyAlert != null) {
            _patientIndex = dummyAlert.getPatientIndex();
            _alertType = dummyAlert.getAlertType();
            _count = dummyAlert.getCount();
            _priority = dummyAlert.getPriority();
        }
    }

    public int getPatientIndex() {
        return _patientIndex;
    }

    public AlertType getAlertType(){
        return _alertType;
    }

    public int getPriority() {
        return _priority;
    }

    protected abstract boolean isWebOnly();

    /**
     * True for a web-only alert or for one with a count of zero; for example, a count of 0 with
     * isWebOnly false still gives true.
     */
    public boolean isWebOnlyOrNoCount(){
        return (isWebOnly() || (getCount() == 0));
    }

    @Nullable
    public abstract Intent getActivityIntent(@NonNull Context context);

    @Nullable
    public abstract Bitmap getBitmapIcon();

    public abstract int getIconDrawableRes();

    public abstract boolean is2016PlusAlert();

    public abstract boolean isBillingAlertType();

    @Override
    public PatientAccess getPatient(){
        return Session.getPatientAtIndex(_patientIndex);
    }

    @Override
    public int getCount() {
        return _count;
    }

    @Override
    public PEAlertType getType() {
        // A null alert type maps to the unknown type before the switch, because switching on a
        // null enum would throw.
        if (getAlertType() == null) {
            return PEAlertType.ALERT_TYPE_UNKNOWN;
        }
        switch (getAlertType()) {
            case TODO_TASKS:
                return PEAlertType.ALERT_TYPE_TASK;
            case TODO_CHANGE_TASKS:
                return PEAlertType.ALERT_TYPE_TASK_CHANGES;
            case HEALTH_REMINDERS:
                return PEAlertType.ALERT_TYPE_HEALTH_REMINDER;
            default:
                return PEAlertType.ALERT_TYPE_UNKNOWN;
        }
    }
}
