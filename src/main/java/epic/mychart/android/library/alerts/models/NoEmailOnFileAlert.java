/*
 * Turns a dummy alert into a fixed-text alert telling the user that no e-mail address is on file.
 * It uses the messages springboard icon, opens no screen and has no bitmap, and it is flagged
 * web-only and 2016-plus. Count and patient come entirely from the Alert superclass.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNoEmailOnFileAlert;

/**
 * A model for handling a no e-mail on file alert.
 */
public class NoEmailOnFileAlert extends Alert implements IWPNoEmailOnFileAlert {

    public NoEmailOnFileAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        // The text is a single fixed resource string, so neither the alert count nor the patient
        // changes it.
        return context.getString(R.string.wp_alert_noemail);
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_messages;
    }

    // No activity for this alert.
    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        return null;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return null;
    }

    @Override
    protected boolean isWebOnly() {
        return true;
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
