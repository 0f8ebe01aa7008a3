package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPProxyAccessExpirationAlert;

/**
 * Represents a proxy access expiration notice created directly from a patient index and an already
 * formatted date string, with no dummy alert. The constructor passes null to the Alert superclass
 * and then sets the inherited patient index, count, type and priority fields itself.
 * getDisplayString relies on both the patient and the parsed date being non-null.
 */
public class ProxyAccessExpirationAlert extends Alert implements IWPProxyAccessExpirationAlert
{
    private AlertFormattedDate _date;

    public ProxyAccessExpirationAlert(int patientIndex, String dateString)
    {
        // Because the dummy alert is null, every inherited field used later has to be assigned by
        // hand below.
        super(null);

        _patientIndex = patientIndex;
        _count = 1;
        _alertType = AlertType.PROXY_ACCESS_EXPIRATION;
        // Integer.MIN_VALUE is the smallest possible priority, the opposite extreme from the push
        // registration alert's Integer.MAX_VALUE.
        _priority = Integer.MIN_VALUE;
        _date = AlertFormattedDate.fromFormattedDateString(dateString);
    }

    @Override
    public IWPFormattedDate getExpirationDate()
    {
        return _date;
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context)
    {
        return context.getString(R.string.wp_alert_proxyaccessexpiration, getPatient().getNickname(), getExpirationDate().getFormattedDate());
    }


    @Override
    protected boolean isWebOnly()
    {
        return false;
    }

    @Override
    public int getIconDrawableRes()
    {
        return R.drawable.wp_alert_access_expiry;
    }

    @Nullable
    @Override
    public Intent getActivityIntent(@NonNull Context context)
    {
        return null;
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
