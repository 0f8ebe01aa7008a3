/*
 * Represents a server alert about new letters, with text that depends on whether the letters
 * belong to the signed-in patient. Tapping opens WebLettersActivity with the alert. The alert is
 * web only when the server does not support the LETTERS feature.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewLettersAlert;
import epic.mychart.android.library.letters.WebLettersActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;

/**
 * Alert about new letters.
 */
public class NewLettersAlert extends Alert implements IWPNewLettersAlert {

    public NewLettersAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    @Nullable
    public Bitmap getBitmapIcon() {
        return BaseFeatureType.LETTERS.getBitmap();
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_letters;
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        // Index 0 with a user who is the patient shows the self form with only the count; any
        // other case adds the patient's nickname, so one letter at index 1 uses the singular _pt
        // form with the nickname and 1.
        if (getPatientIndex() == 0 && Session.getUser().isPatient()) {
            return context.getResources().getQuantityString(R.plurals.wp_alert_newletter,
                    getCount(), getCount());
        } else {
            return context.getResources().getQuantityString(R.plurals.wp_alert_newletter_pt,
                    getCount(), getPatient().getNickname(), getCount());
        }
    }

    @Nullable
    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        return WebLettersActivity.makeIntent(context, this);
    }

    @Override
    protected boolean isWebOnly() {
        return !BaseFeatureType.LETTERS.isServerSupported();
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
