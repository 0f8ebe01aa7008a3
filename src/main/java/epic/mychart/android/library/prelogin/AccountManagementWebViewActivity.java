/*
 * Runs an account workflow hosted on a server (sign up, password recovery or username recovery)
 * inside a WebView. onCreate reads the server and workflow type from the intent. setupBasicLayout
 * then sets the title and colours, configures the web view and its clients, clears cookies and
 * loads the URL built by generateURL. Each navigation goes through shouldContinueLoading, which
 * spots result pages and query parameters that end the workflow with an alert or by closing. Page
 * titles that look like HTTP errors, and main-frame load failures, close the activity with a
 * toast. The _workflowComplete flag decides whether Back asks for confirmation.
 */
package epic.mychart.android.library.prelogin;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.utilities.WebUtil;

import java.util.HashMap;
import java.util.Locale;

/**
 * Activity that allows a web view to access the web workflows to handle account management such as
 * sign up, password recovery, and username recovery.
 */
public class AccountManagementWebViewActivity extends PreLoginMyChartActivity
{
    private WebView _webView = null;
    private View _progressBarContainer;
    private View _overlay;

    /**
     * Set only by a URL carrying moworkflow=complete; once it is true, Back leaves without asking.
     */
    private boolean _workflowComplete;

    private WebServer _server;
    private AcctManagementType _acctMgmtType;

    private static final String EXTRAS_SERVER = "extrasserver";// Key for the server
    private static final String EXTRAS_ACCTMGMTTYPE = "AcctMgmtType";// Key for the workflow

    /** Creates an intent for starting this activity.
     *
     * @param server The server that hosts the workflow.
     * @param acctMgmtType The selected flow.
     * @return The created intent.
     */
    public static Intent makeAccountManagementIntent(Context context, WebServer server, AcctManagementType acctMgmtType)
    {
        Intent intent = new Intent(context, AccountManagementWebViewActivity.class);
        intent.putExtra(EXTRAS_SERVER, server);
        intent.putExtra(EXTRAS_ACCTMGMTTYPE, acctMgmtType);
        return intent;
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState)
    {

        // Only the server is kept across recreation; the workflow type is not in the bundle and is
        // read from the launching intent in onCreate.
        _server = savedInstanceState.getParcelable(EXTRAS_SERVER);
    }

    @Override
    protected void packInstanceState(Bundle outState)
    {
        outState.putParcelable(EXTRAS_SERVER, _server);
    }

    @Override
    protected boolean isDataReady()
    {
        // These hooks report no data and load nothing; the page content comes from the web view
        // set up in setupBasicLayout.
        return false;
    }
    @Override
    protected boolean isDataDisplayed()
    {
        return false;
    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        return null;
    }
    @Override
    protected boolean unpackNonConfigurationInstance(Object savedObject)
    {
        return false;
    }
    @Override
    protected void doLoad()
    {

    }

    @Override
    protected void displayData()
    {

    }

    @Override
    protected boolean shouldShowActionBar()
    {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent != null)
        {
            // Both fields stay null if the extras are absent; setupBasicLayout and generateURL
            // read them.
            _server = intent.getParcelableExtra(EXTRAS_SERVER);
            _acctMgmtType = (AcctManagementType) intent.getSerializableExtra(EXTRAS_ACCTMGMTTYPE);
        }

        setContentView(R.layout.wp_web_view_with_loader);
    }

    @Override
    protected void setupBasicLayout()
    {
        // Unknown leaves the title unchanged; the recovery titles include the server's own label
        // for the password or login ID.
        switch(_acctMgmtType)
        {
            case SignUp:
                setTitle(getString(R.string.wp_prelogin_signup_title));
                break;
            case PasswordRecovery:
                setTitle(getString(R.string.wp_prelogin_recover_password, _server.getLoginPasswordLabel(this)));
                break;
            case UsernameRecovery:
                setTitle(getString(R.string.wp_prelogin_recover_username, _server.getLoginIdLabel(this)));
                break;
        }

        // Set action bar and status bar colors for the server
        ServerColors serverColors = new ServerColors(this, _server);
        // The status bar colour is set only when an action bar exists, together with its
        // background.
        if(_actionBar != null)
        {
            _actionBar.setBackgroundDrawable(new ColorDrawable(serverColors.getActionBarTintColor()));
            UiUtil.setStatusBarColor(this, serverColors.getStatusBarTintColor());
        }

        _webView = (WebView)findViewById(R.id.WebView_WebView);
        _progressBarContainer = findViewById(R.id.Loading_Container);
        _overlay = findViewById(R.id.wp_webview_overlay);
        _webView.setVisibility(View.VISIBLE);
        _webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        // Returning true consumes the long press, so the web view's own long-press handling never
        // runs.
        _webView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                //disable long click in the web view
                return true;
            }
        });

        WebChromeClient webChromeClient = preloginWebChromeClient();
        if(webChromeClient != null)
        {
            _webView.setWebChromeClient(webChromeClient);
        }

        WebViewClient webViewClient = preloginWebViewClient();
        if(webViewClient != null)
        {
            _webView.setWebViewClient(webViewClient);
        }

        // Cookies are cleared before the first load, so the workflow starts without any earlier
        // web session cookies.
        clearCookies();

        // Loads the initial workflow url
        generateURL();
    }



    /**
     * @return The Web client for prelogin
     */
    protected WebChromeClient preloginWebChromeClient() {
        return new WebChromeClient()
        {
            @Override
            public void onCloseWindow(WebView window)
            {
                super.onCloseWindow(window);
                closeActivity();
            }

            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                // The check below matches a three-digit number starting with 4 or 5 that is not
                // part of a longer digit run: "404 Not Found" and "Error 503" match, "Room 4045"
                // does not.
                super.onReceivedTitle(view, title);

                // The title may be an HTTP error code (such as 404, 500, etc.).
                //  If this is the case, close with an error.
                if (title.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)") || title.equalsIgnoreCase("Service Unavailable"))
                {
                    closeWithError();
                }
            }
        };
    }

    /**
     * @return The view client for prelogin
     */
    protected WebViewClient preloginWebViewClient() {
        return new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false lets the web view load the URL while the overlay and spinner
                // show; returning true cancels the load.
                Uri uri = Uri.parse(url);

                if(shouldContinueLoading(uri)) {
                    _overlay.setVisibility(View.VISIBLE);
                    _progressBarContainer.setVisibility(View.VISIBLE);
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                Uri uri = Uri.parse(url);
                // The first loadUrl call does not pass through shouldOverrideUrlLoading, so URLs
                // are also checked here; a URL that ends the workflow leaves the loading views as
                // they are.
                if(shouldContinueLoading(uri)) {
                    super.onPageStarted(view, url, favicon);
                    _overlay.setVisibility(View.VISIBLE);
                    _progressBarContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Runs after every page, including ones that ended the workflow, so the loading
                // views are always hidden at the end.
                super.onPageFinished(view, url);
                _overlay.setVisibility(View.GONE);
                _progressBarContainer.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // This older overload closes on any error it receives.
                closeWithError();
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                // This overload also reports failures of sub-resources such as images; only
                // main-frame failures close the activity.
                if (request.isForMainFrame())
                {
                    // Failures of sub-resources such as images are ignored, and the page stays
                    // open.
                    closeWithError();
                }
            }
        };
    }

    /**
     * Handles error and workflow result urls that may end the workflow.
     *
     * @return true if we should continue with the url load, false otherwise.
     */
    private boolean shouldContinueLoading(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            // A URL with no path cannot be a result page, so it loads normally.
            return true;
        }
        // For example, "/MyChart/default.asp" gives "default.asp"; a path with no slash gives the
        // whole path, because lastIndexOf returns -1 and the substring starts at 0.
        String lastSegment = path.substring(path.lastIndexOf('/') + 1); // This'll return everything after the final slash.
                                                                        // Analogous to /some/path.png -> path.png

        if(lastSegment.equals("default.asp")) {
            // The default.asp page itself is never loaded. A numeric moaction is mapped through
            // LoginResult: moaction=6 gives LoginExpired and its alert, while an unlisted code
            // such as 3, or non-numeric text, closes the activity. With no moaction,
            // action=novalidoptions shows an alert; with neither parameter the load is just
            // blocked and the activity stays open.
            String errorTitle = getString(R.string.wp_general_oops);
            String moAction = uri.getQueryParameter("moaction");
            String action = uri.getQueryParameter("action");
            if (!StringUtils.isNullOrWhiteSpace(moAction)) {
                try {
                    AccountManagementWebViewActivity.LoginResult loginResult = AccountManagementWebViewActivity.LoginResult.getEnum(Integer.parseInt(moAction));
                    switch (loginResult) {
                        case LoginInactive:
                            showDismissAlert(errorTitle, getString(R.string.wp_prelogin_recover_password_error_login_inactive));
                            break;
                        case LoginDeleted:
                            showDismissAlert(errorTitle, getString(R.string.wp_prelogin_recover_password_error_login_deleted));
                            break;
                        case LoginExpired:
                            showDismissAlert(errorTitle, getString(R.string.wp_prelogin_recover_password_error_login_expired));
                            break;
                        case UnauthWebsite:
                            showDismissAlert(errorTitle, getString(R.string.wp_prelogin_recover_password_error_unauth));
                            break;
                        case ProxyOnly:
                            showDismissAlert(errorTitle, getString(R.string.wp_prelogin_recover_password_error_login_proxy_only));
                            break;
                        default:
                            closeActivity();
                            break;
                    }
                } catch (NumberFormatException nfe) {
                    closeActivity();
                }
            } else if (!StringUtils.isNullOrWhiteSpace(action) && action.equalsIgnoreCase("novalidoptions")) {
                showDismissAlert(errorTitle, getString(R.string.wp_prelogin_no_valid_options, _server.getMyChartBrandName()));
            }
            return false;
        } else if(uri.getQueryParameterNames().contains("moworkflow")) {
            String workflowSpecifier = uri.getQueryParameter("moworkflow");
            switch(workflowSpecifier) {
                case "completeandclose":
                    closeActivity();
                    return false;
                case "signupcomplete":
                    showDismissAlert(getString(R.string.wp_prelogin_signup_complete_title),
                            getString(R.string.wp_prelogin_signup_complete_message, _server.getLoginIdLabel(this), _server.getLoginPasswordLabel(this)));
                    return false;
                case "passwordresetcomplete":
                    showDismissAlert(getString(R.string.wp_prelogin_password_recover_complete_title),
                            getString(R.string.wp_prelogin_password_recover_complete_message, _server.getLoginPasswordLabel(this)));
                    return false;
                case "complete":
                    _workflowComplete = true;
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    /** Shows the alert with the given title and message; dismissing it closes the activity.
     *
     * @param title The title of the alert.
     * @param message The content of the alert.
     */
    private void showDismissAlert(String title, String message)
    {
        // The alert cannot be dismissed by touching outside it, and every dismissal, whether from
        // OK or Back, finishes the activity through the dismiss listener.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.wp_generic_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismissDialog();
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                closeActivity();
            }
        });
        alertDialog.show();
        // The page and loading views are hidden while the alert is up, just as closeActivity does.
        _webView.setVisibility(View.INVISIBLE);
        _overlay.setVisibility(View.GONE);
        _progressBarContainer.setVisibility(View.GONE);
    }

    /**
     * Generates the workflow url and loads it in the web view
     */
    private void generateURL() {
        String workflowUrlStr = "";
        switch(_acctMgmtType) {
            case SignUp:
                workflowUrlStr = _server.getSignUpUrl();
                break;
            case PasswordRecovery:
                workflowUrlStr = _server.getPasswordRecoveryURL();
                break;
            case UsernameRecovery:
                workflowUrlStr = _server.getUsernameRecoveryUrl();
                break;
        }
        // An Unknown type leaves the URL empty, which closes with the error toast just like a
        // server with no URL for the flow.
        if(StringUtils.isNullOrWhiteSpace(workflowUrlStr)){
            closeWithError();
            return;
        }

        // Fix the URL
        workflowUrlStr = WebUtil.prefixUrl(workflowUrlStr);

        // Get the language
        String language = Locale.getDefault().getLanguage();

        // Get the formatter locale
        HashMap<String, String> options = _server.getArrayOfOptions();
        String formatterLocale = "";
        // Takes the text after the first hyphen: "en-US" gives "US", and a value with no hyphen is
        // used whole, since indexOf returns -1. With device language "es", the query becomes
        // lang=es-US, or "es-" when the option is missing.
        if(options.containsKey("FORMATTERLOCALE"))
        {
            // Get the second part of the formatter locale string
            String fl = options.get("FORMATTERLOCALE");
            formatterLocale = fl.substring(fl.indexOf('-') + 1);
        }
        // Build the workflow URL
        Uri workflowUrl = Uri.parse(workflowUrlStr)
                             .buildUpon()
                             .appendQueryParameter("lang", language + "-" + formatterLocale)
                             .build();

        _webView.loadUrl(workflowUrl.toString());
    }

    public void clearCookies()
    {
        // API 22 and later remove cookies asynchronously and flush them; older versions wrap the
        // deprecated removal calls in CookieSyncManager start, stop and sync.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    @Override
    public void onBackPressed()
    {
        // If the workflow is not completed, we ask the user if he wants to exit the workflow
        if (!_workflowComplete)
        {
            //Build out a simple alert. Allow users to cancel, or have the option of going back.
            AlertDialog backAlert = new AlertDialog.Builder(this).create();
            backAlert.setTitle(getString(R.string.wp_prelogin_leave_workflow_title));
            // An Unknown type leaves the alert without a message. Stay only dismisses the alert;
            // Leave finishes the activity rather than stepping back through the web history.
            switch(_acctMgmtType)
            {
                case SignUp:
                    backAlert.setMessage(getString(R.string.wp_prelogin_leave_signup));
                    break;
                case PasswordRecovery:
                    backAlert.setMessage(getString(R.string.wp_prelogin_leave_password_recovery,
                                                   _server.getLoginPasswordLabel(this)));
                    break;
                case UsernameRecovery:
                    backAlert.setMessage(getString(R.string.wp_prelogin_leave_username_recovery,
                                                   _server.getLoginIdLabel(this)));
                    break;
            }
            backAlert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.wp_prelogin_workflow_stay_button), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            backAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.wp_prelogin_workflow_leave_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    closeActivity();
                }
            });

            backAlert.show();
        }
        else
        {
            // After completion, Back follows the base activity's behaviour.
            super.onBackPressed();
        }
    }

    /** Hides the web view and loading views and finishes the activity.
     */
    private void closeActivity()
    {
        // Hides the page and loading views before finishing, so nothing shows while the activity
        // closes.
        _webView.setVisibility(View.INVISIBLE);
        _overlay.setVisibility(View.GONE);
        _progressBarContainer.setVisibility(View.GONE);
        finish();
    }

    private void closeWithError()
    {
        // Unlike closeActivity, this shows a toast and finishes without touching the views.
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        finish();
    }

    /** Login result codes the web workflow may report through the "moaction" parameter. */
    enum LoginResult
    {
        /**
         * Codes reported through moaction. getEnum searches linearly and falls back to Unknown:
         * getEnum(15) gives ProxyOnly, getEnum(3) gives Unknown.
         */
        Unknown(0),

        LoginInactive(4),

        LoginDeleted(5),

        LoginExpired(6),

        UnauthWebsite(7),

        ProxyOnly(15);

        private final int _value;
        LoginResult(int value) { _value = value; }

        public int getValue() { return _value; }

        public static LoginResult getEnum(int value) {
            for(LoginResult loginResult : LoginResult.values()) {
                if(loginResult.getValue() == value) {
                    return loginResult;
                }
            }
            return Unknown;
        }
    }

    /** Workflow types that this web view may handle.
     */
    public enum AcctManagementType
    {
        /**
         * Travels in the intent as a Serializable extra; getEnum maps an int the same way,
         * returning Unknown for values outside 0 to 3.
         */
        Unknown(0),
        SignUp(1),
        PasswordRecovery(2),
        UsernameRecovery(3);

        private final int _value;

        AcctManagementType(int value) { _value = value; }

        public int getValue() { return _value; }

        public static AcctManagementType getEnum(int value) {
            for(AcctManagementType accountMgmtValue : AcctManagementType.values()) {
                if(accountMgmtValue.getValue() == value) {
                    return accountMgmtValue;
                }
            }
            return Unknown;
        }
    }
}
