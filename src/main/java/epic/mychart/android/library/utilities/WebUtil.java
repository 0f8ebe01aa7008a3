package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import epic.mychart.android.library.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A class for utility methods related to Web and their objects.
 */
public final class WebUtil
{
    /**
     * Private constructor to prevent instantiation of utility class.
     */
    private WebUtil()
    {
    }

    /**
     * Returns whether or not the application should handle the URL.
     *
     * @param urlstr       The url string to parse.
     * @param allowedHosts The set difference between allowed hosts and the hosts parsed from the provided url will determine the result.
     * @return A value indicating if the application should handle the url.
     */
    @SuppressWarnings("unused")
    public static boolean applicationShouldHandleUrlWithAllowedHosts(String urlstr, ArrayList<String> allowedHosts)
    {
        //Validate the params
        if (urlstr == null || allowedHosts == null)
        {
            return false;
        }

        //Parse the url and validate
        Uri parsedUrl = Uri.parse(urlstr);
        if (parsedUrl == null)
        {
            return false;
        }

        //Get the host from the parsed url and validate
        String urlHost = parsedUrl.getHost();
        // A string without a scheme, such as "abc.def/x", parses as a relative path with no host,
        // so it is never handled.
        if (StringUtil.isNullOrEmpty(urlHost))
        {
            return false;
        }

        //Check the parsed url host against the allowed hosts
        for (String allowedHost : allowedHosts)
        {
            // Matching ignores case, and null entries never match. With an empty list, any URL
            // that has a host returns true; a listed host returns false.
            if (urlHost.equalsIgnoreCase(allowedHost))
            {
                return false;
            }
        }

        //The host wasn't there so we will handle the url
        return true;
    }

    /**
     * Adds in a valid url host to an exisiting list of allowed hosts.  A new host will be generated using
     * {@link #prefixUrl(String)} and {@link Uri#getHost()}.
     *
     * @param urlString    The unprefixed URL String to add as an allowed host.
     * @param allowedHosts The existing list of allowed hosts.
     */
    @SuppressWarnings("unused")
    public static void addToAllowedHosts(String urlString, List<String> allowedHosts)
    {
        //Prefix the url, parse it, and get it's host
        String prefixedString = prefixUrl(urlString);
        prefixedString = StringUtil.usLowerCase(prefixedString);
        Uri parsedHost = Uri.parse(prefixedString);
        String urlHost = parsedHost.getHost();

        //At this point we don't care if it's null since we are just adding an item to the list
        allowedHosts.add(urlHost);
    }

    /**
     * Returns whether or not the application should handle the URL.
     *
     * @param urlstr      The url string to parse.
     * @param allowedHost The allowed host that should appear in the urlstr.
     * @return A value indicating if the application should handle the url.
     */
    @SuppressWarnings("unused")
    public static boolean applicationShouldHandleUrlWithAllowedHost(String urlstr, String allowedHost)
    {
        ArrayList<String> allowedHosts = new ArrayList<String>(1);
        // allowedHost must not be null, since it is lowercased before the list is built.
        allowedHosts.add(allowedHost.toLowerCase(Locale.US));
        return applicationShouldHandleUrlWithAllowedHosts(urlstr, allowedHosts);
    }

    /**
     * Ensure that the URL provided starts with http prefix.
     * @param url The url to prefix.
     * @return The prefixed url.
     */
    public static String prefixUrl(String url) {
        if(url == null) {
            return "";
        }

        String prefixedUrl = url.trim();
        String lowercaseUrl = StringUtil.usLowerCase(prefixedUrl);
        if(!lowercaseUrl.startsWith("http://") && !lowercaseUrl.startsWith("https://"))
        {
            prefixedUrl = "http://" + prefixedUrl;
        }
        return prefixedUrl;
    }

    /**
     * Launches the default browser for the specified device with the provided url.
     * @param activity Activity to retrieve intent from.
     * @param url URL to open in browser.
     */
    public static void launchBrowser(Activity activity, String url) {
        // A null or empty url does nothing: no intent and no toast.
        if (!StringUtil.isNullOrEmpty(url)) {
            // Send the intent
            Intent browser = IntentUtil.getBrowserIntent(url);
            // setFlags replaces any flags the intent already carried. NEW_TASK lets the browser
            // start in its own task.
            browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The browser is started only when GenericUtil.isIntentSafe accepts the intent;
            // otherwise a long toast is shown instead.
            if (GenericUtil.isIntentSafe(activity, browser)) {
                activity.startActivity(browser);
            } else {
                Toast.makeText(activity, R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
            }
        }
    }
}
