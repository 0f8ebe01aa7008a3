/*
 * Wraps a DummyAlert as a prescription-refills alert and supplies the Alert base with display
 * text, a launch intent, icons and type flags. The text uses the patient's nickname when
 * GenericUtil.isPatientSubject accepts the alert's patient, and a generic string otherwise. The
 * intent opens a single medication screen when the count is exactly one, and the medications list
 * in every other case.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPRxRefillsReadyAlert;
import epic.mychart.android.library.medications.MedicationBodyActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * A class representing a prescription refills ready alert.
 */
public class RxRefillsReadyAlert extends Alert implements IWPRxRefillsReadyAlert {
    /**
     * No state of its own; all alert data comes through the Alert base from the DummyAlert.
     */
    public RxRefillsReadyAlert(@NonNull final DummyAlert alert) {
        super(alert);
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull final Context context) {
        if(GenericUtil.isPatientSubject(getPatient())) {
            return context.getString(R.string.wp_alert_rxrrefill_pt, getPatient().getNickname());
        }
        else {
            return context.getString(R.string.wp_alert_rxrefill);
        }
    }

    @Override
    public Intent getActivityIntent(@NonNull final Context context) {
        int count = getCount();
        Intent intent = null;
        // Only a count of exactly 1 tries the single-medication screen, passing null as its second
        // argument along with the patient index.
        if (count == 1) {
            intent = MedicationBodyActivity.makeIntent(context, null, getPatientIndex());
        }
        // Catches both a count other than 1 (for example 3) and a null result from
        // MedicationBodyActivity.makeIntent, so the list screen is the fallback in each case.
        if (intent == null) {
            intent = MedicationsActivity.makeIntent(context, this);
        }
        return intent;
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_medications;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return BaseFeatureType.MEDICATIONS_LIST.getBitmap();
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
