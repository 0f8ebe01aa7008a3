package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPAlert;

/**
 * Prompts the user to register for push notifications and opens account settings when selected. It
 * is built from a patient index alone: the Alert superclass gets null, and the constructor fills
 * the inherited count, type, patient index and priority fields. The text is a fixed resource
 * string regardless of count or patient.
 */
public class PushNotificationRegistrationAlert extends Alert implements IWPAlert
{
    public PushNotificationRegistrationAlert(int patientIndex)
    {
        super(null);
        _count = 1;
        _alertType = AlertType.PUSH_NOTIFICATION_REGISTRATION;
        _patientIndex = patientIndex;
        // Integer.MAX_VALUE is the largest possible priority, the opposite extreme from the proxy
        // access expiration alert.
        _priority = Integer.MAX_VALUE;
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context)
    {
        return context.getString(R.string.wp_alert_pushnotifications);
    }

    @Override
    protected boolean isWebOnly()
    {
        return false;
    }

    @Nullable
    @Override
    public Intent getActivityIntent(@NonNull Context context)
    {
        return AccountSettingsActivity.makeIntent(context);
    }

    @Override
    public int getIconDrawableRes()
    {
        return R.drawable.branding_springboard_accountsettings;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon()
    {
        return null;
    }

    @Override
    public boolean is2016PlusAlert()
    {
        return true;
    }

    @Override
    public boolean isBillingAlertType()
    {
        return false;
    }
}
