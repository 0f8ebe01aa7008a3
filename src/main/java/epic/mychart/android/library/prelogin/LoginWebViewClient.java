package epic.mychart.android.library.prelogin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.IntentUtil;
import epic.mychart.android.library.utilities.WebUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * WebViewClient for one login page in the pager. It handles epicmychart action links, the SAML
 * login flow, mailto/tel/sms links, and http(s) links that go to the external browser.
 */
class LoginWebViewClient extends WebViewClient {
    /**
     * The activity which controlls this LoginWebViewClient.
     */
    private final LoginActivity _activity;

    /**
     * The Viewholder associated with this view client.
     */
    private final LoginViewHandler.ViewHolder _viewHolder;

    /**
     * The WebServer instance for the web page.
     */
    private final WebServer _server;

    /**
     * The position of this view in the pager view.
     */
    private final int _pos;

    /**
     * A list of hosts that are allowed to open in the WebView.
     */
    private final ArrayList<String> _allowedHosts = new ArrayList<>(1);

    private final ArrayList<String> _domainsToClearForSaml = new ArrayList<>(1);

    /**
     * Reference to our home link so we can determine when we're going "home"
     */
    private Uri _homeUri;

    /**
     * Field indicating whether the history should be cleared after the page is completely loaded
     * by the WebView.
     */
    private boolean _clearHistory;

    /**
     * Set by loading a /authentication/saml/login url. While set, other urls are checked for a
     * SAML error page. Only exitSamlWorkflow resets it.
     */
    private boolean _inSamlLoginMode;

    /**
     * Creates a new LoginWebViewClient which is associated with a particular activity.
     */
    LoginWebViewClient(LoginActivity activity, LoginViewHandler.ViewHolder viewHolder, WebServer server, int pos) {
        _viewHolder = viewHolder;
        _activity = activity;
        _server = server;
        _pos = pos;
        // A null or empty host collection leaves the list empty. Http(s) links are then compared
        // against the home host instead.
        Collection<String> hosts = server.getAllowedHosts();
        if (hosts != null && hosts.size() > 0) {
            _allowedHosts.addAll(hosts);
        }
        _inSamlLoginMode = false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        //Get the URI of the host document.
        String lowerUrl = url.toLowerCase(Locale.US);
        Uri uri = Uri.parse(lowerUrl);
        if (uri == null) {
            return false;
        }

        //Do something different for each scheme.
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        String host = uri.getAuthority();
        if (host == null) { //If this was a tel:/sms:/mailto url, launch the built-in app
            if (scheme.equals("mailto") || scheme.equals("tel") || scheme.equals("sms")) {
                Intent intent = IntentUtil.getViewIntent(uri, null);
                GenericUtil.launchIntentOrPlayStore(_activity, intent, "UNKNOWN", false, 0,
                        CustomFeature.WPFeatureType.UNKNOWN);
                return true;
            }
            return false;
        } else if (scheme.equals("epicmychart")) { //If this was epicmychart url, take the appropriate action
            if (host.equals("openlogin")) {
                //Setup intro & outro animations
                Animation outro = AnimationUtils.loadAnimation(_viewHolder._webView.getContext(), R.anim.wp_pseudo_opening_activity);
                outro.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        _viewHolder._webView.setVisibility(View.GONE);
                    }
                });
                _viewHolder._webView.startAnimation(outro);

                Animation intro = AnimationUtils.loadAnimation(_viewHolder._webView.getContext(), R.anim.wp_pseudo_opened_activity);
                intro.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationRepeat(Animation animation) { }
                    @Override public void onAnimationStart(Animation animation) { _viewHolder._scrollView.setVisibility(View.VISIBLE); }
                    @Override public void onAnimationEnd(Animation animation) {
                        _viewHolder._webView.setTag(LoginViewHandler.WebViewAnimationState.DONE);
                    }
                });
                // The intro starts halfway through the outro, so they overlap; e.g. a 400 ms outro
                // starts the intro at 200 ms.
                intro.setStartOffset(outro.getDuration() / 2);


                // Marks the transition state. The intro's end listener sets DONE.
                _viewHolder._webView.setTag(LoginViewHandler.WebViewAnimationState.BECOMING_INVISIBLE);
                _viewHolder._scrollView.setAnimation(intro);
                _activity.didMakeChangeToWebView(view, true);
                return true;
            }
            if (host.equals("biologin")) {
                    _viewHolder.getLoginViewHandler().initiateFingerprintLogin(_viewHolder, _server);
                return true;
            }
            if (host.equals("googleplay")) {  //Launch the app
                String appTitle;
                String packageName;
                List<String> pathSegments = uri.getPathSegments();
                int segmentCount = pathSegments.size();
                if (segmentCount > 0) {
                    packageName = pathSegments.get(segmentCount - 1);
                    if (segmentCount > 1) {
                        appTitle = pathSegments.get(segmentCount - 2);
                    } else {
                        appTitle = "";
                    }
                } else {
                    appTitle = "";
                    packageName = "";
                }
                Intent intent = GenericUtil.makeIntentFromPackageAndClassName(_activity, packageName, "");
                GenericUtil.launchIntentOrPlayStore(_activity, intent, appTitle, false, -1,
                        CustomFeature.WPFeatureType.APP);
                return true;
            }
        } else {
            if (lowerUrl.contains("/authentication/saml/login")) {
                _inSamlLoginMode = true;
                return false;
            } else if (lowerUrl.contains("/authentication/saml/showmobileloginpage")) {
                boolean isHandled = false;
                UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
                // Token and username are not registered parameters, so unregistered ones must be
                // allowed for getValue to find them.
                urlQuerySanitizer.setAllowUnregisteredParamaters(true);
                urlQuerySanitizer.parseUrl(url);
                String oneTimeToken = urlQuerySanitizer.getValue("token");
                String username = urlQuerySanitizer.getValue("username");
                if (!StringUtils.isNullOrWhiteSpace(username) && !StringUtils.isNullOrWhiteSpace(oneTimeToken)) {
                    _activity.handleLoginAttemptWithOneTimeToken(_server, username, oneTimeToken);
                    exitSamlWorkflow(view);
                    isHandled = true;
                }

                for (String domain : _domainsToClearForSaml) {
                    JavaScriptWebViewActivity.clearCookiesInDomain(domain);
                }
                _domainsToClearForSaml.clear();
                return isHandled;
            } else if (_inSamlLoginMode) {
                String samlErrorMsg = getMessageForSamlError(url, lowerUrl);
                if (!StringUtils.isNullOrWhiteSpace(samlErrorMsg)) {
                    _activity.displayOkAlert(samlErrorMsg, "", false);
                    exitSamlWorkflow(view);
                    return true;
                } else {
                    _domainsToClearForSaml.add(uri.getScheme() + "://" + uri.getHost());
                    return false;
                }
            }

            //Launch an activity in the external browser if needed.
            if (scheme.equals("http") || scheme.equals("https")) {

                //Without allowed hosts, compare the url against the home host.
                boolean shouldLaunchBrowserByHost = false;
                // Before any page has started, _homeUri is null and no link is sent to the browser
                // on this path.
                if (_allowedHosts.isEmpty()) {
                    if (_homeUri != null) {
                        String desiredHost = _homeUri.getHost();
                        shouldLaunchBrowserByHost = WebUtil.applicationShouldHandleUrlWithAllowedHost(lowerUrl, desiredHost);
                    }
                }

                //Otherwise compare the url against the allowed hosts.
                boolean shouldLaunchBrowserByAllowedHosts = false;
                if (!_allowedHosts.isEmpty()) {
                    shouldLaunchBrowserByAllowedHosts = WebUtil.applicationShouldHandleUrlWithAllowedHosts(lowerUrl, _allowedHosts);
                }

                if (shouldLaunchBrowserByAllowedHosts || shouldLaunchBrowserByHost) {
                    // The original-case url is kept for the activity to open if the user says yes.
                    _activity.setOutUrl(url);
                    int messageID = R.string.wp_web_gotobrowser;
                    int yesID = R.string.wp_web_yes;
                    int noID = R.string.wp_web_no;
                    String appTitle = _activity.getResources().getString(R.string.app_name);
                    _activity.displayYesNoAlert(messageID, 0, yesID, noID, url, appTitle);
                    return true;
                }
                // The back arrow is enabled unless the target equals home. A null view means home
                // is only compared, never replaced.
                _activity.didMakeChangeToWebView(view, !isGoingHome(lowerUrl, null));
                return false;
            } else {
                // Any other scheme with an authority goes to an external app.
                Intent intent = IntentUtil.getViewIntent(uri, null);
                GenericUtil.launchIntentOrPlayStore(_activity, intent, "UNKNOWN", false, 0,
                        CustomFeature.WPFeatureType.UNKNOWN);
                return true;
            }
        }
        // Reached only by epicmychart urls with an unrecognized host.
        Intent intent = IntentUtil.getViewIntent(uri, null);
        GenericUtil.launchIntentOrPlayStore(_activity, intent, "UNKNOWN", false, 0,
                CustomFeature.WPFeatureType.UNKNOWN);
        return true;
    }

    /**
     * Returns the query key holding the error text, or null for urls that are not SAML error
     * pages.
     */
    private String getKeyForSamlError(String lowerCaseUrl) {
        String key = null;
        if (lowerCaseUrl.contains("/default.asp")) {
            key = "msg";
        } else if (lowerCaseUrl.contains("/authentication/saml/showmobileerrorpage?")) {
            key = "message";
        }
        return key;
    }

    /**
     * A status parameter is matched to a SamlError constant by exact name, which is why the
     * original-case url is parsed. Without status, the raw text under the key is returned and may
     * be null. Non-error urls give "".
     */
    private String getMessageForSamlError(String caseSensitiveUrl, String lowerCaseUrl) {
        String samlErrorMessage = "";
        String key = getKeyForSamlError(lowerCaseUrl);
        if (!StringUtils.isNullOrWhiteSpace(key)) {
            UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
            urlQuerySanitizer.setAllowUnregisteredParamaters(true);
            // The message key is registered with the space-legal sanitizer so the message keeps
            // its spaces.
            urlQuerySanitizer.registerParameter(key, UrlQuerySanitizer.getSpaceLegal());
            urlQuerySanitizer.parseUrl(caseSensitiveUrl);

            String errorCode = urlQuerySanitizer.getValue("status");
            if (!StringUtils.isNullOrWhiteSpace(errorCode)) {
                SamlError error;
                try {
                    // valueOf throws for names that are not constants, so they map to
                    // UNKNOWN_ERROR.
                    error = SamlError.valueOf(errorCode);
                } catch (Exception e) {
                    error = SamlError.UNKNOWN_ERROR;
                }
                samlErrorMessage = error.getErrorMessageWithCode(_activity);
            } else {
                samlErrorMessage = urlQuerySanitizer.getValue(key);
            }
        }
        return samlErrorMessage;
    }

    /**
     * Clears SAML cookies, leaves SAML mode and rewinds to the first history entry.
     */
    private void exitSamlWorkflow(WebView view) {
        for (String domain : _domainsToClearForSaml) {
            JavaScriptWebViewActivity.clearCookiesInDomain(domain);
        }
        _domainsToClearForSaml.clear();
        _inSamlLoginMode = false;

        //Go back to the first entry in the history
        WebBackForwardList webBackForwardList = view.copyBackForwardList();
        // The current index counts steps from the first entry; e.g. index 3 gives
        // goBackOrForward(-3) and lands on entry 0.
        view.goBackOrForward(-webBackForwardList.getCurrentIndex());
        _activity.didMakeChangeToWebView(view, false);
    }

    @Override
    public void doUpdateVisitedHistory (WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        //If we're going home, then clear the history.
        boolean isGoingHome = isGoingHome(url.toLowerCase(Locale.US), view);
        // Reaching home clears history so back cannot go past it.
        if (isGoingHome) {
            view.clearHistory();
        }
        _activity.didMakeChangeToWebView(view, !isGoingHome);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The first page to start becomes home; later pages do not replace it.
        setHome(url, false);
        _viewHolder._urlLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        _viewHolder._urlLoading.setVisibility(View.GONE);
        //Turn off the back arrow button if there is no more history in the tree
        _activity.didMakeChangeToWebView(view, !isGoingHome(url.toLowerCase(Locale.US), view));

        //Clear out history if there is a flag set
        if (_clearHistory) {
            // The flag is one-shot and is reset before clearing.
            _clearHistory = false;
            view.clearHistory();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        Uri uri = Uri.parse(request.getUrl().toString());
        String usesSSO = uri.getQueryParameter("usesSSO");

        // Only an error on the server's own url is acted on.
        if (request.getUrl().toString().equals(_server.getUrl())) {
            // The position check keeps pages not on screen from showing the SSO failure alert.
            // Otherwise the native login view replaces the WebView.
            if (!StringUtils.isNullOrWhiteSpace(usesSSO) && usesSSO.equals("1") && _activity.getCurrentPosition() == _pos) {
                _activity.displayOkAlert(R.string.wp_prelogin_customlogin_fail, 0, false,
                        new Object[]{_server.getName()});
            } else {
                view.setVisibility(View.INVISIBLE);
                _viewHolder._scrollView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Uri uri = Uri.parse(request.getUrl().toString());
        String usesSSO = uri.getQueryParameter("usesSSO");

        // Unlike the HTTP error handler, this acts on a failure of any main-frame request, not only
        // the server url.
        if (!request.isForMainFrame()) {
            return;
        }
        if (!StringUtils.isNullOrWhiteSpace(usesSSO) && usesSSO.equals("1") && _activity.getCurrentPosition() == _pos) {
            _activity.displayOkAlert(R.string.wp_prelogin_customlogin_fail, 0, false,
                    new Object[]{_server.getName()});
        } else {
            view.setVisibility(View.INVISIBLE);
            _viewHolder._scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Determines whether a given url points to the home uri of this client.  If the view cannot
     * go back, the url becomes the new home and is treated as home.
     */
    private boolean isGoingHome(String url, WebView view) {
        Uri uri = Uri.parse(url);
        // A view that cannot go back makes this url the new home. A null view skips this and only
        // compares.
        if (view != null && !view.canGoBack()) {
            setHome(uri, true);
            return true;
        }
        setHome(uri, false);
        // _homeUri is non-null here because the call above sets it when it was unset. Home matches
        // only on an exact match of the lowercased url, query included.
        return _homeUri.equals(uri);
    }

    /**
     * Sets the home uri associated with this webview.
     * @param urlString
     * @param overwrite If there is already a home set, this
     *                  parameter determines if it needs to be
     *                  overwritten.
     */
    private void setHome(String urlString, boolean overwrite) {
        if (overwrite || _homeUri == null) {
            // Lowercased so it matches the lowercased urls compared in isGoingHome.
            Uri uri = Uri.parse(urlString.toLowerCase(Locale.US));
            setHome(uri, true);
        }
    }

    /**
     * Sets the home uri associated with this webview.  If a home was already set, overwrite that
     * set home base on the flag.
     * @param uri The home uri.
     * @param overwrite If there is already a home set, this parameter determines if it needs to be
     *                  overwritten.
     */
    private void setHome(Uri uri, boolean overwrite) {
        if (overwrite || _homeUri == null) {
            _homeUri = uri;
        }
    }

    public void setClearHistory(boolean shouldClear) {
        _clearHistory = shouldClear;
    }
}
