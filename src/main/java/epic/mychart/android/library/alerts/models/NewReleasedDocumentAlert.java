/*
 * Wraps a dummy alert as a new released document alert that the app never renders itself. The
 * display string is empty, the icon resource is zero, and there is no intent or bitmap. isWebOnly
 * reports true. All alert state comes from the Alert superclass constructor.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.api.alerts.IWPNewReleasedDocumentAlert;

/**
 * New Released Document Alert is only applicable to web-only flows.
 */
public class NewReleasedDocumentAlert extends Alert implements IWPNewReleasedDocumentAlert
{
    public NewReleasedDocumentAlert(@NonNull DummyAlert dummyAlert)
    {
        super(dummyAlert);
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context)
    {
        // An empty string rather than null keeps the NonNull contract while nothing is shown
        // natively.
        return "";
    }

    @Override
    public int getIconDrawableRes()
    {
        return 0;
    }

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
    protected boolean isWebOnly()
    {
        return true;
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
