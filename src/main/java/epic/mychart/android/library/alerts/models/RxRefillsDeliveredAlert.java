package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPRxRefillsDeliveredAlert;
import epic.mychart.android.library.medications.MedicationBodyActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * A model for handling a prescription refills delivered alert.
 */
public class RxRefillsDeliveredAlert extends Alert implements IWPRxRefillsDeliveredAlert {
    ////////////////////////////////////////////////////
    /// Initialization Code
    ////////////////////////////////////////////////////

    /**
     * Creates a new instance of a RxRefillsDeliveredAlert from the information from the given dummy alert.
     *
     * @param dummyAlert A DummyAlert filled with information about this alert.
     */
    public RxRefillsDeliveredAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);

    }


    ////////////////////////////////////////////////////
    /// IAlert Requirements
    ////////////////////////////////////////////////////
    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        int count = getCount();

        // count selects the plural form and is also the last format argument. The proxy form puts
        // the nickname first.
        if (GenericUtil.isPatientSubject(getPatient())) { //Ex: Your child has X refills delivered
            return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefilldelivered_pt, count, getPatient().getNickname(), count);
        } else { //Ex: You have X refills delivered
            return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefilldelivered, count, count);
        }
    }

    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        Intent output = null;

        // A single delivery opens the medication body screen with no medication passed, since the
        // second argument is null. Any other count opens the medications list.
        if (getCount() == 1) {
            output = MedicationBodyActivity.makeIntent(context, null, getPatientIndex());
        }

        // A null single-item intent falls back to the medications list.
        return output != null ? output : MedicationsActivity.makeIntent(context, this);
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
    protected boolean isWebOnly() {
        return false;
    }

    @Override
    public boolean is2016PlusAlert() {
        return true;
    }

    @Override
    public boolean isBillingAlertType() {
        return false;
    }
}
