/*
 * Wraps a DummyAlert as a refills-ready-for-pickup alert, giving the Alert base pluralized display
 * text, a launch intent, icons and flags. Both the text and the intent depend on the base count:
 * the count selects the plural form, and a count of one targets a single medication screen. Any
 * other count targets the medications list.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPRxRefillsReadyForPickupAlert;
import epic.mychart.android.library.medications.MedicationBodyActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * A class representing a prescription refills ready for pickup alert.
 */
public class RxRefillsReadyForPickupAlert extends Alert implements IWPRxRefillsReadyForPickupAlert {
    public RxRefillsReadyForPickupAlert(@NonNull final DummyAlert alert) {
        super(alert);
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull final Context context) {
        int count = getCount();
        if (GenericUtil.isPatientSubject(getPatient())) {
            // getQuantityString uses count once to choose the plural form and again as a format
            // argument after the nickname. With count 2, the plural entry is chosen and "2" is
            // substituted.
            return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefillpickup_pt, count, getPatient().getNickname(), count);
        } else {
            // Generic variant with the same plural choice but no nickname; count is the only
            // format argument.
            return context.getResources().getQuantityString(R.plurals.wp_alert_rxrefillpickup, count, count);
        }
    }

    @Override
    public Intent getActivityIntent(@NonNull final Context context) {
        int count = getCount();
        Intent intent = null;
        // The single-medication screen is tried only for a count of exactly 1.
        if (count == 1) {
            intent = MedicationBodyActivity.makeIntent(context, null, getPatientIndex());
        }
        // The list screen covers other counts and a null result from
        // MedicationBodyActivity.makeIntent.
        if(intent == null) {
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
