/*
 * Stands in for an alert payload whose type matched no known subclass. It keeps the base Alert
 * data but shows no text and no icon (resource 0). Because it has no intent and is marked
 * web-only, it never opens a screen in the app.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.api.alerts.IWPAlert;

/**
 * A class that represents a json alert payload that had a wptype we don't recognize.
 */
public class UnknownAlert extends Alert implements IWPAlert {
    public UnknownAlert(@NonNull DummyAlert alert) {
        super(alert);
    }

    @Override
    public int getIconDrawableRes() {
        // Zero is the Android value for no resource.
        return 0;
    }

    @Override
    public String getDisplayString(@NonNull Context context) {
        return "";
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return null;
    }

    @Override
    protected boolean isWebOnly() {
        // Marked web-only, which matches the absence of an activity intent.
        return true;
    }

    @Nullable
    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        return null;
    }

    @Override
    public boolean isBillingAlertType() {
        return false;
    }

    @Override
    public boolean is2016PlusAlert() {
        return true;
    }
}
