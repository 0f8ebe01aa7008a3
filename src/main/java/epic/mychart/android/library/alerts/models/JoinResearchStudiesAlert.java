/*
 * Represents a server alert that research studies are available; it shows only a count-based
 * message and has no in-app destination, bitmap or drawable.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPJoinResearchStudiesAlert;

/**
 * Alert about research studies available.
 */
public class JoinResearchStudiesAlert extends Alert implements IWPJoinResearchStudiesAlert {

    public JoinResearchStudiesAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context context) {
        int numAlerts = this.getCount();
        // numAlerts is both the plural quantity and the format argument, so 3 alerts pick the
        // plural form and print 3.
        return context.getResources().getQuantityString(R.plurals.wp_alerts_researchstudy,
                                                        numAlerts, numAlerts);
    }

    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        // No intent is built here; isWebOnly returns true for this alert.
        return null;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return null;
    }

    @Override
    public int getIconDrawableRes() {
        // 0 means no drawable resource is supplied.
        return 0;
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
        return true;
    }
}
