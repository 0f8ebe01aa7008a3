/*
 * Shows the financial assistance web page inside a JavaScript web view. When the intent arrives it
 * requests a login token for the "financialassistance" mode. If the token yields a base URL it
 * builds the web view; otherwise the failure goes through the inherited error handling. Alerts for
 * the current patient are invalidated when the page opens and again when the activity pauses while
 * finishing. makeIntent only allows entry when the billing accounts list security points are
 * enabled.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.Collections;

/**
 * The view class responsible for rendering the Financial Assistance application web page view.
 */
public class WebFinancialAssistanceActivity extends JavaScriptWebViewActivity {
    /**
     * Mode string passed to WebPageService.getLoginToken to request the token for this page.
     */
    private static final String FA_MODE = "financialassistance";

    @Override
    protected void onIntentReceive() {
        _buttonCode = 1;
        _viewTitle = getString(R.string.wp_fa_title);
        _loader = findViewById(R.id.Loading_Container);

        try {
            // _baseUrl is checked right after parseLoginTokenResponse handles the token. A null or
            // whitespace-only value ends the activity through finishOnServerError instead of
            // building the web view.
            WebPageService.getLoginToken(FA_MODE, null, true, new WebPageService.IOnGetLoginTokenListener() {
                @Override
                public void onGetLoginToken(String token) {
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
            // An IOException thrown while starting the request is wrapped in a CallInformation. It
            // then reaches the same handleFailedTask path as a failure reported through
            // onNotGetLoginToken.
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

    public static Intent makeIntent(Context context, int featureFlags) {
        // Returns null instead of an Intent when none of the billing accounts list security points
        // are enabled in featureFlags, so callers must check the result before starting it.
        if (!Session.areAnyOfFeaturesEnabled(Collections.unmodifiableSet(BaseFeatureType.BILLING_ACCOUNTS_LIST.getSecurityPointStrings()), featureFlags)) {
            return null;
        }

        return new Intent(context, WebFinancialAssistanceActivity.class);
    }

    @Override
    protected void onPause() {
        // Alerts are invalidated only when the activity is finishing, not on every pause such as
        // moving to the background.
        boolean finishing = isFinishing();
        if (finishing) {
            // Invalidate alerts for the current patient
            AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
        }
        super.onPause();
    }
}
