/*
 * Opens the questionnaires feature in a JavaScript web view. When the intent arrives, it requests
 * a login token for the questionnaires key. On success it parses the response and builds the page
 * only if a non-blank base URL results; otherwise it finishes with a server error. Token failures
 * and I/O exceptions share one failure handler. The current patient's alerts are invalidated right
 * after the token request and again whenever a page finishes loading. The static factory returns
 * an intent only if the alert's patient has one of the feature's security points enabled.
 */
package epic.mychart.android.library.questionnaires;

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
import java.util.Collections;
import java.util.Set;

public class WebQuestionnairesActivity extends JavaScriptWebViewActivity
{
    private static final String QUESTIIONNAIRES_KEY = "Questionnaires";
    /**
     * Built once when the class loads and wrapped so makeIntent cannot change the shared set.
     */
    private static final Set<String> SECURITY_POINTS = Collections.unmodifiableSet(BaseFeatureType.QUESTIONNAIRES.getSecurityPointStrings());

    @Override
    protected void onIntentReceive()
    {
        _buttonCode = 2;
        _viewTitle = BaseFeatureType.QUESTIONNAIRES.getName(this);

        // Set up loader
        _loader = findViewById(R.id.Loading_Container);
        try
        {
            // The outcome comes back through this listener, while an IOException thrown by the
            // call itself is caught below.
            WebPageService.getLoginToken(QUESTIIONNAIRES_KEY, null, true, new WebPageService.IOnGetLoginTokenListener()
            {
                @Override
                public void onGetLoginToken(String response)
                {
                    parseLoginTokenResponse(response);
                    // A base URL that is null, empty or only whitespace after parsing is treated
                    // as a server error, so no web view is built.
                    if (!StringUtils.isNullOrWhiteSpace(_baseUrl))
                    {
                        buildPage();
                    }
                    else
                    {
                        finishOnServerError();
                    }
                }

                @Override
                public void onNotGetLoginToken(CallInformation callInformation)
                {
                    handleFailedTask(callInformation, true);
                }
            });
        }
        catch (IOException e)
        {
            // Just display failure page if this call isn't successful
            CallInformation callInformation = new CallInformation();
            callInformation.setException(e);
            // The exception is wrapped in a CallInformation so a thrown exception goes through the
            // same failure path as onNotGetLoginToken.
            handleFailedTask(callInformation, true);
        }

        // This runs whether the token request succeeded or threw, since it follows the try/catch.
        AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
    }

    @Override
    protected void setupBasicLayout()
    {
        setTitle(_viewTitle);
    }

    protected void buildPage()
    {
        buildWebView();
    }

    @Override
    protected void checkTaskStatus(String status)
    {
        // The task is always reported as finished.
        setTaskDone(true);
    }

    public static Intent makeIntent(Context context, Alert alert)
    {
        int patientIndex = alert.getPatientIndex();
        // The check uses the alert's patient index, not the current patient, and null is returned
        // when none of the points are enabled, so callers must handle a null intent.
        if (!Session.areAnyOfFeaturesEnabled(SECURITY_POINTS, patientIndex))
        {
            return null;
        }

        return new Intent(context, WebQuestionnairesActivity.class);
    }

    @Override
    protected void pageFinished(WebView view, String url)
    {
        // Invalidate the current patient's alerts once the page has loaded.
        AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
        // Alerts are invalidated before the superclass handles the finished page.
        super.pageFinished(view, url);
    }
}
