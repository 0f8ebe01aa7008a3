/*
 * Shows a web page in a titled activity, set up from a launching intent that carries a URL, an
 * optional title, a menu button code, an allowed-host list and a POST body. onIntentReceive reads
 * these values into fields, and setupBasicLayout uses them to configure the WebView and load the
 * page. Each link the page follows goes through overrideUrlLoading: non-web schemes go to other
 * apps, external hosts and .pdf or .txt files prompt a browser alert, and everything else loads in
 * the view. When the page asks for a file, its callback is stored, the accepted types are mapped
 * to image, video and document options, a permission listener launches a camera or picker, and
 * onPostLoginActivityResult or cancelUpload answers the callback. Protected hooks with empty or
 * fixed bodies let subclasses change JavaScript, zoom, error, progress and menu behavior.
 */
package epic.mychart.android.library.customactivities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.fragments.AttachmentDialogFragment;
import epic.mychart.android.library.geofence.LocationService;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.IntentUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.WebUtil;
import epic.mychart.android.library.webapp.WebPageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides a front end for the web page activity.
 *
 */
public class TitledWebViewActivity extends TitledMyChartActivity
        implements AttachmentDialogFragment.FileUploadCallback, LocationListener {
    /**
     * Bundle keys used by packInstanceState and unpackInstanceState to keep the matching fields
     * across re-creation of the activity.
     */
    private static final String BASE_URL = "epic.mychart.android.library.customactivities.TitledWebViewActivity#baseurl";
    private static final String ALLOWED_HOSTS = "epic.mychart.android.library.customactivities.TitledWebViewActivity#allowedhosts";
    private static final String OUT_URL = "epic.mychart.android.library.customactivities.TitledWebViewActivity#outurl";
    private static final String DID_LOAD_ONCE = "epic.mychart.android.library.customactivities.TitledWebViewActivity#didloadonce";
    private static final String POST_DATA = "epic.mychart.android.library.customactivities.TitledWebViewActivity#postdata";

    /**
     * Prefixes joined to a bare lower-case extension in showAttachmentDialog, so an accepted "png"
     * becomes "image/png" and "mp4" becomes "video/mp4".
     */
    private static final String BASE_IMAGE_MIMETYPE = "image/";
    private static final String BASE_VIDEO_MIMETYPE = "video/";

    /**
     * Intent extra keys read by onIntentReceive; makeIntent fills only the URL, button and
     * allowed-hosts extras, so title and POST data must be added by the caller.
     */
    public static final String EXTRAS_TITLE = "epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#title";
    public static final String EXTRAS_BUTTON = "epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#button";
    public static final String EXTRAS_URL = "titled web url";
    public static final String EXTRAS_ALLOWEDHOSTS = "titled web allowed hosts";
    public static final String EXTRAS_POSTDATA = "titled web post data";

    // Values to determine what button to include in the menu.
    public static final int BUTTON_NONE = 0;
    /**
     * Stored in _buttonCode; onCreateOptionsMenu inflates one menu for each of these three values,
     * and nothing for BUTTON_NONE, any other value, or a missing extra, which reads as
     * BUTTON_NONE.
     */
    public static final int BUTTON_CLOSE = 1;
    public static final int BUTTON_FINISH_LATER = 2;
    public static final int BUTTON_HELP = 3;

    /**
     * Prefixed URL loaded by setupBasicLayout; an empty or null value makes setupBasicLayout
     * finish the activity.
     */
    protected String _baseUrl;
    /**
     * URL waiting on the open-in-browser alert; yesClicked opens it and every alert answer resets
     * it to an empty string.
     */
    protected String _outUrl;
    protected int _buttonCode;
    protected WebView _webView = null;
    /**
     * Becomes true once a page finishes or a link is let through to the view; while it is false,
     * any answer to the browser alert finishes the activity because the view has shown nothing
     * yet.
     */
    protected boolean _loadOnce = false;
    /**
     * Copy of the allowed hosts from the intent; stays null when the extra is absent or empty and
     * is passed as is to the WebUtil host checks.
     */
    protected ArrayList<String> _allowedHosts = null;
    protected String _postData = null;
    protected Intent _intent= null;
    protected String _viewTitle = null;
    /**
     * Origin and callback of the page's pending geolocation request, stored only after the
     * permission is granted and answered by onLocationRequestSucceed or onLocationRequestFailed.
     */
    protected String _origin = null;
    protected GeolocationPermissions.Callback _locationCallback = null;
    /**
     * Set only after a successful location request; onDestroy uses it to remove this activity's
     * location updates.
     */
    protected LocationManager _locationManager = null;
    /**
     * Read and written only through isTaskDone and setTaskDone.
     */
    protected boolean _taskDone = false;

    /**
     * Assigned at the end of setupBasicLayout, after the page load has been started.
     */
    private View _loadingIndicator;

    /**
     * This static function creates a standard intent for this web view activity.
     *
     * @param context The context (current state) of the application.
     * @param url The URL to open.
     * @param hosts An optional array list of allowed hosts.
     * @return The intent to be used to launch the web view activity.
     */
    public static Intent makeIntent(Context context, String url, ArrayList<String> hosts) {
        // Returns null instead of an intent when either argument is missing, so callers must check
        // the result before starting it.
        if (context == null || StringUtil.isNullOrEmpty(url)) {
            return null;
        }

        Intent intent = new Intent(context, TitledWebViewActivity.class);
        intent.putExtra(EXTRAS_URL, url);
        // Intents built here always ask for the Close menu button.
        intent.putExtra(EXTRAS_BUTTON, BUTTON_CLOSE);

        // Hosts are left out when null, and onIntentReceive then leaves _allowedHosts null.
        if (hosts != null) {
            intent.putExtra(EXTRAS_ALLOWEDHOSTS, hosts);
        }

        return intent;
    }

    /**
     * Denies the page's stored geolocation request; does nothing when no request has been stored
     * by requestGeolocationPermission.
     */
    @Override
    public void onLocationRequestFailed(){
        if(_locationCallback != null && _origin != null){
            _locationCallback.invoke(_origin, false, false);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onLocationRequestSucceed() {
        // The location permission is requested before the location service is started.
        try {
            if(_locationCallback != null && _origin != null){
                // Allows the page to use location without retaining the choice (third argument
                // false), then looks for a cached fix from a low-power provider and asks for one
                // update with this activity as listener only when no fix is cached.
                _locationCallback.invoke(_origin, true, false);
                // Any exception from the location calls, such as one from a null provider when no
                // enabled provider matches, is swallowed; the page has then already been told it
                // may use location.
                _locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
                String provider = getProvider(_locationManager);
                Location location = _locationManager.getLastKnownLocation(provider);
                if(location == null){
                    // Do this only if the last known location is not known
                    _locationManager.requestSingleUpdate(provider, this, null);
                }
            }
        }
        catch (Exception ignored){

        }
    }

    // Picks a low-power, coarse-accuracy provider.
    private String getProvider(LocationManager manager){
        // Asks for a coarse, low-power, free provider with no speed, altitude or bearing; because
        // enabledOnly is true, getBestProvider returns null when no enabled provider meets the
        // criteria.
        Criteria dynamicQuery = new Criteria();
        dynamicQuery.setPowerRequirement(Criteria.POWER_LOW);
        dynamicQuery.setCostAllowed(false);
        dynamicQuery.setAccuracy(Criteria.ACCURACY_COARSE);
        dynamicQuery.setSpeedRequired(false);
        dynamicQuery.setAltitudeRequired(false);
        dynamicQuery.setBearingRequired(false);

        return manager.getBestProvider(dynamicQuery, true);
    }

    /**
     * The update's location is not read here; these four callbacks only satisfy LocationListener.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    // Asks for the location permission before the web page is given the location.
    public void requestGeolocationPermission(MyChartActivity myChartActivity, String origin, final GeolocationPermissions.Callback callback){
        // Requests fine location with zero title and message ids; the grant, retry and denial
        // branches each answer or hand off the page's request, while dismissal leaves the callback
        // unanswered.
        PermissionUtil.checkAndRequestForPermissions(myChartActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, 0, 0, new PermissionUtil.IRequestPermissionListener() {
                    @Override
                    public void onAllPermissionsGranted() {
                        // Stores the values for usage in the callback
                        _locationCallback = callback;
                        _origin = origin;

                        // Checks if the Google Play services are available
                        if (DeviceService.checkPlayServices(TitledWebViewActivity.this, true)){
                            LocationService geolocation = LocationService.getInstance(TitledWebViewActivity.this);
                            geolocation.start(TitledWebViewActivity.this);
                        } else {
                            // Deny the request so the web page is not left waiting.
                            callback.invoke(origin, false, false);
                        }
                    }

                    @Override
                    public void onAllPermissionsNotGrantedRetry() {
                        // Deny the request to the web page.
                        callback.invoke(origin, false, false);
                    }

                    @Override
                    public void onAllPermissionsNotGranted() {
                        // Deny the request so the web page is not left waiting.
                        callback.invoke(origin, false, false);
                    }

                    // The page's callback is not invoked on dismissal.
                    @Override
                    public void onPermissionsDismissed() {
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent is kept in a field so onIntentReceive, which subclasses can override, reads
        // it from there.
        _intent = getIntent();
        onIntentReceive();
    }

    protected void onIntentReceive(){
        if (_intent != null) {
            String url = _intent.getStringExtra(EXTRAS_URL);
            // The URL is normalized by WebUtil.prefixUrl before being stored as _baseUrl.
            _baseUrl = WebUtil.prefixUrl(url);
            _viewTitle = _intent.getStringExtra(EXTRAS_TITLE);
            // A missing button extra gives BUTTON_NONE, so no menu button is added.
            _buttonCode = _intent.getIntExtra(EXTRAS_BUTTON, BUTTON_NONE);
            ArrayList<String> hosts = _intent.getStringArrayListExtra(EXTRAS_ALLOWEDHOSTS);
            // The hosts are copied one by one into a new list; an empty list is treated the same
            // as no list and leaves _allowedHosts null.
            if (hosts != null && !hosts.isEmpty()){
                _allowedHosts = new ArrayList<String>(hosts.size());
                for (String host : hosts) {
                    _allowedHosts.add(host);
                }
            }
            _postData = _intent.getStringExtra(EXTRAS_POSTDATA);
        }
    }

    // Returns an empty string when only a disabled provider matches and isHighPower is set.
    private String getProvider(LocationManager manager, boolean isHighPower) {
        Criteria dynamicQuery = new Criteria();
        dynamicQuery.setPowerRequirement(Criteria.POWER_LOW);
        dynamicQuery.setCostAllowed(false);
        dynamicQuery.setAccuracy(Criteria.ACCURACY_COARSE);
        dynamicQuery.setSpeedRequired(false);
        dynamicQuery.setAltitudeRequired(false);
        dynamicQuery.setBearingRequired(false);
        String bestProvider = manager.getBestProvider(dynamicQuery, true);

        if (StringUtils.isNullOrWhiteSpace(bestProvider)
                && !StringUtils.isNullOrWhiteSpace(manager.getBestProvider(dynamicQuery, false)) && isHighPower) {
            return "";
        }
        return bestProvider;
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_web_view;
    }

    @Override
    protected void packInstanceState(Bundle bundle) {
        // _postData is written only when non-null; unpackInstanceState reads null back when the
        // key is absent, so both cases restore the same value.
        bundle.putString(BASE_URL, _baseUrl);
        bundle.putString(OUT_URL, _outUrl);
        bundle.putBoolean(DID_LOAD_ONCE, _loadOnce);

        if (_postData != null) {
            bundle.putString(POST_DATA, _postData);
        }

        // ArrayList is Serializable, so the host list is stored whole, including when it is null.
        bundle.putSerializable(ALLOWED_HOSTS, _allowedHosts);
    }

    @Override
    protected void unpackInstanceState(Bundle bundle) {
        _baseUrl = bundle.getString(BASE_URL);
        _outUrl = bundle.getString(OUT_URL);
        _loadOnce = bundle.getBoolean(DID_LOAD_ONCE);
        _postData = bundle.getString(POST_DATA);
        // Unchecked cast; the value is the ArrayList or null written by packInstanceState.
        _allowedHosts = (ArrayList<String>)bundle.getSerializable(ALLOWED_HOSTS);
    }

    @Override
    protected Object packNonConfigurationInstance() {
        // Keeps no object across configuration changes, and unpackNonConfigurationInstance reports
        // that nothing was restored.
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object object) {
        return false;
    }

    @Override
    protected void setupBasicLayout() {
        // Finishes and returns at once so no code below runs without a URL.
        if (StringUtil.isNullOrEmpty(_baseUrl)) {
            finish();
            return;
        }

        // When the start URL itself should open outside, the WebView is never configured;
        // _loadOnce is still false, so any answer to the alert finishes the activity.
        if (WebUtil.applicationShouldHandleUrlWithAllowedHosts(_baseUrl, _allowedHosts)) {
            _outUrl = _baseUrl;
            displayYesNoAlert(R.string.wp_web_gotobrowser, 0, R.string.wp_web_yes, R.string.wp_web_no, _baseUrl, getString(R.string.app_name));
            return;
        }

        if (!StringUtil.isNullOrEmpty(_viewTitle)) {
            this.setTitle(_viewTitle);
        }

        _webView = (WebView)findViewById(R.id.WebView_WebView);
        WebSettings wvSettings = _webView.getSettings();
        // JavaScript and zoom come from overridable hooks; both return true in this class.
        wvSettings.setJavaScriptEnabled(enableJavaScript());
        wvSettings.setBuiltInZoomControls(useZoomControls());
        // Compatibility mode lets an https page load some http content, such as images, instead of
        // blocking all of it.
        wvSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Disable caching of web page resources (scripts, css, images, etc).
        wvSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // A null client from an override leaves the WebView defaults, and the delegating hooks
        // below are then never called.
        WebChromeClient chromeClient = webChromeClient();
        if (chromeClient != null) {
            _webView.setWebChromeClient(chromeClient);
        }

        WebViewClient viewClient = webViewClient();
        if (viewClient != null) {
            _webView.setWebViewClient(viewClient);
        }

        // Without a POST body the page is loaded with the header fields from WebPageService; with
        // a body, the bytes are posted using the platform's default charset and without those
        // headers.
        if (StringUtil.isNullOrEmpty(_postData)) {
            // send request to the WebView using the WebPageService class to include authentication header
            _webView.loadUrl(_baseUrl, WebPageService.getAllHttpHeaderFields());
        }
        else {
            _webView.postUrl(_baseUrl, _postData.getBytes());
        }

        _loadingIndicator = findViewById(R.id.Loading_Container);
    }

    /**
     * Hook read once in setupBasicLayout; returning false turns JavaScript off for the page.
     */
    protected boolean enableJavaScript() {
        return true;
    }

    /**
     * The page itself is the data, so there is nothing to load, the data always counts as ready
     * and displayed, and displayData does nothing.
     */
    @Override
    protected void doLoad() {

    }

    @Override
    protected boolean isDataReady() {
        return true;
    }

    @Override
    protected boolean isDataDisplayed() {
        return true;
    }

    @Override
    protected void displayData() {

    }

    /**
     * Hook that controls whether onCreateOptionsMenu adds any button at all.
     */
    protected boolean isButtonVisible() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each findItem check stops a repeated call from inflating the same item a second time.
        if (isButtonVisible()) {
            switch(_buttonCode) {
                case BUTTON_CLOSE:
                    if (menu.findItem(R.id.wp_webview_close) == null) {
                        getMenuInflater().inflate(R.menu.wp_web_view_close, menu);
                    }
                    break;
                case BUTTON_FINISH_LATER:
                    if (menu.findItem(R.id.wp_webview_finishlater) == null) {
                        getMenuInflater().inflate(R.menu.wp_web_view_finish_later, menu);
                    }
                    break;
                case BUTTON_HELP:
                    if (menu.findItem(R.id.wp_webview_help) == null) {
                        getMenuInflater().inflate(R.menu.wp_web_view_help, menu);
                    }
                    break;
                default:
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs the action for the matching button, then still passes every item to the superclass.
        int itemId = item.getItemId();
        if (itemId == R.id.wp_webview_close) {
            closeWindowNotSave();
        } else if (itemId == R.id.wp_webview_finishlater) {
            closeWindowAndSave();
        } else if (itemId == R.id.wp_webview_help) {
            onHelpClicked();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty hook run when the Help button is chosen.
     */
    protected void onHelpClicked() {

    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        // Only process if this is from an attachment request (request codes 1 to 5).
        if (requestCode == 1 ||
                requestCode == 2 ||
                requestCode == 3 ||
                requestCode == 4 ||
                requestCode == 5) {
            if (resultCode != Activity.RESULT_OK) {
                cancelUpload();
            } else {
                // Without a pending page callback there is nowhere to send the result, so only a
                // toast is shown.
                if (_filePathCallback == null) {
                    Toast.makeText(this, R.string.wp_attachment_generic_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                Uri uri = null;
                // For code 1 the camera wrote to _uriAttachment, so that file is copied to a
                // temporary external file and its content URI is used; if the copy fails the page
                // receives an empty array.
                if (requestCode == 1) {
                    // If this is from the camera, copy the file to external storage and use it.
                    uri = _uriAttachment;
                    ExternalFile file = ExternalFile.copyFromUri(this, ExternalFile.FileType.TEMPORARY, uri);
                    if (file != null && file.isCreated()) {
                        uri = file.contentUri(this);
                    } else {
                        uri = null;
                    }
                } else if (data != null) {
                    // Codes 2 to 5 take the URI from the returned intent; a null intent or null
                    // data also ends in an empty array.
                    uri = data.getData();
                }

                if (uri != null) {
                    _filePathCallback.onReceiveValue(new Uri[]{uri});
                } else {
                    _filePathCallback.onReceiveValue(new Uri[0]);
                }
                // Cleared after answering so the page's single pending request is answered once
                // and a later cancelUpload does nothing.
                _filePathCallback = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Temporary attachment files are deleted only when the activity is really finishing, not
        // when it is destroyed to be re-created.
        if (isFinishing()) {
            DeviceUtil.deleteExternalFiles(this);
        }

        // Removes the single-update listener registered in onLocationRequestSucceed.
        if (_locationManager != null) {
            _locationManager.removeUpdates(this);
        }

        super.onDestroy();

        // The WebView is stopped and destroyed after super.onDestroy; the null check covers the
        // paths where setupBasicLayout returned before assigning it.
        if (_webView != null) {
            _webView.stopLoading();
            _webView.destroy();
        }
    }

    /**
     * Shows a short server error toast, then closes the activity; called when the page title looks
     * like an error page.
     */
    protected void finishOnServerError() {
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Both close actions only finish here; subclasses override them to tell Close apart from
     * Finish Later.
     */
    protected void closeWindowNotSave() {
        finish();
    }

    protected void closeWindowAndSave() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page's own history and leaves the activity only when there
        // is no earlier page.
        if (_webView != null && _webView.canGoBack()) {
            _webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void yesClicked() {
        // Opens the pending URL in a browser; the activity stays open only when the view has
        // already shown a page.
        WebUtil.launchBrowser(this, _outUrl);
        _outUrl = "";
        if (!_loadOnce) {
            finish(); // navigate back
        }
    }

    @Override
    public void noClicked() {
        // Declining or dismissing the alert also clears the URL and finishes when the view has
        // shown nothing.
        _outUrl = "";
        if (!_loadOnce) {
            finish(); // navigate back
        }
    }

    @Override
    protected void nothingClicked() {
        _outUrl = "";
        if (!_loadOnce) {
            finish(); // navigate back
        }
    }

    /**
     * Hook building the chrome client; most callbacks forward to methods of this activity so
     * subclasses can override them.
     */
    protected WebChromeClient webChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // A window.close() from the page finishes the activity.
                finish();
            }

            @Override
            public void onReceivedTitle(WebView window, String title) {
                super.onReceivedTitle(window, title);
                // Check to see if this was a "Server Error" or "Service Unavailable" page.  If so,
                // display Toast additional info and navigate back.
                if (title.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)") ||
                        title.equalsIgnoreCase("Service Unavailable")) {
                    finishOnServerError();
                } else if (StringUtil.isNullOrEmpty(_viewTitle)) { // Update the title with the webpage title.
                    TitledWebViewActivity.this.setTitle(title);
                }
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
                // Shows the page icon as the action bar logo when the superclass has an action
                // bar.
                if (_actionBar != null) {
                    _actionBar.setLogo(new BitmapDrawable(getResources(), icon));
                }
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Forwards load progress to the progressChanged hook.
                TitledWebViewActivity.this.progressChanged(view, progress);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
                // Routes the page's location prompt through the permission flow in
                // requestGeolocationPermission.
                TitledWebViewActivity.this.requestGeolocationPermission(TitledWebViewActivity.this, origin, callback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Keeps the page's callback and returns true, which tells the WebView that this
                // activity will answer it later through onPostLoginActivityResult or cancelUpload.
                _filePathCallback = filePathCallback;

                String[] mimetypes = fileChooserParams.getAcceptTypes();
                showAttachmentDialog(mimetypes);

                return true;
            }
        };
    }

    protected void progressChanged(WebView view, int progress) {

    }

    /**
     * Hook building the view client; each callback forwards to an overridable method of this
     * activity.
     */
    protected WebViewClient webViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView window, String url) {
                return TitledWebViewActivity.this.overrideUrlLoading(window, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                pageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                pageFinished(view, url);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                // An Enter key that the page did not handle hides the soft keyboard and moves
                // focus down in the WebView.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }

                    _webView.requestFocus(View.FOCUS_DOWN);
                }

                super.onUnhandledKeyEvent(view, event);
            }

            @Override
            public void onReceivedError(WebView window, int error, String description, String url) {
                TitledWebViewActivity.this.receivedError(window, error, description, url);
            }

            @Override
            public void onReceivedSslError(WebView window, SslErrorHandler handler, SslError error) {
                TitledWebViewActivity.this.receivedSslError(window, handler, error);
            }
        };
    }

    /**
     * Empty hook for page load errors; subclasses override it to react to failed loads.
     */
    protected void receivedError(WebView window, int error, String description, String url) {

    }

    protected void receivedSslError(WebView window, SslErrorHandler handler, SslError error) {

    }

    protected boolean overrideUrlLoading(WebView window, String url) {
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String scheme = uri.getScheme();

            // URLs that are not http or https are handed to another app
            if (scheme == null || !scheme.equals("http") && !scheme.equals("https")) {
                GenericUtil.launchIntentOrPlayStore(this, IntentUtil.getViewIntent(uri,null), "UNKNOWN",
                        false, 0, CustomFeature.WPFeatureType.UNKNOWN);
                return true;
            }
            // Offer to open the page in the browser instead
            if (shouldLaunchExternalPage(url)) {
                _outUrl = url;
                displayYesNoAlert(R.string.wp_web_gotobrowser, 0, R.string.wp_web_yes, R.string.wp_web_no, url, getString(R.string.app_name));
                return true;
            }
            else if (shouldInterceptUrlLoading(uri)) {
                return true;
            }
        }

        // Reaching this point means the view will load the URL itself, so the browser alert will
        // no longer close the activity.
        _loadOnce = true;
        return false;
    }

    protected boolean shouldLaunchExternalPage(String url) {
        // The extension check is on the whole URL in lower case, so "a.PDF" matches but
        // "a.pdf?x=1" does not end with .pdf and stays in the view.
        return WebUtil.applicationShouldHandleUrlWithAllowedHosts(url, _allowedHosts) || url.toLowerCase().endsWith(".pdf") || url.toLowerCase().endsWith(".txt");
    }

    /**
     * Hook: returning true stops the view from loading the URL without any other action.
     */
    protected boolean shouldInterceptUrlLoading(Uri uri) {
        return false;
    }

    protected void pageStarted(WebView view, String url, Bitmap favicon) {

    }

    /**
     * Any finished page marks the view as having shown content; subclasses that override this must
     * keep setting _loadOnce or call super.
     */
    protected void pageFinished(WebView view, String url) {
        _loadOnce = true;
    }

    protected boolean isTaskDone() {
        return _taskDone;
    }

    protected void setTaskDone(boolean taskDone) {
        _taskDone = taskDone;
    }

    /**
     * Uses this as a hook to set the focus on the web view when the user presses the screen.
     *
     * @param ev The current motion event.
     * @return True if the event was handled, and false otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Activity.onTouchEvent runs only for touches no view consumed; only down and up events
        // are handled here, and the rest go to the superclass.
        if (ev.getAction() != MotionEvent.ACTION_DOWN && ev.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(ev);
        }

        // Focus is requested in a posted runnable; the event is reported as handled whether or not
        // a WebView exists.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_webView != null) {
                    _webView.requestFocus();
                }
            }
        });

        return true;
    }

    /**
     * The page's pending file chooser callback; null when no request is waiting.
     */
    private ValueCallback<Uri[]> _filePathCallback;

    /**
     * Accept types are compared to these extensions after dots are removed and the text is
     * lower-cased; a value found in no set, such as "image/png", is ignored.
     */
    private Set<String> _imageExtensionSet = new HashSet<String>(Arrays.asList("jpg", "jpeg", "png", "bmp", "tif", "tiff"));
    private Set<String> _videoExtensionSet = new HashSet<String>(Arrays.asList("mov", "mp4", "3gp", "3gpp"));
    private Set<String> _docExtensionSet = new HashSet<String>(Arrays.asList("doc", "docx", "pdf"));

    /**
     * Content URI the camera writes to, read back by onPostLoginActivityResult for request code 1.
     */
    private Uri _uriAttachment;
    /**
     * Picker MIME types set by showAttachmentDialog and read by the photo and video picker
     * listeners.
     */
    private String[] _imageMIMETypes;
    private String[] _videoMIMETypes;

    /**
     * Example: accept types {".jpg, .PNG", "application/pdf"} become "jpg, PNG" and
     * "applicationpdf", giving image/jpg and image/png and allowing only images, since
     * "applicationpdf" matches no set.
     */
    private void showAttachmentDialog(String[] mimetypes) {
        // A null or empty accept array returns with no dialog and no cancel.
        if (mimetypes == null || mimetypes.length == 0) {
            return;
        }

        boolean isImageAllowed = false;
        boolean isVideoAllowed = false;
        boolean isDocAllowed = false;

        List<String> allowedImageMimeTypes = new ArrayList<String>();
        List<String> allowedVideoMimeTypes = new ArrayList<String>();

        for (String mimetypesStr : mimetypes) {

            // Accept types may be given as comma-separated extensions (e.g., .jpg, .jpeg, .png), so
            // the dots are removed and the list is split on commas.
            mimetypesStr = mimetypesStr.replaceAll("\\.", "");

            String [] mimetypeList = mimetypesStr.split(",");

            for (String mimetype : mimetypeList) {
                mimetype = StringUtil.usLowerCase(mimetype).trim();

                // Verify if mime type is a picture.
                if (_imageExtensionSet.contains(mimetype)) {
                    allowedImageMimeTypes.add(BASE_IMAGE_MIMETYPE + mimetype);
                    isImageAllowed = true;
                }
                // Verify if mime type is a video.
                else if (_videoExtensionSet.contains(mimetype)) {
                    allowedVideoMimeTypes.add(BASE_VIDEO_MIMETYPE + mimetype);
                    isVideoAllowed = true;
                }
                // Verify if mime type is a document.
                else if (_docExtensionSet.contains(mimetype) || StringUtil.isNullOrEmpty(mimetype.trim())) {
                    isDocAllowed = true;
                }
            }
        }

        if (allowedImageMimeTypes.size() > 0) {
            _imageMIMETypes = allowedImageMimeTypes.toArray(new String[allowedImageMimeTypes.size()]);
        }
        if (allowedVideoMimeTypes.size() > 0) {
            _videoMIMETypes = allowedVideoMimeTypes.toArray(new String[allowedVideoMimeTypes.size()]);
        }

        if (isImageAllowed || isVideoAllowed || isDocAllowed) {
            // The take-photo and take-video options require both a camera and an SD card.
            AttachmentDialogFragment dialog = AttachmentDialogFragment.newInstance(
                    DeviceUtil.hasCamera(this) && DeviceUtil.hasSDCard(), isImageAllowed, isVideoAllowed, isDocAllowed);

            dialog.show(getSupportFragmentManager(), "dialog");
        } else {

            // When nothing matched, the page receives an empty result so its file input is not
            // left waiting.
            Toast.makeText(this, R.string.wp_no_attachment_allowed_error, Toast.LENGTH_SHORT).show();
            cancelUpload();
        }
    }

    // Permissions Listeners

    private PermissionUtil.IRequestPermissionListener _permissionPhotoListener = new PermissionUtil.IRequestPermissionListener() {

        @Override
        public void onAllPermissionsGranted() {
            // Opens the camera, writing the photo to the app's external file location.
            ExternalFile externalFile = new ExternalFile(ExternalFile.FileType.TEMPORARY, "jpg");
            if (!externalFile.isCreated()) {
                //This could happen if external storage is unavailable.
                Toast.makeText(TitledWebViewActivity.this, R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();
                return;
            }

            Uri uri = externalFile.contentUri(TitledWebViewActivity.this);
            //Store the uri to retrieve the file after the user took the photo.
            _uriAttachment = uri;
            Intent intent = IntentUtil.getTakeImageIntent(uri);

            GenericUtil.launchIntentOrPlayStore(TitledWebViewActivity.this, intent, null, true, 1, CustomFeature.WPFeatureType.APP);
        }

        @Override
        public void onAllPermissionsNotGrantedRetry() {
            // The retry asks again for camera and storage with this same listener, so a later
            // grant comes back to onAllPermissionsGranted.
            PermissionUtil.checkAndRequestForPermissions(TitledWebViewActivity.this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                    R.string.wp_permissions_photo_error_title, R.string.wp_permissions_photo_take_error_message,
                    _permissionPhotoListener);
        }

        @Override
        public void onAllPermissionsNotGranted() {
            // Denial or dismissal answers the page with an empty result through cancelUpload.
            cancelUpload();
        }

        @Override
        public void onPermissionsDismissed() {
            cancelUpload();
        }
    };

    private PermissionUtil.IRequestPermissionListener _permissionVideoListener = new PermissionUtil.IRequestPermissionListener() {

        @Override
        public void onAllPermissionsGranted() {
            // Opens the video camera.
            Intent intent = IntentUtil.getTakeVideoIntent(-1);

            // Uses request code 3; the recorded video's URI is read from the returned intent.
            GenericUtil.launchIntentOrPlayStore(TitledWebViewActivity.this, intent, null, true, 3, CustomFeature.WPFeatureType.APP);
        }

        @Override
        public void onAllPermissionsNotGrantedRetry() {
            PermissionUtil.checkAndRequestForPermissions(TitledWebViewActivity.this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                    R.string.wp_permissions_video_error_title, R.string.wp_permissions_video_error_message,
                    _permissionVideoListener);
        }

        @Override
        public void onAllPermissionsNotGranted() {
            cancelUpload();
        }

        @Override
        public void onPermissionsDismissed() {
            cancelUpload();
        }
    };

    // Picker Listeners

    private PermissionUtil.IRequestPermissionListener _permissionPhotoPickerListener = new PermissionUtil.IRequestPermissionListener() {

        @Override
        public void onAllPermissionsGranted() {
            // Uses request code 2 and the image MIME types collected by showAttachmentDialog;
            // without them no picker is launched.
            if (_imageMIMETypes == null || _imageMIMETypes.length == 0) {
                return;
            }

            Intent intent = IntentUtil.getPickImageIntent(_imageMIMETypes);

            GenericUtil.launchIntentOrPlayStore(TitledWebViewActivity.this, intent, null, true, 2, CustomFeature.WPFeatureType.APP);
        }

        @Override
        public void onAllPermissionsNotGrantedRetry() {
            PermissionUtil.checkAndRequestForPermissions(TitledWebViewActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                    R.string.wp_permissions_photo_select_error_title, R.string.wp_permissions_photo_select_error_message,
                    _permissionPhotoPickerListener);
        }

        @Override
        public void onAllPermissionsNotGranted() {
            cancelUpload();
        }

        @Override
        public void onPermissionsDismissed() {
            cancelUpload();
        }
    };

    private PermissionUtil.IRequestPermissionListener _permissionVideoPickerListener = new PermissionUtil.IRequestPermissionListener() {

        @Override
        public void onAllPermissionsGranted() {
            // Uses request code 4 and the video MIME types collected by showAttachmentDialog.
            if (_videoMIMETypes == null || _videoMIMETypes.length == 0) {
                return;
            }

            Intent intent = IntentUtil.getPickVideoIntent(_videoMIMETypes);

            GenericUtil.launchIntentOrPlayStore(TitledWebViewActivity.this, intent, null, true, 4, CustomFeature.WPFeatureType.APP);
        }

        @Override
        public void onAllPermissionsNotGrantedRetry() {
            PermissionUtil.checkAndRequestForPermissions(TitledWebViewActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                    R.string.wp_permissions_video_select_error_title, R.string.wp_permissions_video_select_error_message,
                    _permissionVideoPickerListener);
        }

        @Override
        public void onAllPermissionsNotGranted() {
            cancelUpload();
        }

        @Override
        public void onPermissionsDismissed() {
            cancelUpload();
        }
    };

    private PermissionUtil.IRequestPermissionListener _permissionFilePickerListener = new PermissionUtil.IRequestPermissionListener() {

        @Override
        public void onAllPermissionsGranted() {
            // Uses request code 5 with no type filter from the accept list.
            Intent intent = IntentUtil.getFileIntent();

            GenericUtil.launchIntentOrPlayStore(TitledWebViewActivity.this, intent, null, true, 5, CustomFeature.WPFeatureType.APP);
        }

        @Override
        public void onAllPermissionsNotGrantedRetry() {
            PermissionUtil.checkAndRequestForPermissions(TitledWebViewActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                    R.string.wp_permissions_video_select_error_title, R.string.wp_permissions_video_select_error_message,
                    _permissionFilePickerListener);
        }

        @Override
        public void onAllPermissionsNotGranted() {
            cancelUpload();
        }

        @Override
        public void onPermissionsDismissed() {
            cancelUpload();
        }
    };

    // Permission Requesters

    @Override
    public PermissionUtil.IRequestPermissionListener getPhotoTakeListener() {
        // Each getter gives the attachment dialog the listener whose grant launches that option's
        // intent.
        return _permissionPhotoListener;
    }

    @Override
    public PermissionUtil.IRequestPermissionListener getVideoTakeListener() {
        return _permissionVideoListener;
    }

    @Override
    public PermissionUtil.IRequestPermissionListener getPhotoSelectListener() {
        return _permissionPhotoPickerListener;
    }

    @Override
    public PermissionUtil.IRequestPermissionListener getVideoSelectListener() {
        return _permissionVideoPickerListener;
    }

    @Override
    public PermissionUtil.IRequestPermissionListener getDocumentSelectListener() {
        return _permissionFilePickerListener;
    }

    @Override
    public void doCancel() {
        cancelUpload();
    }

    private void cancelUpload() {
        // Sends an empty array rather than null, then clears the field so a second call does
        // nothing.
        if (_filePathCallback != null) {
            _filePathCallback.onReceiveValue(new Uri[0]);
            _filePathCallback = null;
        }
    }

    /**
     * Hook read once in setupBasicLayout to turn the WebView's built-in zoom controls on or off.
     */
    protected boolean useZoomControls() {
        return true;
    }

}
