/*
 * Represents a locally created alert that points the user to a new feature. It holds its own
 * display string, icon resource, tap intent and feature key in place of values read from the
 * server. The getters return these stored values unchanged, and three setters let the caller
 * replace the text, icon or intent after construction.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

/**
 * An {@link epic.mychart.android.library.api.alerts.WPAlertType WPAlertType#NEW_FEATURE}
 * alert injected into the Alert list, not provided by the server, to point users to a new feature
 * in the app.
 */
public class NewFeatureAlert extends Alert implements IWPNewFeatureAlert {
    private String _displayString;
    private int _iconDrawable;
    private Intent _intent;
    private WPNewFeatureKey _newFeatureKey;

    public NewFeatureAlert(String displayString, int iconDrawable, Intent intent, int patientIndex, WPNewFeatureKey newFeatureKey) {
        // Passing null means no DummyAlert supplies data, so the count, type, patient index and
        // priority are assigned to the inherited fields here.
        super(null);

        // Set defaults
        _count = 1;
        _alertType = AlertType.NEW_FEATURE;

        // Initialize properties
        _patientIndex = patientIndex;
        // Integer.MIN_VALUE is the lowest possible int priority.
        _priority = Integer.MIN_VALUE;
        _displayString = displayString;
        _iconDrawable = iconDrawable;
        _intent = intent;
        _newFeatureKey = newFeatureKey;
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        // The context is not used; the text is whatever was last passed to the constructor or to
        // setDisplayString.
        return _displayString;
    }

    @Nullable
    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        return _intent;
    }

    @Override
    public int getIconDrawableRes() {
        return _iconDrawable;
    }

    @Override
    public PatientAccess getPatient() {
        // Returns the patient at index 0 whatever patient index was given to the constructor.
        return Session.getPatientAtIndex(0);
    }

    /**
     * @param displayString the display string for the overall alert
     */
    public void setDisplayString(String displayString) {
        _displayString = displayString;
    }

    /**
     * @param iconDrawable The icon resource
     */
    public void setIconDrawable(int iconDrawable) {
        _iconDrawable = iconDrawable;
    }

    /**
     * @param intent The destination intent when tapped.
     */
    public void setIntent(Intent intent) {
        _intent = intent;
    }

    @Override
    public WPNewFeatureKey getNewFeatureKey() {
        return _newFeatureKey;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        // No bitmap is supplied; the icon comes only from the drawable resource id.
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

    @Override
    protected boolean isWebOnly() {
        return false;
    }
}
