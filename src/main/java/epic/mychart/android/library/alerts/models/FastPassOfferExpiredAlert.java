/*
 * Models an expired fast pass offer alert, which carries no info values of its own and has no
 * activity to open. Its text names the patient's nickname when the patient is the subject per
 * GenericUtil.isPatientSubject; otherwise a generic string is used.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPFastPassOfferExpiredAlert;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * Model for Fastpass Offer Expired type alerts.
 */
public class FastPassOfferExpiredAlert extends Alert implements IWPFastPassOfferExpiredAlert {

    public FastPassOfferExpiredAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
    }
    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context){
        String str;

        if (GenericUtil.isPatientSubject(getPatient())) {
            str = context.getString(R.string.wp_alert_expiredwaitlist_pt, getPatient().getNickname());
        } else {
            str = context.getString(R.string.wp_alert_expiredwaitlist);
        }

        return str;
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
    public Intent getActivityIntent(@NonNull Context context){
        // No intent is provided, so this alert opens nothing.
        return null;
    }

    @Override
    protected boolean isWebOnly() {
        return false;
    }

    @Override
    public boolean is2016PlusAlert() {
        // Returning true means AlertsService drops this alert whenever the 2016 alerts service is
        // not enabled.
        return true;
    }

    @Override
    public boolean isBillingAlertType() {
        return false;
    }
}
