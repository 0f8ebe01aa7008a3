/*
 * Opens the symptom checker page in a JavaScript web view once a login token is available.
 * onIntentReceive asks WebPageService for a token in "symptomchecker" mode and passes one
 * parameter, the TelemedicineUtil.isXorgFeatureAvailable() flag. The success callback parses the
 * redirect and builds the web view only if the inherited _baseUrl is non-empty; otherwise the
 * activity finishes with a server error. While the page is shown, links to the visits list or to a
 * message open native screens. Closing first runs a page script and closes only after it returns.
 */
package epic.mychart.android.library.symptomchecker;

import android.net.Uri;
import android.webkit.ValueCallback;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SymptomCheckerWebViewActivity extends JavaScriptWebViewActivity
{
    /**
     * Passed as the mode argument to WebPageService.getLoginToken.
     */
    private static final String mode = "symptomchecker";

    /**
     * Sets the title, button code and loader, then starts the token request. The web view is built
     * only inside the success callback, so nothing loads until the token arrives.
     */
    protected void onIntentReceive() {
        _buttonCode = 1;
        _viewTitle = BaseFeatureType.SYMPTOMCHECKER.getName(this);
        _loader = findViewById(R.id.Loading_Container);

        try
        {
            List<Parameter> parameters = new ArrayList<>();
            // The flag is sent as the text "true" or "false".
            parameters.add(new Parameter("isXorgFeatureAvailable", Boolean.toString(TelemedicineUtil.isXorgFeatureAvailable())));
            WebPageService.getLoginToken(mode, parameters, true, new WebPageService.IOnGetLoginTokenListener()
            {
                @Override
                public void onGetLoginToken(String redirectUrl) {
                    parseLoginTokenResponse(redirectUrl);
                    // A null or empty _baseUrl after parseLoginTokenResponse means the redirect
                    // was unusable, so the activity finishes on a server error instead of building
                    // a web view with no URL.
                    if (!StringUtil.isNullOrEmpty(_baseUrl)) {
                        buildWebView();
                    }
                    else {
                        finishOnServerError();
                    }
                }

                @Override
                public void onNotGetLoginToken(CallInformation callInformation) {
                    // Uses the same handleFailedTask(…, true) call as the IOException path below,
                    // so a synchronous failure and an asynchronous failure end the same way.
                    handleFailedTask(callInformation, true);
                }
            });
        }
        catch (IOException e) {
            // getLoginToken can throw before any callback runs. The exception is wrapped in a
            // CallInformation so it is handled like a failed token call.
            CallInformation info = new CallInformation();
            info.setException(e);
            handleFailedTask(info, true);
        }
    }

    protected void setupBasicLayout() {
        setTitle(_viewTitle);
    }

    /**
     * Returns true when the URL was handed to a native screen, and false to let the web view load
     * it. Any URL that contains "visitslist" opens AppointmentsActivity with an empty string.
     * Otherwise a query such as mode=Messages&emid=123 opens MessagesActivity with "123"; mode is
     * lower-cased first, so its case does not matter.
     */
    @Override
    protected boolean shouldInterceptUrlLoading(Uri url) {
        boolean navigatedToAppointmentDeeplink = false;
        // Links from the page that open native screens instead of loading in the web view
        if (url.toString().contains("visitslist")) {
            startActivity(AppointmentsActivity.makeIntent(this, ""));
            navigatedToAppointmentDeeplink = true;
        }
        else {
            Set<String> params = url.getQueryParameterNames();
            if(params.contains("mode") && "messages".equals(url.getQueryParameter("mode").toLowerCase())
                    && params.contains("emid") && url.getQueryParameter("emid") != null) {
                startActivity(MessagesActivity.makeIntent(this, url.getQueryParameter("emid"), true));
                navigatedToAppointmentDeeplink = true;
            }
            else {
                return false;
            }
        }
        return navigatedToAppointmentDeeplink;
    }

    /**
     * The super call sits inside the JavaScript result callback, so OnMobileClose runs on the page
     * before the base class closes the web view. Calling super directly would close the view
     * without waiting for the page.
     */
    @Override
    protected void closeWebView() {
        // Lets the page know mobile is closing before the web view closes
        _webView.evaluateJavascript("$$WPSelfTriageUtil.OnMobileClose()", new ValueCallback<String>()
        {
            public void onReceiveValue(String s) {
                SymptomCheckerWebViewActivity.super.closeWebView();
            }
        });
    }
}
