/*
 * Runs the first community connection in a web view. onIntentReceive requests a login token for
 * the "communityinitial" key. If parsing the response yields a base URL, the page is built;
 * otherwise the activity finishes with a server error, and request failures go to
 * handleFailedTask. When the web workflow completes, or Back runs out of web history, the
 * connection is reported as updated, the web view is closed and the finish flag is set, so the
 * next URL load ends the activity. Loads are restricted to URLs passing the OAuth check, external
 * pages are never launched, and SSL errors are refused.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v7.app.AlertDialog;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;

public class WebCommunityInitialConnectionActivity extends JavaScriptWebViewActivity
{

    /**
     * Key passed to getLoginToken to choose which web page the token is issued for.
     */
    private static final String COMMUNITY_INITIAL_CONNECTION_KEY = "communityinitial";
    /**
     * False while the web workflow runs and set true once the web view is closed; until then
     * shouldFinishPage never reports true.
     */
    private boolean _isInEpicOwnedWebview = false;

    public WebCommunityInitialConnectionActivity() { }

    @Override
    protected void onIntentReceive()
    {
        _buttonCode = 0;
        _viewTitle = " ";
        _loader = this.findViewById(R.id.Loading_Container);

        try
        {
            // When Session.isNPP() is true, -1 is passed in place of a patient index.
            WebPageService.getLoginToken(COMMUNITY_INITIAL_CONNECTION_KEY, null, true, Session.isNPP() ? -1 : Session.getPatientIndex(), new WebPageService.IOnGetLoginTokenListener() {
                @Override
                public void onGetLoginToken(String serverResponse) {
                    parseLoginTokenResponse(serverResponse);
                    // A null, empty or whitespace-only base URL counts as a server error.
                    if (!StringUtils.isNullOrWhiteSpace(_baseUrl)) {
                        buildPage();
                    } else {
                        finishOnServerError();
                    }
                }

                @Override
                public void onNotGetLoginToken(CallInformation callInformation) {
                    handleFailedTask(callInformation, true);
                }
            });
        }
        catch (IOException e)
        {
            // An IOException thrown while starting the request is wrapped in a CallInformation so
            // it takes the same failure path as the listener's onNotGetLoginToken.
            CallInformation callInformation = new CallInformation();
            callInformation.setException(e);
            handleFailedTask(callInformation, true);
        }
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
    protected void workflowCompleteAndClose(Uri uri)
    {
        super.workflowCompleteAndClose(uri);
        String queryParameter = uri.getQueryParameter("nextstep");

        Intent intent;
        // Only the exact value "true" opens the onboarding screen with the connection-update
        // title; a missing or any other value shows a toast pointing to Manage My Accounts
        // instead.
        if(!StringUtil.isNullOrEmpty(queryParameter) && queryParameter.equals("true"))
        {
            intent = CommunityOnboardingActivity.makeIntent(this, R.string.wp_community_onboarding_title_connection_update, R.string.wp_community_onboarding_go_to_manage_my_accounts);
            CommunityUtil.dismissOnboardingAlert(this);
            startActivity(intent);
        }
        else
        {
            Toast.makeText(this, getString(R.string.wp_community_onboarding_go_to_manage_my_accounts), Toast.LENGTH_LONG).show();
        }

        CommunityUtil.communityConnectionUpdated(this);
        closeWebView();
        _isInEpicOwnedWebview = true;
    }

    @Override
    public void onBackPressed()
    {
        // Back is handled only if the flag was not already set, and it is set in the same step, so
        // repeated presses are ignored until it is cleared elsewhere.
        if (!_jsWorking.getAndSet(true))
        {
            _buttonClicked = true;
            tryBackNavigation();

            // Steps back in web history while possible; otherwise ends the same way as a completed
            // workflow without the next step.
            if (_webView != null && _webView.canGoBack())
            {
                _webView.goBack();
            }
            else
            {
                CommunityUtil.communityConnectionUpdated(this);
                Toast.makeText(this, getString(R.string.wp_community_onboarding_go_to_manage_my_accounts), Toast.LENGTH_LONG).show();
                closeWebView();
                _isInEpicOwnedWebview = true;
           }
        }

    }

    public static Intent makeIntent(final Context context)
    {
        return new Intent(context, WebCommunityInitialConnectionActivity.class);
    }

    @Override
    protected boolean overrideUrlLoading(WebView view, String url)
    {
        _loadOnce = true;

        // Once an earlier load decided the page should finish, the next load finishes the activity
        // instead of being checked; returning false leaves the load to the web view.
        if (_shouldFinish)
        {
            this.finish();
        }
        else
        {
            _shouldFinish = shouldFinishPage(url);
            checkTaskStatus(url);
        }

        return false;
    }

    @Override
    protected boolean shouldFinishPage(String url)
    {
        // Both this activity's flag and the inherited check must agree before the page finishes.
        return _isInEpicOwnedWebview && super.shouldFinishPage(url);
    }

    @Override
    protected boolean isValidPage(String url)
    {
        return CommunityUtil.OAuthUrlChecker(url);
    }

    @Override
    protected void receivedSslError(WebView view, final SslErrorHandler handler, SslError error)
    {
        // The dialog's only button cancels the handler, so a page with a certificate error is
        // never loaded and the user cannot proceed.
        new AlertDialog.Builder(this)
                .setTitle(R.string.wp_community_untrusted_ssl_certificate_title)
                .setMessage(R.string.wp_community_untrusted_ssl_certificate_body_text)
                .setPositiveButton(R.string.wp_generic_close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                })
                .create()
                .show();
    }

    @Override
    protected boolean hasProfileImage() {
        return false;
    }

    @Override
    protected boolean shouldLaunchExternalPage(String url) {return false;}
}
