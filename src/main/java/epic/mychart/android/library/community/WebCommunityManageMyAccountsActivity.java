/*
 * Opens the community account-management page in a web view. It gets a login token for the
 * "communitymanage" key and builds the page when parsing yields a base URL; otherwise it finishes
 * with a server error or reports the failed request. Leaving the page, by completing the workflow
 * or by Back with no web history, reports the connection updated, closes the web view and sets the
 * finish flag, so the next URL load ends the activity. Help opens the generic onboarding screen.
 * URLs are limited by the OAuth check, external pages are never launched, and SSL errors are
 * refused.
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

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;

public class WebCommunityManageMyAccountsActivity extends JavaScriptWebViewActivity
{
    private static final String COMMUNITY_MANAGE_MY_ACCOUNTS_KEY = "communitymanage";
    /**
     * Becomes true only after the web view is closed; shouldFinishPage stays false until then.
     */
    private boolean _isInEpicOwnedWebview = false;

    public WebCommunityManageMyAccountsActivity() { }

    @Override
    protected void onIntentReceive()
    {
        // This activity uses button code 3 and a real title, whereas the initial-connection screen
        // uses 0 and a blank title.
        _buttonCode = 3;
        _viewTitle = getString(R.string.wp_community_manage_my_accounts_title);
        _loader = this.findViewById(R.id.Loading_Container);

        try
        {
            // When Session.isNPP() is true, -1 is passed instead of the current patient index.
            WebPageService.getLoginToken(COMMUNITY_MANAGE_MY_ACCOUNTS_KEY, null, true, Session.isNPP() ? -1 : Session.getPatientIndex(), new WebPageService.IOnGetLoginTokenListener() {
                @Override
                public void onGetLoginToken(String serverResponse) {
                    parseLoginTokenResponse(serverResponse);
                    // A null, empty or whitespace-only base URL means the response is unusable.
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
            // Wraps the IOException so it follows the same failure handling as the listener's
            // failure callback.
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

    @Override
    protected void onHelpClicked()
    {
        // The title is generic and 0 means no subtitle.
        Intent intent = CommunityOnboardingActivity.makeIntent(this, R.string.wp_community_onboarding_title_generic, 0);
        startActivity(intent);
    }

    protected void buildPage()
    {
        buildWebView();
    }

    @Override
    protected void checkTaskStatus(String url)
    {
        super.checkTaskStatus(url);
        // Every checked URL marks the task done, whatever the inherited check decided.
        setTaskDone(true);
    }

    public static Intent makeIntent(final Context context)
    {
        return new Intent(context, WebCommunityManageMyAccountsActivity.class);
    }

    @Override
    public void onBackPressed()
    {
        // Proceeds only if the flag was clear, setting it at once, so overlapping Back presses are
        // dropped.
        if (!_jsWorking.getAndSet(true))
        {
            _buttonClicked = true;
            tryBackNavigation();

            // Goes back in web history while possible; otherwise closes the same way as
            // workflowCompleteAndClose.
            if (_webView != null && _webView.canGoBack())
            {
                _webView.goBack();
            }
            else
            {
                CommunityUtil.communityConnectionUpdated(this);
                closeWebView();
                _isInEpicOwnedWebview = true;
            }
        }
    }

    @Override
    protected void workflowCompleteAndClose(Uri uri)
    {
        // Unlike the initial-connection screen, the inherited completion step is not called and no
        // onboarding screen or toast follows.
        CommunityUtil.communityConnectionUpdated(this);
        closeWebView();
        _isInEpicOwnedWebview = true;
    }

    @Override
    protected boolean overrideUrlLoading(WebView view, String url)
    {
        _loadOnce = true;

        // A finish decided by an earlier load is carried out on the next one; returning false lets
        // the web view perform the load.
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
        // The only button cancels the handler, so the page with the certificate error is not
        // loaded.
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
