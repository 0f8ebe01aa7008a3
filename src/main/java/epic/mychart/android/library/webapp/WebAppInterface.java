package epic.mychart.android.library.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * This class exposes java methods to the webpage running in the WebView.
 */
public class WebAppInterface {
    /**
     * Must be an Activity. closeWindow and setOrientation cast it to one.
     */
    private final Context context;

    /**
     * Only one listener of each kind is kept. Setting a new one replaces the old, and while it is
     * null the calls from JavaScript are dropped.
     */
    private IOnElementFindListener elementFindListener = null;
    private IOnPathGetListener pathGetListener = null;

    public WebAppInterface(Context context) {
        this.context = context;
    }

    /**
     * Based on the value returned from the supplied JavaScript, calls one of the methods
     * of the element find listener (if it is set).
     *
     * @param value The value returned from the supplied JavaScript when it was ran on the webpage
     *              (See usages for more details).
     */
    @JavascriptInterface
    public void findElement(String value) {
        // JavaScript falsy results arrive as strings. "false", "0", "null" and "" mean not found.
        // Anything else, such as "1" or "[object HTMLDivElement]", means found.
        if (value.equals("false") || value.equals("0") || value.equals("null") || value.equals("")) {
            if (elementFindListener != null) {
                elementFindListener.onElementNotFound();
            }
        } else {
            if (elementFindListener != null) {
                elementFindListener.onElementFound();
            }
        }
    }

    /**
     * Based on the value of path, calls one of the methods
     * of the path get listener (if it is set).
     *
     * @param path The path.
     */
    @JavascriptInterface
    public void getUriPath(String path) {
        // A null, empty or whitespace-only path reports not got. Any other path is passed on
        // unchanged.
        if (StringUtils.isNullOrWhiteSpace(path)) {
            if (pathGetListener != null) {
                pathGetListener.onPathNotGot();
            }
        } else {
            if (pathGetListener != null) {
                pathGetListener.onPathGot(path);
            }
        }
    }

    /**
     * Closes the WebView when MyChart tells it to.
     */
    @JavascriptInterface
    public void closeWindow() {
        // Delegates with null, so no message is shown before closing.
        closeWindow(null);
    }

    /**
     * Closes the WebView when MyChart tells it to, displaying the provided message to provide
     * context for the close.
     *
     * @param message Message to display to the user.
     */
    @JavascriptInterface
    public void closeWindow(String message) {
        // The message is shown only when it is non-empty. The activity finishes in either case.
        if (!StringUtil.isNullOrEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        ((Activity) context).finish();
    }

    /**
     * Sets the requested orientation from the value supplied by the JavaScript.
     *
     * @param orientation "landscape", "portrait", or any other value for an unspecified orientation
     */
    @JavascriptInterface
    public void setOrientation(String orientation) {
        // Don't rotate if the user has locked the orientation
        if (DeviceUtil.isDeviceOrientationLocked(context)) {
            // Returns before any change, so a locked device keeps its current requested
            // orientation.
            return;
        }
        // Set the orientation depending on the orientation returned from the JavaScript
        switch (orientation) {
            case "landscape":
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                break;
            case "portrait":
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                break;
            default:
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /////////////////////////////
    // Get/Set IOnElementFindListener
    /////////////////////////////
    public IOnElementFindListener getElementFindListener() {
        return elementFindListener;
    }

    /**
     * Sets the IOnElementFindListener that will be notified when an element is found or not found.
     *
     * @param elementFindListener The listener that will be notified.
     */
    public void setElementFindListener(IOnElementFindListener elementFindListener) {
        this.elementFindListener = elementFindListener;
    }

    /////////////////////////////
    // Get/Set IOnPathGetListener
    /////////////////////////////
    public IOnPathGetListener getPathGetListener() {
        return pathGetListener;
    }

    /**
     * Sets the IOnPathGetListener that will be notified when a path is got or not got.
     *
     * @param pathGetListener The listener that will be notified.
     */
    public void setPathGetListener(IOnPathGetListener pathGetListener) {
        this.pathGetListener = pathGetListener;
    }

    public interface IOnPathGetListener {
        void onPathGot(String path);
        void onPathNotGot();
    }

    public interface IOnElementFindListener {
        void onElementFound();
        void onElementNotFound();
    }
}
