/*
 * Wraps a DummyAlert as an upcoming-appointments alert. The constructor stores a formatted date, a
 * provider name and the appointment key. getDisplayString picks plural strings using the base
 * count. It uses a generic message when data is missing, and otherwise a detailed one that shows
 * only the provider today and the date plus provider on later days. getActivityIntent opens one
 * appointment for a count of one, and otherwise the appointments list for the patient.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPUpcomingAppointmentsAlert;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.appointments.FutureAppointmentActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * A class that represents an upcoming appointments alert.
 */
public class UpcomingAppointmentsAlert extends Alert implements IWPUpcomingAppointmentsAlert {
    /**
     * Built from the DummyAlert in the constructor; a null value forces the generic message.
     */
    private AlertFormattedDate _date;
    private String _providerName;
    /**
     * Holds the alert-info value under AlertInfoKey.KEY and is passed on as the appointment ID.
     */
    private String _csn;

    public UpcomingAppointmentsAlert(@NonNull final Context context, @NonNull final DummyAlert alert) {
        super(alert);

        _date = AlertFormattedDate.fromDummyAlert(context, alert);
        _providerName = alert.getAlertInfo().getProviderName();
        _csn = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
    }

    /**
     * Returns the date of the appointment.
     * @return The date of the appointment.
     */
    @Nullable
    public IWPFormattedDate getAppointmentDate() {
        return _date;
    }

    /**
     * Returns the provider with whom the appointment is scheduled.
     * @return The provider with whom the appointment is scheduled.
     */
    public String getProviderName() {
        return _providerName;
    }

    /**
     * Returns the ID of the appointment.
     * @return The ID of the appointment.
     */
    public String getAppointmentId() { return _csn; }

    @NonNull
    @Override
    public String getDisplayString(@NonNull final Context context) {
        int count = getCount();

        // Without a date, count and provider name, fall back to the generic message.
        if (getAppointmentDate() == null || count == -1 ||
                StringUtils.isNullOrWhiteSpace(getProviderName())) {
            if(GenericUtil.isPatientSubject(getPatient())) {
                // The count still chooses the plural form here, but only the nickname is
                // substituted.
                return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt_2010, count, getPatient().getNickname());
            } else {
                return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_2010, count);
            }
        } else {
            if(GenericUtil.isPatientSubject(getPatient())) {
                // For an appointment today, only the provider is shown, together with the nickname
                // for a patient subject.
                if(getAppointmentDate().isToday()) {
                    return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt_today, count, getPatient().getNickname(), getProviderName());
                }
                // For a later day, the formatted date is shown before the provider name.
                return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt, count, getPatient().getNickname(), getAppointmentDate().getFormattedDate(), getProviderName());
            } else {
                if(getAppointmentDate().isToday()) {
                    return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_today, count, getProviderName());
                }
                return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment, count, getAppointmentDate().getFormattedDate(), getProviderName());
            }
        }
    }

    @Override
    public Intent getActivityIntent(@NonNull final Context context) {
        Intent intent = null;
        // Only a count of exactly 1 opens the specific appointment, using the patient index and
        // the stored key.
        if (getCount() == 1) {
            intent = FutureAppointmentActivity.makeIntent(context, getPatientIndex(), getAppointmentId());
        }
        // The list is used for other counts and when FutureAppointmentActivity.makeIntent returns
        // null.
        if (intent == null) {
            intent = AppointmentsActivity.makeIntent(context, getPatientIndex());
        }
        return intent;
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_appointments;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return BaseFeatureType.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    public boolean is2016PlusAlert() {
        // Returns false.
        return false;
    }

    @Override
    public boolean isBillingAlertType() {
        return false;
    }

    @Override
    protected boolean isWebOnly() {
        return false;
    }
}
