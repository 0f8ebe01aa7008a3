/*
 * WebView with JavaScript on that cancels every navigation it is asked about. Each link is instead
 * sent to an in-app titled web view, dropped, or offered to the external browser after a prompt.
 * HTML given to loadData is first prepared for inline display using the right-to-left flag. A
 * console message from the page tells the optional loading listener that its images have finished.
 */
package epic.mychart.android.library.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.custominterfaces.ILoadingListener;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.HtmlUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.WebUtil;

import java.util.ArrayList;

public class InlineWebView extends WebView
{
    public InlineWebView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        initInlineWebView();
    }

    public InlineWebView(Context context)
    {
        super(context);
        initInlineWebView();
    }
    
    /**
     * The only constructor that sets the listener before setup; the others leave it for callers to
     * assign to the public field.
     */
    public InlineWebView(Context context, ILoadingListener loadingListener)
    {
        super(context);
        _loadingListener = loadingListener;
        initInlineWebView();
    }

    public InlineWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initInlineWebView();
    }

    private void initInlineWebView()
    {
        WebSettings settings = getSettings();
        // The console-message signal below relies on page scripts running.
        settings.setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url)
            {
                // Every branch returns true, so the WebView cancels its own navigation in all
                // cases; a null URL is simply dropped.
                if (url == null)
                {
                    return true;
                }

                //Check the server object for allowed hosts.
                ArrayList<String> hosts = null;
                // With no server in the session the host list stays null and is passed on as such.
                WebServer server = Session.getServer();
                if (server != null)
                {
                    hosts = server.getOrganizationAllowedHosts();
                }

                //URLs the application shouldn't handle itself are opened in a titled web view activity.
                if (!WebUtil.applicationShouldHandleUrlWithAllowedHosts(url, hosts))
                {
                    // The allowed host list travels with the intent to the titled activity.
                    Intent webIntent = TitledWebViewActivity.makeIntent(getContext(), url, hosts);
                    getContext().startActivity(webIntent);
                    return true;
                }
                else if (!url.startsWith("http://") && !url.startsWith("https://"))
                {
                    //This is something like mailto or tel. Swallow the load.
                    return true;
                }
                //This is http(s). Prompt the user to exit the app to view it.
                else
                {
                    // The message is built from the URL and the app name string resource.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getContext().getString(R.string.wp_web_gotobrowser, url,
                            getContext().getResources().getString(R.string.app_name)))
                            .setPositiveButton(R.string.wp_web_yes, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();

                                    Context context = getContext();

                                    // The browser is only launched when the view sits in an
                                    // Activity; for other contexts the dialog just closes.
                                    if (context instanceof Activity)
                                    {
                                        WebUtil.launchBrowser((Activity) context, url);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.wp_web_no, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    //Do nothing
                                }
                            });
                    builder.setTitle("");
                    AlertDialog alert = builder.create();
                    try
                    {
                        // show throws BadTokenException when the context's window is no longer
                        // valid, so the dialog is cancelled and the load is still swallowed.
                        alert.show();
                    }
                    catch (WindowManager.BadTokenException ex)
                    {
                        alert.cancel();
                    }
                    return true;
                }
            }
        });

        // Needed to get the client side JS callback.
        setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message)
            {
                // Matches the whole console message text exactly; partial matches fall through.
                boolean finishedLoadingImages = message
                        .message()
                        .equals("imagesFinishedLoadingMessage");
                if (finishedLoadingImages)
                {
                    if (_loadingListener != null)
                    {
                        _loadingListener.finishedLoading();
                    }
                    // true marks the message as handled; any other message returns false and gets
                    // the default treatment.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void loadData(String data, String mimeType, String encoding)
    {
        // Read from a boolean resource, so it follows the resource set chosen for the current
        // configuration.
        boolean isRTL = getContext().getResources().getBoolean(R.bool.wp_is_right_to_left);

        data = HtmlUtil.prepareHtmlForInlineWebView(getContext(), data, isRTL);
        super.loadData(data, mimeType, encoding);
    }

    /**
     * Read each time the completion message arrives, so it can be set after construction; when
     * null, the notification is skipped.
     */
    public ILoadingListener _loadingListener;
}
