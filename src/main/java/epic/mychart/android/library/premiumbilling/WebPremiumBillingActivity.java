/*
 * Shows the premium billing feature as a web page inside a JavaScript web view. On launch it
 * requests a login token under a fixed key; on success it parses the token and builds the web
 * view, or ends with a server error when no base URL results. A failed request or an IOException
 * goes to the shared failure handler. Each finished page load invalidates the current patient's
 * alerts.
 */
package epic.mychart.android.library.premiumbilling;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;

public class WebPremiumBillingActivity extends JavaScriptWebViewActivity {

    /**
     * Key sent with the login token request to name this web page.
     */
    private static final String PREMIUM_BILLING_KEY = "PremiumBilling";

    @Override
    protected void onIntentReceive() {
        _buttonCode = 1;
        _viewTitle = BaseFeatureType.PREMIUM_BILLING.getName(this);

        _loader = findViewById(R.id.Loading_Container);

        try {
            WebPageService.getLoginToken(PREMIUM_BILLING_KEY, null,
                    true, new WebPageService.IOnGetLoginTokenListener() {
                        @Override
                        public void onGetLoginToken(String loginToken) {
                            parseLoginTokenResponse(loginToken);

                            // The base URL is checked only after the token is parsed, so a blank
                            // value here means the parse gave nothing usable.
                            if (!StringUtils.isNullOrWhiteSpace(_baseUrl)) {
                                buildWebView();
                            } else {
                                finishOnServerError();
                            }
                        }

                        @Override
                        public void onNotGetLoginToken(CallInformation failedCallInfo) {
                            handleFailedTask(failedCallInfo, true);
                        }
                    });
        } catch (IOException ex) {
            // Wraps the IOException in a CallInformation so it takes the same failure path as
            // onNotGetLoginToken.
            CallInformation callInformation = new CallInformation();
            callInformation.setException(ex);
            handleFailedTask(callInformation, true);
        }
    }

    /**
     * Returns null unless some premium billing security point is enabled for the alert's patient
     * and the server supports the feature, so callers must handle null.
     */
    public static Intent makeIntent(Context context, Alert alert) {
        int patientIndex = alert.getPatientIndex();

        if (Session.areAnyOfFeaturesEnabled(BaseFeatureType.PREMIUM_BILLING.getSecurityPointStrings(), patientIndex) &&
                BaseFeatureType.PREMIUM_BILLING.isServerSupported()) {
            return new Intent(context, WebPremiumBillingActivity.class);
        }

        return null;
    }

    @Override
    protected void pageFinished(WebView view, String url) {
        // Alerts are invalidated on every finished page, before the base class handles the page.
        AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
        super.pageFinished(view, url);
    }

    @Override
    protected void setupBasicLayout() {
        //Title
        setTitle(_viewTitle);
    }
}
