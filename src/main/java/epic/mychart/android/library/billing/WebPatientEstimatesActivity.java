/*
 * Shows patient estimates in the JavaScript web view using a token-then-load sequence. It requests
 * a login token keyed "patientestimates" and builds the web view when a base URL results.
 * Otherwise it finishes with a server error, or passes the failure to handleFailedTask. Alerts for
 * the current patient are invalidated when the page opens and on every stop.
 */
package epic.mychart.android.library.billing;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;

/**
 * A web view activity that shows patient estimates.
 */
public class WebPatientEstimatesActivity extends JavaScriptWebViewActivity {
    private static final String ESTIMATES_KEY = "patientestimates";

    @Override
    protected void onIntentReceive() {
        _buttonCode = 1;
        // The title is the feature type's display name for this context rather than a fixed string
        // resource.
        _viewTitle = BaseFeatureType.PATIENT_ESTIMATES.getName(this);
        _loader = findViewById(R.id.Loading_Container);

        try {
            WebPageService.getLoginToken(ESTIMATES_KEY, null, true, new WebPageService.IOnGetLoginTokenListener() {
                @Override
                public void onGetLoginToken(String token) {
                    // parseLoginTokenResponse is expected to set _baseUrl; a null or blank value
                    // finishes the activity with a server error instead of loading an empty page.
                    parseLoginTokenResponse(token);
                    if (!StringUtils.isNullOrWhiteSpace(_baseUrl)) {
                        buildWebView();
                    } else {
                        finishOnServerError();
                    }
                }

                @Override
                public void onNotGetLoginToken(CallInformation ex) {
                    handleFailedTask(ex, true);
                }
            });
        } catch (IOException e) {
            // An IOException raised while issuing the request is wrapped in a CallInformation so
            // it is handled like an asynchronous token failure.
            CallInformation info = new CallInformation();
            info.setException(e);
            handleFailedTask(info, true);
        }

        // Invalidate alerts for the current patient
        AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(_viewTitle);
    }

    /**
     * Unlike an onPause-only check, this invalidates alerts on every stop, including when the
     * activity just goes to the background. super.onStop runs first.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Invalidate alerts for the current patient
        AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
    }
}
