package epic.mychart.android.library.api.webview;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.webapp.WebPageService;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static facade over WebPageService; the nested interfaces keep WebPageService types out of the
 * public API.
 */
public final class WPAPIWebViewManager
{
    /**
     * Simple WebApp Protocol response
     */
    public interface IWPMyChartUrlResponse
    {
        /**
         * Gets a list of hosts that are considered valid for this URL
         * @return A list of hosts that are considered valid for this URL
         */
        List<String> getAllowedHosts();

        /**
         * The URL for the related MyChart feature
         *
         * @return The URL as an ASCII string
         */
        String getMyChartUrl();

        /**
         * Is a post required
         *
         * @return True if a post is required
         */
        boolean isSsoPost();

        /**
         * The URI encoded data for the POST request
         *
         * @return The URI encoded data for the POST request
         */
        String getUriEncodedSsoPostData();
    }


    /**
     * Create MyChartURL web callback
     */
    public interface IWPCreateMyChartUrlCallback
    {
        /**
         * Called when a MyChart url has been created
         *
         * @param response The response
         */
        void onUrlCreated(IWPMyChartUrlResponse response);

        /**
         * Called when a MyChart url could not be created
         *
         * @param error The error
         */
        void onUrlCreationFailed(WPError error);
    }


    /**
     * Private constructor so it may not be instantiated. Static class.
     */
    private WPAPIWebViewManager()
    {
    }


    /**
     * Adds a cookie to the cookie whitelist so that it will be synced between MyChart's webviews.
     *
     * @param cookie The cookie to add to the whitelist
     */
    public static void addCookieToWhiteList(@NonNull String cookie)
    {
        WebPageService.addCookieToWhiteList(cookie);
    }


    /**
     * Removes a cookie from the cookie whitelist
     *
     * @param cookie The cookie to remove from the whitelist
     */
    public static void removeCookieFromWhiteList(@NonNull String cookie)
    {
        WebPageService.removeCookieFromWhiteList(cookie);
    }


    /**
     * Clears all cookies from the cookie whitelist
     */
    public static void clearAllCookiesFromWhiteList()
    {
        WebPageService.clearAllCookiesFromWhiteList();
    }


    /**
     * Gets all cookies from the cookie whitelist
     *
     * @return Returns all cookies in the cookie whitelist
     */
    public static Set<String> getAllCookiesFromWhiteList()
    {
        return WebPageService.getCookiesInWhiteList();
    }


    /**
     * Sets the specified MyChart Http header field extension. If successful, validates
     * immediately that a given Http header field name is allowed. This field only displays for
     * certain WebView calls. If the header field has already been set, the value will be updated.
     *
     * @param headerName The header name to add to the filter.
     * @param value The value for the header field.
     *
     * @return Returns true if the header field name is included in the whitelist and stored
     * successfully.
     */
    public static boolean setHttpHeaderField(String headerName, String value)
    {
        // A false result means the name was rejected; callers can check isHttpHeaderFieldAllowed
        // first.
        return WebPageService.setHttpHeaderField(headerName, value);
    }


    /**
     * Remove the specified MyChart Http header field extension. This field only displays for
     * certain WebView calls. If there is no set header field with this key, then this method will
     * have no effect.
     *
     * @param headerName The header name to remove.
     */
    public static void removeHttpHeaderField(String headerName)
    {
        WebPageService.removeHttpHeaderField(headerName);
    }


    /**
     * Removes all MyChart Http header field extensions. This field only displays for certain
     * WebView calls.
     */
    public static void removeAllHttpHeaderFields()
    {
        WebPageService.removeAllHttpHeaderFields();
    }


    /**
     * Get the list of all customized Http header field extensions. This field only displays for
     * certain WebView calls.
     *
     * @return Map of the Http header field's (key, value) pairs.
     */
    public static Map<String, String> getAllHttpHeaderFields()
    {
        return WebPageService.getAllHttpHeaderFields();
    }


    /**
     * Check if a field name is contained in the Http header field whitelist. Only names contained
     * in the whitelist are allowed for the app to set.
     *
     * @param headerName the Http field name.
     *
     * @return true if allowed and false otherwise.
     */
    public static boolean isHttpHeaderFieldAllowed(String headerName)
    {
        return WebPageService.isHttpHeaderFieldAllowed(headerName);
    }


    /**
     * Assembles the URL necessary to navigate to a page in MyChart.
     * This method is asynchronous, so you will need to pass in a callback
     * with a valid implementation of onUrlCreated to get the url.
     * @param mode The WebApp Protocol mode
     * @param parameters A dictionary of extra parameters
     * @param callback An IWPCreateMyChartUrlCallback callback to pass the url to
     * @return The async task used to get the WebAppProtocol urls
     */
    public static AsyncTask createCustomMyChartUrlForMode(String mode,
                                                          Map<String, String> parameters,
                                                          final IWPCreateMyChartUrlCallback callback)
    {
        // Each validation failure calls onUrlCreationFailed synchronously, before this method
        // returns, and then returns null. Callers must handle a null task and a callback that
        // fires on their own thread. The callback must be non-null, since it is called with no
        // check.
        if (StringUtils.isNullOrWhiteSpace(mode))
        {
            callback.onUrlCreationFailed(new WPError("Must include a mode.", WPError.WPErrorType.GENERIC_FAILURE));
            return null;
        }

        // Runs after the mode check, so a blank mode reports GENERIC_FAILURE even when the user is
        // logged out.
        if (!GenericUtil.isLoggedIn())
        {
            callback.onUrlCreationFailed(new WPError("User must be logged in.", WPError.WPErrorType.NOT_AUTHENTICATED));
            return null;
        }

        // Checked only once login is confirmed, so MISSING_SERVER_UPDATE implies an authenticated
        // user.
        if (!WebPageService.isMobileOptimizedFeatureAvailable())
        {
            callback.onUrlCreationFailed(new WPError("Mobile optimized feature is not available.", WPError.WPErrorType.MISSING_SERVER_UPDATE));
            return null;
        }

        // The returned task may still be running; the URL arrives only through the callback.
        return WebPageService.createCustomMyChartUrlForMode(mode, parameters, new WebPageService.ICreateMyChartUrlCallback()
        {
            @Override
            public void onUrlCreated(final WebPageService.IMyChartUrlResponse response)
            {
                // Each getter reads from the wrapped response on every call, so the public object
                // reflects the underlying response rather than a snapshot.
                callback.onUrlCreated(new IWPMyChartUrlResponse()
                {
                    @Override
                    public List<String> getAllowedHosts()
                    {
                        return response.getAllowedHosts();
                    }


                    @Override
                    public String getMyChartUrl()
                    {
                        return response.getMyChartUrl();
                    }


                    @Override
                    public boolean isSsoPost()
                    {
                        return response.isSsoPost();
                    }


                    @Override
                    public String getUriEncodedSsoPostData()
                    {
                        return response.getUriEncodedSsoPostData();
                    }
                });
            }


            @Override
            public void onUrlCreationFailed(CallInformation callInformation)
            {
                // The CallInformation details are dropped, so every request failure reaches the
                // caller as GENERIC_FAILURE with the same message.
                callback.onUrlCreationFailed(new WPError("An error occurred when making the request", WPError.WPErrorType.GENERIC_FAILURE));
            }
        });
    }
}
