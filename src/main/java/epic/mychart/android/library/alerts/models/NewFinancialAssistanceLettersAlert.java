/*
 * Represents a server alert about new financial assistance letters, whose text depends on the
 * count and on whether the letters belong to the signed-in patient. getDisplayString reads the
 * patient index and the session user and passes them to getAlertString. Tapping opens
 * WebFinancialAssistanceActivity for the alert's patient. The alert is treated as web only when
 * the billing MO is unavailable.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewFinancialAssistanceLettersAlert;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.billing.WebFinancialAssistanceActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;

/**
 * Alert about new financial assistance letters.
 */
public class NewFinancialAssistanceLettersAlert extends Alert
        implements IWPNewFinancialAssistanceLettersAlert {

    public NewFinancialAssistanceLettersAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    @Nullable
    public String getDisplayString(@NonNull Context context) {
        // Reads the session user at call time to decide whether the current user is the patient.
        return getAlertString(context, getPatientIndex(), Session.getUser().isPatient());
    }

    /**
     * Builds the display string for the given patient index and whether the user is the patient.
     */
    protected String getAlertString(@NonNull Context context, int patientIndex,
                                    boolean patientIsCurrentUser) {
        // A count of 0 gives the empty string before any plural lookup.
        if (getCount() == 0) {
            return "";
        } else if (patientIndex == 0 && patientIsCurrentUser) {
            // Index 0 with a user who is the patient means the letters are the user's own, so no
            // name is shown; 2 letters pick the plural form and print 2.
            return context.getResources().getQuantityString(R.plurals.wp_alert_newfaletter,
                    getCount(), getCount());
        } else {
            // Any other index, or a user who is not the patient, adds the patient's nickname
            // before the count.
            return context.getResources().getQuantityString(R.plurals.wp_alert_newfaletter_pt,
                    getCount(), getPatient().getNickname(), getCount());
        }
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return BaseFeatureType.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_billing;
    }

    @Override
    protected boolean isWebOnly() {
        return !BillingUtils.isBillingMOAvailable();
    }

    @Nullable
    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        return WebFinancialAssistanceActivity.makeIntent(context, getPatientIndex());
    }

    @Override
    public int getLettersCount() {
        return getCount();
    }

    @Override
    public boolean is2016PlusAlert() {
        return true;
    }

    @Override
    public boolean isBillingAlertType() {
        return true;
    }
}
