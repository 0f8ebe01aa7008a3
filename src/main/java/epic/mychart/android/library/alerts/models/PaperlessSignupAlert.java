package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPPaperlessSignupAlert;
import epic.mychart.android.library.billing.PaperlessSignupActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;

/**
 * Presents a fixed paperless billing signup message built from a dummy alert, with the billing
 * icon and bitmap, and opens the paperless signup screen when selected. It is marked as a billing
 * alert and as 2016-plus, and it is not web-only. Count and patient come from the Alert superclass
 * and do not affect the text.
 */
public class PaperlessSignupAlert extends Alert implements IWPPaperlessSignupAlert
{
    public PaperlessSignupAlert(@NonNull DummyAlert dummyAlert)
    {
        super(dummyAlert);
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context)
    {
        return context.getString(R.string.wp_alert_paperlesssignup);
    }

    @Override
    public Intent getActivityIntent(@NonNull Context context)
    {
        // The alert itself is passed to the signup screen's intent factory.
        return PaperlessSignupActivity.makeIntent(context, this);
    }

    @Override
    public int getIconDrawableRes()
    {
        return R.drawable.branding_springboard_billing;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon()
    {
        return BaseFeatureType.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    protected boolean isWebOnly()
    {
        return false;
    }

    @Override
    public boolean is2016PlusAlert()
    {
        return true;
    }

    @Override
    public boolean isBillingAlertType()
    {
        return true;
    }
}
