/*
 * Holds a password expiration date read from a dummy alert and shows it in a fixed message that
 * links to account settings. The constructor builds the date once using the Context.
 * getDisplayString reads it back through getExpirationDate and returns an empty string when no
 * date could be formed. Whether the alert is web-only is decided at each call by asking
 * DeviceService whether password services are available, so the answer can change while the object
 * lives.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPPasswordExpireAlert;

/**
 * A model for handling a password expiration alert.
 */
public class PasswordExpireAlert extends Alert implements IWPPasswordExpireAlert {
    ////////////////////////////////////////////////////
    /// Member Variables
    ////////////////////////////////////////////////////
    private AlertFormattedDate _date;


    ////////////////////////////////////////////////////
    /// Initialization Code
    ////////////////////////////////////////////////////

    /**
     * Creates a new instance of a PasswordExpireAlert from information from the given dummy alert.
     *
     * @param dummyAlert A DummyAlert filled with information about this alert.
     */
    public PasswordExpireAlert(@NonNull Context context, @NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
        // Unlike the labs alert, this uses the two-argument date factory; a null result is allowed
        // and is handled by getDisplayString.
        _date = AlertFormattedDate.fromDummyAlert(context, dummyAlert);
    }


    ////////////////////////////////////////////////////
    /// Getters and Setters
    ////////////////////////////////////////////////////
    @Nullable
    @Override
    public IWPFormattedDate getExpirationDate() {
        return _date;
    }


    ////////////////////////////////////////////////////
    /// IAlert Requirements
    ////////////////////////////////////////////////////
    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        // Returning an empty string keeps the NonNull contract when the date is missing, instead
        // of calling getFormattedDate on null.
        if (getExpirationDate() == null) {
            return "";
        }

        return context.getString(R.string.wp_alert_passwordexpire, getExpirationDate().getFormattedDate());
    }

    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        return AccountSettingsActivity.makeIntent(context);
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_accountsettings;
    }

    @Override
    protected boolean isWebOnly() {
        // Native handling depends on the password services feature; when that feature is
        // unavailable, the alert is treated as web-only.
        return !DeviceService.isPasswordServicesFeatureAvailable();
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return null;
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
