/*
 * Shows the web billing summary in a JavaScript web view and turns some in-page navigations into
 * native screens. onIntentReceive requests a login token for "accounts" mode and builds the web
 * view only when a non-blank base URL comes back. shouldInterceptUrlLoading reads the URL's mode
 * parameter: statement and account-detail modes open RecentStatementActivity with the URL's id and
 * context, and "paperless" opens paperless signup, whose success reloads the page. Closing the
 * view invalidates the current patient's alerts. makeIntent returns null when none of the billing
 * list security points is enabled for the patient.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * This class is for displaying the web-based Billing Summary
 */
public class WebBillingSummaryActivity extends JavaScriptWebViewActivity {

    protected static final int REQUEST_CODE_PAPERLESS_SIGNUP = 3;
    private static final String BILLING_MODE = "accounts";
    /**
     * The billing accounts list feature's security points; makeIntent launches only if at least
     * one is enabled.
     */
    private static final Set<String> SECURITY_POINTS = Collections.unmodifiableSet(BaseFeatureType.BILLING_ACCOUNTS_LIST.getSecurityPointStrings());

    @Override
    protected void onIntentReceive() {
        _buttonCode = 1;
        _viewTitle = BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(this);
        _loader = findViewById(R.id.Loading_Container);

        try {
            // No extra parameters are sent; the patient index is -1 in NPP sessions and the
            // current patient index otherwise.
            WebPageService.getLoginToken(BILLING_MODE, null, true,
                    Session.isNPP() ? -1 : Session.getPatientIndex(),
                    new WebPageService.IOnGetLoginTokenListener() {
                        @Override
                        public void onGetLoginToken(String baseURL) {
                            parseLoginTokenResponse(baseURL);

                            // If baseURL is blank, an error occurred
                            if (!StringUtils.isNullOrWhiteSpace(_baseUrl)) {
                                buildWebView();
                            } else {
                                finishOnServerError();
                            }
                        }

                        @Override
                        public void onNotGetLoginToken(CallInformation callInfo) {
                            handleFailedTask(callInfo, true);
                        }
                    }
            );
        } catch (IOException e) {
            CallInformation callInfo = new CallInformation();
            callInfo.setException(e);
            handleFailedTask(callInfo, true);
        }
    }

    @Override
    protected boolean shouldInterceptUrlLoading(Uri url) {

        // URLs without a mode parameter, or with an empty one, load normally in the web view.
        if (url.getQueryParameterNames().contains("mode")) {
            if (url.getQueryParameter("mode") == null)
                return false;
        } else
            return false;

        // Locale.ROOT keeps lowercasing independent of the device language, so mode names match in
        // any locale.
        switch (url.getQueryParameter("mode").toLowerCase(Locale.ROOT)) {
            case "hbstatementimage":
            case "accountdetail":
            case "hbstatementdetail":
            case "sbostatementimage":
            case "sbostatementdetail":
                // The id and context become the encrypted account ID and type extras, so
                // RecentStatementActivity fetches the statements itself.
                String accountId = url.getQueryParameter("id");
                String accountType = url.getQueryParameter("context");

                // If either value is missing, the page navigation proceeds normally instead of
                // opening native statements.
                if (StringUtil.isNullOrEmpty(accountId) || StringUtils.isNullOrWhiteSpace(accountType))
                    return false;

                startActivity(RecentStatementActivity.makeIntent(WebBillingSummaryActivity.this, accountId, accountType));
                return true;
            case "paperless":
                Intent intent = new Intent(WebBillingSummaryActivity.this, PaperlessSignupActivity.class);
                // The result is handled in onPostLoginActivityResult under
                // REQUEST_CODE_PAPERLESS_SIGNUP.
                startActivityForResult(intent, REQUEST_CODE_PAPERLESS_SIGNUP);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(_viewTitle);
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {

        // Without a web view there is nothing to reload, so the failure is reported and the
        // superclass is not called.
        if (_webView == null) { // web view hasn't been established => error
            handleFailedTask(null, true);
            return;
        }

        // Reload page if paperless signup succeeded
        if (requestCode == REQUEST_CODE_PAPERLESS_SIGNUP && data != null) {
            Bundle b = data.getExtras();
            // The page reloads only when the result code is 100 and the PaperlessUpdateSuccess
            // extra is true.
            if (resultCode == 100) {
                if (b != null && b.getBoolean("PaperlessUpdateSuccess")) {
                    _webView.reload();
                }
            }

        }

        super.onPostLoginActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void closeWebView() {
        // Alerts for the current patient are invalidated before the web view is closed by the
        // superclass.
        AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
        super.closeWebView();
    }

    static Intent makeIntent(Context context, int patientIndex) {
        // Returns null when no security point is enabled, so callers must check before starting
        // the activity.
        if (!Session.areAnyOfFeaturesEnabled(SECURITY_POINTS, patientIndex)) {
            return null;
        }
        return new Intent(context, WebBillingSummaryActivity.class);
    }
}
