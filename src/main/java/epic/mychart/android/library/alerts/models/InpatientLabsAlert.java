/*
 * Wraps a server alert about new inpatient lab results, reading the lab name, the formatted date
 * and a lab id from the DummyAlert's info once, in the constructor. The alert list asks
 * getDisplayString for its text, which is built only when both name and date are present. It asks
 * getActivityIntent for a destination: one result's detail screen when the alert counts a single
 * result, and the results list otherwise.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPInpatientLabsAlert;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.testresults.TestResultsActivity;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * Alert about new Inpatient Labs test results.
 */
public class InpatientLabsAlert extends Alert implements IWPInpatientLabsAlert {

    private String _labName;
    private AlertFormattedDate _labDate;
    /**
     * Null when the KEY value is missing or empty, or when splitting it yields no pieces.
     */
    private String _labId;

    public InpatientLabsAlert(@NonNull Context context, @NonNull DummyAlert dummyAlert) {
        super (dummyAlert);

        _labName = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
        _labDate = AlertFormattedDate.fromDummyAlert(context, dummyAlert, true);
        String labKeys = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
        if(!StringUtil.isNullOrEmpty(labKeys)) {
            //extract the actual LabId for the single instance alert.
            String[] arr = labKeys.split("\\^");
            // split drops trailing empty strings, so a key made only of carets, such as "^^",
            // gives an empty array, and this check keeps arr[0] from throwing; for "123^456" the
            // id becomes "123".
            if(arr.length > 0) {
                _labId = arr[0];
            }
        }
    }

    @Override
    @Nullable
    public String getLabName() {
        return _labName;
    }

    @Override
    @Nullable
    public IWPFormattedDate getLabDate() {
        return _labDate;
    }

    @Override
    @Nullable
    public String getLabId() {
        return _labId;
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context context) {
        int numAlerts = this.getCount();
        String displayString = "";
        // Name and date are both needed as format arguments; without either one the empty string
        // is returned.
        if (!StringUtil.isNullOrEmpty(getLabName()) && getLabDate() != null) {
            if (GenericUtil.isPatientSubject(getPatient())) {
                // When GenericUtil.isPatientSubject accepts the alert's patient, the _pt plural
                // takes the nickname first, then name, date and count; numAlerts both picks the
                // plural form and fills the last argument.
                displayString = context.getResources().getQuantityString(
                        R.plurals.wp_alert_inpatientlabs_pt, numAlerts, getPatient().getNickname(),
                        getLabName(), getLabDate(), numAlerts);
            } else {
                displayString = context.getResources().getQuantityString(
                        R.plurals.wp_alert_inpatientlabs, numAlerts, getLabName(), getLabDate(), numAlerts);
            }
        }

        return displayString;
    }

    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        Intent intent = null;

        // Only a single result can be opened directly, using the first id taken from the KEY
        // value.
        if (getCount() == 1) {
            intent = TestResultDetailActivity.makeIntent(context, getPatientIndex(),
                                                         this.getLabId());
        }
        // Covers both a count other than 1 and a null result from makeIntent, so the list screen
        // is the fallback in either case.
        if (intent == null) {
            intent = TestResultsActivity.makeIntent(context, this);
        }

        return intent;
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_testresults;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return BaseFeatureType.TEST_RESULTS_LIST.getBitmap();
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
