/*
 * Builds a locally created alert telling the user that some content is available only on the
 * website, holding a preformatted list of patient names and its size. Its text depends on session
 * state read at display time. Several patients or an NPP session pick the per-patient form, and
 * the WEB_ONLY_ALERT_JUMP feature flag picks the jump wording.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPAlert;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;

/**
 * An {@link epic.mychart.android.library.api.alerts.WPAlertType WPAlertType#WEB_ONLY}
 * alert injected into the Alert list, not provided by the server, to point users to the webpage
 * for the same feature.
 */
public class JumpToWebAlert extends Alert implements IWPAlert {
    private String _patientNameList;
    private int _patientNameListCount;

    /**
     * Constructs a {@link JumpToWebAlert} with a legacy web only alert.
     */
    public JumpToWebAlert(String patientNameList, int patientNameListCount, int patientIndex) {
        // No DummyAlert backs this alert, so after passing null the count, type, patient index and
        // priority are set directly on the inherited fields.
        super(null);
        _count = 1;
        _alertType = AlertType.WEB_ONLY;
        _patientIndex = patientIndex;
        // Integer.MIN_VALUE is the smallest int, so this alert gets the lowest priority value
        // possible.
        _priority = Integer.MIN_VALUE;
        _patientNameList = patientNameList;
        _patientNameListCount = patientNameListCount;
    }

    public String getPatientNameList() {
        return _patientNameList;
    }

    public int getPatientNameListCount() {
        return _patientNameListCount;
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        String text;
        boolean hasFeature = Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.WEB_ONLY_ALERT_JUMP);

        // With more than one patient or an NPP session, the plural takes the name-list count as
        // its quantity and the name list as its argument; a list of two names with a count of 2
        // picks the plural form.
        if (Session.getPatientCount() > 1 || Session.isNPP()) {
            int stringResourceId = hasFeature ? R.plurals.wp_alert_webonly_pt_jump : R.plurals.wp_alert_webonly_pt;
            text = context.getResources().getQuantityString(stringResourceId,
                    getPatientNameListCount(), getPatientNameList());
        } else {
            // A single-patient session needs no names, so a plain string resource is used in place
            // of a plural.
            int stringResourceId = hasFeature ? R.string.wp_alert_webonly_jump : R.string.wp_alert_webonly;
            text = context.getResources().getString(stringResourceId);
        }

        return text;
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.wp_alert_jump;
    }

    @Nullable
    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        return null;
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

    @Override
    protected boolean isWebOnly() {
        return false;
    }
}
