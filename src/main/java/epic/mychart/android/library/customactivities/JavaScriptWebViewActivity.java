package epic.mychart.android.library.customactivities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.webapp.GetLoginTokenResponse;
import epic.mychart.android.library.webapp.WebAppInterface;
import epic.mychart.android.library.webapp.WebPageService;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Webview with loader and with more callback methods.
 *
 */
public class JavaScriptWebViewActivity extends TitledWebViewActivity {

    public static final String JAVASCRIPT_PREFIX = "javascript:(function(){";
    public static final String JAVASCRIPT_POSTFIX = "})()";
    public static final String JAVASCRIPT_INTERFACE = "Android";

    public static final String DEFAULT_PAGE = "default.asp";
    public static final String ERROR_PAGE = "err.asp";
    public static final String INSIDE_PAGE = "inside.asp";
    public static final String BYE_PAGE = "bye.asp";
    public static final String LOGOUT_PAGE = "Home/Logout";

    public static final String MODE_KEY_IN_URL = "mode";
    public static final String WORKFLOW_COMPLETE_KEY_IN_URL = "workflowcomplete";
    public static final String WORKFLOW_COMPLETE_VALUE = "1";
    public static final String MODE_ERROR_VALUE = "error";
    public static final String MODE_SCHEDULING_VALUE = "apptmake";
    public static final String MODE_ENCRYPTED_CSN = "eCSN";

    public static final String ACTION_KEY_IN_URL = "action";
    public static final String ID_KEY_IN_URL = "id";
    public static final String ACTION_LOGOUT_VALUE = "logout";

    /**
     * 20000 ms: a page that starts but does not finish within 20 s ends the activity.
     */
    private static final long PAGE_TIMEOUT = 20000;
    /**
     * 1000 ms: the loader is shown only for loads still running after 1 s, so fast loads never
     * flash it.
     */
    private static final long LOADER_TIMEOUT = 1000;
    /**
     * Evaluates to 1 when some visible previous-step button is not display:none, otherwise 0, and
     * also 0 on any script error. Its result is passed to Android.findElement.
     */
    protected final String _jsExistPreviousStep = "(function(){try{var n=0;$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')!=='none'){n=1;return;}});return n;}catch(err){return 0;}})()";
    /**
     * Clicks only the first displayed previous-step button. A script error closes the window
     * through the JavaScript interface.
     */
    protected final String _jsGoPreviousStep = "try{$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')==='none'){return;}$(this).click();return false;});}catch(err){Android.closeWindow();}";
    protected final String _jsExistCancelWorkflow = "document.getElementsByClassName('button cancelworkflow').length";
    protected final String _jsDoCancelWorkflow = "try{document.getElementsByClassName('button cancelworkflow')[0].click();}catch(err){Android.closeWindow();}";
    protected final String _jsExistButtonFinishLater = "document.getElementsByClassName('button continuelater').length";
    protected final String _jsDoButtonFinishLater = "try{document.getElementsByClassName('button continuelater')[0].click();}catch(err){Android.closeWindow();}";
    /**
     * Calling makeLink first acts as a probe: if the page lacks it, the window is closed before
     * getUriPath is reached.
     */
    protected final String _jsCanGoToByepage = "try{makeLink('" + LOGOUT_PAGE + "');}catch(err){Android.closeWindow();}";
    protected final String _jsGoToByePage = "makeLink('" + LOGOUT_PAGE + "')";
    protected final String _jsTryNavigateBack = "$afe.jq(window).trigger(\"mobile_back\");";
    protected boolean _overrideOSButton = false;
    protected boolean _buttonClicked = false;
    protected boolean _shouldFinish = false;

    private String _domain;
    protected OrganizationInfo _organizationInfo = new OrganizationInfo();
    private LinearLayout _organizationInfoView;
    private TextView _organizationNameView;

    protected View _loader;
    protected String _startUrl;
    protected WebAppInterface _webAppInterface;
    protected boolean _buttonVisible = true;
    /**
     * Set by back and finish-later presses and cleared in loadUrlOnUiThread. A press while it is
     * set is ignored.
     */
    protected final AtomicBoolean _jsWorking = new AtomicBoolean(false);

    private Timer _timeoutTimer = null;
    private Timer _loaderTimer = null;
    private boolean _workflowCompleted = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_timeoutTimer != null) {
            _timeoutTimer.cancel();
        }
        if (_loaderTimer != null) {
            _loaderTimer.cancel();
            _loaderTimer = null;
        }
        // Clears cookies only for _domain, which is set from the first valid page. If no valid
        // page finished, nothing is cleared.
        clearCookies();
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_web_view_with_loader;
    }

    @Override
    protected void setupBasicLayout() {
        _loader = findViewById(R.id.Loading_Container);
        buildWebView();
    }

    @SuppressLint("AddJavascriptInterface")
    protected void buildWebView() {
        super.setupBasicLayout();

        _organizationInfoView = findViewById(R.id.webview_orgInfoView);
        _organizationNameView = findViewById(R.id.webview_orgNameView);

        if (_organizationInfo.isExternal()) {
            _organizationInfoView.setVisibility(View.VISIBLE);
            _organizationNameView.setText(_organizationInfo.getOrganizationName());
        }

        //If the derived classes didn't specify allowed host, set restriction to the same host of the base url
        if (_allowedHosts == null) {
            // A base URL without a host leaves _allowedHosts null.
            Uri uri = Uri.parse(_baseUrl);
            if (uri != null) {
                String host = uri.getHost();
                if (!StringUtil.isNullOrEmpty(host)) {
                    _allowedHosts = new ArrayList<>();
                    _allowedHosts.add(host);
                }
            }
        }

        // add javascript interface
        _webAppInterface = new WebAppInterface(this);
        // Scripts built in this class call back through this name, for example Android.findElement
        // and Android.getUriPath.
        _webView.addJavascriptInterface(_webAppInterface, JAVASCRIPT_INTERFACE);
    }


    @Override
    // logic for preforming an action when the Android back button is pressed
    public void onBackPressed() {
        // Until the first page finishes, or after workflowComplete, back simply closes the
        // activity.
        if (!_overrideOSButton) {
            finish();
        } else {
            // Determines whether the JavaScript is working
            if (!_jsWorking.getAndSet(true)) {
                _buttonClicked = true;

                // Starts back navigation
                if (!StringUtils.isNullOrWhiteSpace(_startUrl)) {
                    tryBackNavigation();
                } else {
                    tryGoBack();
                }
            }
        }
    }


    protected void closeWebView() {

        // set listener
        _webAppInterface.setPathGetListener(new WebAppInterface.IOnPathGetListener() {
            @Override
            public void onPathNotGot() {
                // Without a logout path, the activity closes directly.
                finish();
            }

            @Override
            public void onPathGot(String path) {
                Uri uri = Uri.parse(_baseUrl);
                loadUrlOnUiThread(uri.getScheme() + "://" + uri.getEncodedAuthority() + path);
            }
        });

        // run java script on current page
        loadUrlOnUiThread(JAVASCRIPT_PREFIX
                + _jsCanGoToByepage
                + "Android.getUriPath(" + _jsGoToByePage + ");"
                + JAVASCRIPT_POSTFIX);
    }


    // logic for Android Dismiss button (directs to bye page)
    @Override
    protected void closeWindowNotSave() {
        if (!_overrideOSButton) {
            finish();
        } else {
            _buttonClicked = true;
            closeWebView();
        }
    }


    // logic for Android Finish Later button
    @Override
    protected void closeWindowAndSave() {
        // When the page does not control the buttons, finish-later just closes the activity.
        if (!_overrideOSButton) {
            finish();
        } else {
            // Determines whether the JavaScript is working
            if (_jsWorking.getAndSet(true)) {
                return;
            }
            _buttonClicked = true;
            tryFinishLater();
        }
    }

    protected String getJsExistCancelWorkflow() {
        return _jsExistCancelWorkflow;
    }

    protected String getJsDoCancelWorkflow() {
        return _jsDoCancelWorkflow;
    }


    protected void tryGoBack() {
        // set listener
        _webAppInterface.setElementFindListener(new WebAppInterface.IOnElementFindListener() {
            @Override
            public void onElementNotFound() {
                tryDoCancel();
            }

            @Override
            public void onElementFound() {
                loadUrlOnUiThread(JAVASCRIPT_PREFIX + _jsGoPreviousStep + JAVASCRIPT_POSTFIX);
            }
        });

        // run java script on current page
        loadUrlOnUiThread(JAVASCRIPT_PREFIX + "Android.findElement(" + _jsExistPreviousStep + ");" + JAVASCRIPT_POSTFIX);
    }


    protected void tryDoCancel() {
        // set listener
        _webAppInterface.setElementFindListener(new WebAppInterface.IOnElementFindListener() {
            @Override
            public void onElementNotFound() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeWebView();
                    }
                });
            }

            @Override
            public void onElementFound() {
                loadUrlOnUiThread(JAVASCRIPT_PREFIX + getJsDoCancelWorkflow() + JAVASCRIPT_POSTFIX);
            }
        });

        // run java script on current page
        loadUrlOnUiThread(JAVASCRIPT_PREFIX + "Android.findElement(" + getJsExistCancelWorkflow() + ");" + JAVASCRIPT_POSTFIX);
    }


    protected void tryFinishLater() {
        // set listener
        _webAppInterface.setElementFindListener(new WebAppInterface.IOnElementFindListener() {
            @Override
            public void onElementNotFound() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeWebView();
                    }
                });
            }

            @Override
            public void onElementFound() {
                loadUrlOnUiThread(JAVASCRIPT_PREFIX + _jsDoButtonFinishLater + JAVASCRIPT_POSTFIX);
            }
        });

        // run java script on current page
        loadUrlOnUiThread(JAVASCRIPT_PREFIX + "Android.findElement(" + _jsExistButtonFinishLater + ");" + JAVASCRIPT_POSTFIX);
    }


    protected void tryBackNavigation() {
        // run java script on current page
        loadUrlOnUiThread(JAVASCRIPT_PREFIX + _jsTryNavigateBack + JAVASCRIPT_POSTFIX);
    }

    /* Overrides the method pageStarted in TitledWebViewActivity, allowing further events to occur
   Pre:
       view refers to the WebView instance being used
       url refers to the URL that is being loaded
       favicon refers to the icon associated with url
   Post:
       A new timeout_Timer instance is created and the related TimeOut event is scheduled to execute
   */
    @Override
    protected void pageStarted(final WebView view, String url, final Bitmap favicon) {
        // Once a bye or logout URL has been seen, no timeout is armed.
        if (!_shouldFinish) {
            // Canceling time out time prematurely
            if (_timeoutTimer != null) {
                // Each page start replaces the previous timer, so only the latest load is timed;
                // pageFinished cancels it.
                _timeoutTimer.cancel();
            }
            // After waiting the specified time, runs the desired TimerTask
            _timeoutTimer = new Timer();
            _timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Calls the parent's handler, bypassing this class's override that
                            // shows a toast and goes to the bye page.
                            JavaScriptWebViewActivity.super.finishOnServerError();
                        }
                    });
                }
            }, PAGE_TIMEOUT);
        }
    }

    /*Overrides the method overrideUrlLoading in TitledWebViewActivity, allowing further events to occur
    Pre:
        view refers to the WebView instance being used
        url refers to the URL that is being loaded

    Post:
        Returns true if the URL loading is overridden.
        Returns false if the URL loading is not overridden and the newly loaded page should be displayed in the current WebView.
    */
    @Override
    protected boolean overrideUrlLoading(WebView view, String url) {
        boolean result = super.overrideUrlLoading(view, url);
        if (!result) {
            // The navigation after a bye or logout URL closes the activity instead of loading.
            if (_shouldFinish) {
                finish();
            } else {
                // Determines whether the user should be redirected
                _shouldFinish = shouldFinishPage(url);
                // Determines whether the current task is finished
                checkTaskStatus(url);
            }
        }
        return result;
    }

    // Checks whether the given URL is on the specified bye page or if it was the result of the user logging out
    protected boolean shouldFinishPage(String url) {
        Uri uri = Uri.parse(url);
        String lastSegment = uri.getLastPathSegment();
        // A URL with no path segment never ends the activity.
        if (StringUtil.isNullOrEmpty(lastSegment)) {
            return false;
        }

        // returns TRUE if "BYE_PAGE" page occurs in url and FALSE otherwise
        if (lastSegment.equalsIgnoreCase(BYE_PAGE)) {
            return true;
        }

        // returns TRUE if "action=logout" occurs in url and FALSE otherwise
        return StringUtil.usLowerCase(url).contains(ACTION_KEY_IN_URL + "=" + ACTION_LOGOUT_VALUE);
    }


    @Override
    protected void pageFinished(WebView view, String url) {
        if (_timeoutTimer != null) {
            _timeoutTimer.cancel();
        }
        // Redirects user to a Server Error page if no url is found
        if (StringUtils.isNullOrWhiteSpace(url)) {
            super.finishOnServerError();
        }
        // Hides the WebView and closes the activity if the task is done
        else if (_shouldFinish) {
            _webView.setVisibility(View.GONE);
            finish();
        } else {
            if (!_overrideOSButton && !_workflowCompleted) {
                // From the first finished page on, until workflowComplete, back, dismiss and
                // finish-later run page scripts instead of closing directly.
                _overrideOSButton = true;
            }
            _loadOnce = true;
            if (!isValidPage(url)) {
                finishOnServerError();
            } else {
                _buttonClicked = false;
                // Button visibility is re-checked on every valid page.
                resetButton();
                // Sets the domain if it is empty
                if (StringUtil.isNullOrEmpty(_domain)) {
                    Uri uri = Uri.parse(url);
                    _domain = uri.getScheme() + "://" + uri.getHost();
                }
            }
        }
    }


    // Resets the button
    protected void resetButton() {
        // Runs only when _buttonCode is 2; otherwise _buttonVisible keeps its value.
        if (_buttonCode == 2) {
            // Set up the action on the found element
            _webAppInterface.setElementFindListener(new WebAppInterface.IOnElementFindListener() {
                @Override
                public void onElementNotFound() {
                    // The menu is invalidated only when visibility actually changes.
                    if (_buttonVisible) {
                        _buttonVisible = false;
                        resetOptionsMenu();
                    }
                }

                @Override
                public void onElementFound() {
                    if (!_buttonVisible) {
                        _buttonVisible = true;
                        resetOptionsMenu();
                    }
                }
            });

            // run java script on current page
            loadUrlOnUiThread(JAVASCRIPT_PREFIX + "Android.findElement(" + jsRuleForResetButton() + ");" + JAVASCRIPT_POSTFIX);
        }
    }


    /* Overrides method progressChanged() found in TitledWebViewActivity, allowing further actions to be taken
    Pre:
        The URL passed in the parameter must be a valid URL
    */
    @Override
    protected void progressChanged(WebView view, int progress) {
        // Once the page has completed loading, the loading_Timer is cancelled and the loading object's visibility is reset
        if (progress == 100) {
            // Nulled so the next load schedules a fresh loader timer.
            if (_loaderTimer != null) {
                _loaderTimer.cancel();
                _loaderTimer = null;
            }
            if (_loader.getVisibility() == View.VISIBLE) {
                _loader.setVisibility(View.GONE);
                enableWebView(true);
            }
            view.setClickable(true);
        } else {
            // Scheduled once per load. Reaching 100 before it fires cancels it, so the loader
            // never appears.
            if (_loaderTimer == null) {
                view.setClickable(false);
                _loaderTimer = new Timer();
                // After waiting the specified time, runs the desired TimerTask
                _loaderTimer.schedule(new TimerTask() {
                                          @Override
                                          public void run() {
                                              runOnUiThread(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      enableWebView(false);
                                                      _loader.setVisibility(View.VISIBLE);
                                                  }
                                              });
                                          }
                                      }
                        , LOADER_TIMEOUT);
            }
        }
    }


    // makes the webview enable or disable
    @SuppressLint("NewApi")
    protected void enableWebView(boolean isEnable) {
        if (_webView.getVisibility() != View.VISIBLE) {
            _webView.setVisibility(View.VISIBLE);
        }
        // Dimmed to half opacity while the loader is showing.
        _webView.setAlpha(isEnable ? 1 : (float) 0.5);
    }

    // refreshes the options menu
    protected void resetOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    protected boolean isButtonVisible() {
        return _buttonVisible;
    }

    // Notifies the user of a server error if failingUrl has an error
    @Override
    protected void receivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Every reported load error goes through the toast and bye-page close path.
        finishOnServerError();
    }


    // Notifies the user of a server error and then closes the WebView
    @Override
    protected void finishOnServerError() {
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        // Closes through the bye-page flow rather than finishing directly.
        closeWebView();
    }


    /* Checks the status of the current task
    Pre:
        The URL passed in the parameter must be a valid URL
    */
    protected void checkTaskStatus(String url) {
        Uri uri = Uri.parse(url);
        // Ensures that "moworkflow" is a valid query parameter
        if (uri.getQueryParameterNames().contains("moworkflow")) {
            // Values are compared case-insensitively; unknown values are ignored.
            String workflow = uri.getQueryParameter("moworkflow");
            if (workflow.equalsIgnoreCase("complete")) {
                workflowComplete(uri);
            }
            // Closes the WebView once the task is done
            else if (workflow.equalsIgnoreCase("completeandclose")) {
                workflowCompleteAndClose(uri);
            }
            // Puts url in _startUrl
            else if (workflow.equalsIgnoreCase("start")) {
                // A stored start URL makes back send mobile_back to the page.
                _startUrl = uri.toString();
            }
        }
    }

    // Marks WebView as complete
    protected void workflowComplete(Uri uri) {
        // After completion, back, dismiss and finish-later close the activity directly.
        _overrideOSButton = false;
        _workflowCompleted = true;
    }

    // Closes WebView
    protected void workflowCompleteAndClose(Uri uri) {
        closeWebView();
    }

    // Determines if a web page is valid
    protected boolean isValidPage(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getLastPathSegment();
        if (StringUtil.isNullOrEmpty(path)) {
            return false;
        }
        String mode = uri.getQueryParameter(MODE_KEY_IN_URL);
        String action = uri.getQueryParameter(ACTION_KEY_IN_URL);
        // The error page is always invalid.
        if (path.equalsIgnoreCase(ERROR_PAGE)) {
            return false;
        }
        if (path.equalsIgnoreCase(DEFAULT_PAGE)) {
            // The default page is valid only with a mode or action parameter.
            if (mode == null && action == null) {
                return false;
            }
        }
        if (path.equalsIgnoreCase(INSIDE_PAGE)) {
            if (mode != null) {
                String[] arr = mode.split(",");
                if (arr.length > 0) {
                    // Only the first comma-separated mode value is checked, so mode=error,x is
                    // invalid but mode=x,error is not.
                    if (arr[0].equalsIgnoreCase(MODE_ERROR_VALUE)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Loads url on UI thread
    protected void loadUrlOnUiThread(final String urlOrJsCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _webView.loadUrl(urlOrJsCode);
                // Cleared as soon as the load is issued, not when the script completes.
                _jsWorking.set(false);
            }
        });
    }

    // Sets _taskDone
    @Override
    protected void setTaskDone(boolean isDone) {
        setTaskDone(isDone, null);
    }


    // Sets _taskDone and the matching result code, with the intent if given
    protected void setTaskDone(boolean isDone, Intent intent) {
        _taskDone = isDone;
        // True maps to RESULT_OK and false to RESULT_CANCELED.
        int resultCode = _taskDone ? RESULT_OK : RESULT_CANCELED;
        if (intent == null) {
            setResult(resultCode);
        } else {
            setResult(resultCode, intent);
        }
    }


    // Adds allowed host
    protected boolean addAllowedHost(String host) {
        if (StringUtils.isNullOrWhiteSpace(host)) {
            return false;
        }
        if (_allowedHosts == null) {
            _allowedHosts = new ArrayList<>();
        }
        // Duplicates are not checked, so a host may appear more than once.
        _allowedHosts.add(host);
        return true;
    }


    // parses the web service response and resets specified data
    protected void parseLoginTokenResponse(String xmlResponse) {
        GetLoginTokenResponse response = XmlUtil.parseObject(xmlResponse, "GetMyChartLoginTokenResponse", GetLoginTokenResponse.class);
        // Hosts from the response are added before _baseUrl is replaced.
        for (String host : response.getAllowedHosts()) {
            addAllowedHost(host);
        }

        _baseUrl = response.getRedirectURL();
        addAllowedHost(Uri.parse(_baseUrl).getHost()); // in case allowed hosts does not contain the base hostname
        if (response.isSsoPost()) {
            // Post data is replaced only for SSO posts; otherwise the earlier value stays.
            _postData = response.getUriEncodedSsoPostData();
        }
    }

    // Clears the cookies for the given domain
    public static void clearCookiesInDomain(String domain) {
        if (StringUtil.isNullOrEmpty(domain)) {
            return;
        }

        // Cookies named in this white list survive the clearing.
        Set<String> cookieWhiteList = WebPageService.getCookiesInWhiteList();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(domain);
        if (StringUtil.isNullOrEmpty(cookies)) {
            return;
        }

        // Parses through the cookies and sets them to expire in the past
        String[] cookieArray = cookies.split(";");
        for (String cookie : cookieArray) {
            // Entries without an "=" are skipped. Only the trimmed name is used.
            String[] cook = cookie.split("=");
            if (cook.length > 1) {
                String cookieName = StringUtil.trimmedString(cook[0]);
                if (!cookieWhiteList.contains(cookieName)) {
                    // Removes the cookie by writing an empty value with an expiry in the past.
                    cookieManager.setCookie(domain, cookieName + "=; " +
                            "expires=Wed, 30 Dec 2015 23:59:59 GMT;");
                }
            }
        }

        // Saves the updated cookies
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            cookieManager.removeExpiredCookie();
            final CookieSyncManager syncManager = CookieSyncManager.getInstance();
            syncManager.sync();
        }
    }

    // Clears the cookies
    private void clearCookies() {
        clearCookiesInDomain(_domain);
    }

    protected String jsRuleForResetButton() {
        // Subclasses override this to choose which element decides button visibility.
        return _jsExistButtonFinishLater;
    }
}
