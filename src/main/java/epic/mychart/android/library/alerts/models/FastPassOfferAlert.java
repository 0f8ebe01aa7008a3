/*
 * Models a fast pass offer alert, reading a visit type from the NAME info value and an appointment
 * id from the KEY info value of the server alert. The display text is one of four strings, chosen
 * by whether a visit type is known and whether the patient is the subject per
 * GenericUtil.isPatientSubject; when the patient is the subject, the nickname is included. Opening
 * the alert leads to a single appointment when the count is one and to the appointment list
 * otherwise.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFastPassOfferAlert;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.appointments.FutureAppointmentActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * Model for Fastpass Offer type alerts.
 */
public class FastPassOfferAlert extends Alert implements IWPFastPassOfferAlert {

    private String _visitType;
    private String _csn;

    public FastPassOfferAlert(@NonNull DummyAlert dummyAlert){
        super(dummyAlert);
        _visitType = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
        _csn = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
    }

    @Override
    public String getAppointmentType(){
        return _visitType;
    }

    public String getAppointmentId(){
        return _csn;
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context){
        String str;

        // A null or empty visit type falls through to the generic wording in the else branch.
        if(!StringUtil.isNullOrEmpty(_visitType)) {
            if (GenericUtil.isPatientSubject(getPatient())) {
                str = context.getResources().getString(R.string.wp_alert_autowaitlist_pt_visittype, getPatient().getNickname(), _visitType);
            } else {
                str = context.getResources().getString(R.string.wp_alert_autowaitlist_visittype, _visitType);
            }
        } else {
            if (GenericUtil.isPatientSubject(getPatient())) {
                str = context.getResources().getString(R.string.wp_alert_autowaitlist_pt, getPatient().getNickname());
            } else {
                str = context.getResources().getString(R.string.wp_alert_autowaitlist);
            }
        }

        return str;
    }

    public Intent getActivityIntent(@NonNull Context context){
        // Only a count of exactly one opens the single appointment by its id; for example, a count
        // of 3 goes straight to the list.
        Intent intent = (getCount() == 1 ? FutureAppointmentActivity.makeIntent(context, getPatientIndex(), getAppointmentId()) : null);

        // The list intent is also the fallback when the single-appointment intent comes back null.
        if (intent == null) {
            intent = AppointmentsActivity.makeIntent(context, getPatientIndex());
        }

        return intent;
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    public @Nullable Bitmap getBitmapIcon() {
        return BaseFeatureType.APPOINTMENTS_LIST.getBitmap();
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
