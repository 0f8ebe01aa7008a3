/*
 * Represents a server alert about new billing estimates; it reads no extra fields from the
 * DummyAlert and builds its text from the count and the patient. Tapping it opens the estimates
 * screen through WPAPIBilling, which is given only the context.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewEstimatesAlert;
import epic.mychart.android.library.api.billing.WPAPIBilling;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * Alert about new estimates.
 */
public class NewEstimatesAlert extends Alert implements IWPNewEstimatesAlert {

    public NewEstimatesAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context context) {
        int numAlerts = this.getCount();
        String displayString;
        // When GenericUtil.isPatientSubject accepts the alert's patient, the _pt plural names the
        // patient by nickname before the count; otherwise only the count is shown.
        if (GenericUtil.isPatientSubject(getPatient())) {
            displayString = context.getResources().getQuantityString(
                    R.plurals.wp_alerts_estimates_pt, numAlerts, getPatient().getNickname(),
                    numAlerts);
        } else {
            // numAlerts is passed twice: once to choose the plural form and once as the format
            // argument.
            displayString = context.getResources().getQuantityString(R.plurals.wp_alerts_estimates,
                                                                     numAlerts, numAlerts);
        }

        return displayString;
    }

    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        return WPAPIBilling.makeBillingEstimatesIntent(context);
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_estimates;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return BaseFeatureType.PATIENT_ESTIMATES.getBitmap();
    }

    @Override
    public boolean is2016PlusAlert() {
        return true;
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
