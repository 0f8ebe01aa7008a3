/*
 * Shows an InlineWebView only after its content is ready, with a spinner in its place meanwhile.
 * loadHtmlString hides the view, adds the spinner, starts an eight second timer and loads the
 * HTML. finishedLoading is then reached either from the page's image message through the web
 * view's listener or from the timer, whichever comes first. Finishing removes the spinner, lets
 * the view grow to its content height and fades it in, and later layouts re-fire the scroll
 * handlers of scrollable divs.
 */
package epic.mychart.android.library.customviews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import epic.mychart.android.library.custominterfaces.ILoadingListener;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An inline webview that is kept hidden behind a loading indicator until its inline images
 * have finished loading or a timeout has passed.
 */
public class InlineWebViewContainer extends RelativeLayout implements ILoadingListener
{
    private InlineWebView _webView;
    private ProgressBar _progressBar;
    private Timer _loadingTimer;
    private boolean _finishedLoading;
    /**
     * Milliseconds before finishedLoading is forced when the image message never arrives.
     */
    private static final int IMAGE_LOADING_TIMEOUT = 8000;

    public InlineWebViewContainer(Context context)
    {
        super(context);
        initInlineWebViewContainer();
    }

    public InlineWebViewContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initInlineWebViewContainer();
    }

    private void initInlineWebViewContainer()
    {
        // Passing this as the listener links the page's completion message to finishedLoading.
        _webView = new InlineWebView(getContext(), this);
        _webView.getSettings().setLoadWithOverviewMode(true);

        // Start at a fixed 60dp height until the content has loaded.
        int height = (int) UiUtil.dpToPx(getContext(), 60);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height);
        _webView.setLayoutParams(params);
        // Kept transparent so the later fade in animateWebView starts from nothing.
        _webView.setAlpha(0);
        addView(_webView, 0);
    }

    /**
     * Loads the given HTML string and shows the loading indicator at the same time.
     * @param htmlString The string containing the HTML to load into the webview.
     */
    public void loadHtmlString(String htmlString)
    {
        if(_webView != null)
        {
            addLoadingIndicator();
            // Cleared per load so the next finish, from either source, is honoured again.
            _finishedLoading = false;

            startTimer();
            _webView.loadData(htmlString, "text/html", null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        if (_finishedLoading)
        {
            // Re-run the scroll handlers of the scrollable divs after relayout.
            _webView.evaluateJavascript("var scrollableDivs = document.getElementsByClassName('scrollableDiv');" +
                    "for (var i=0; i<scrollableDivs.length; i++) {" +
                    "scrollableDivs[i].onscroll();" +
                    "} 1;", null);
        }
    }

    @Override
    public void finishedLoading()
    {
        // Called when the images have loaded or the timeout fires; only the first call counts.
        if (_finishedLoading) { return; }
        _finishedLoading = true;

        // Cancelling the timer keeps it from calling again after the image message has won.
        stopTimer();
        hideLoadingIndicator();
        animateWebView();
    }

    private void addLoadingIndicator()
    {
        _webView.setVisibility(INVISIBLE);
        // Any spinner from an earlier load is removed first so repeated loads never stack
        // spinners.
        if (_progressBar != null) { removeView(_progressBar); }
        _progressBar = new ProgressBar(getContext());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        _progressBar.setLayoutParams(layoutParams);
        // Index 1 places it after the web view at index 0, so it is drawn on top.
        addView(_progressBar, 1);
    }

    private void hideLoadingIndicator()
    {
        _webView.setVisibility(VISIBLE);
        if (_progressBar != null)
        {
            removeView(_progressBar);
            _progressBar = null;
        }
    }

    private void startTimer()
    {
        // Cancelling first keeps at most one timer running per container.
        stopTimer();
        _loadingTimer = new Timer();

        _loadingTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Context context = getContext();
                // The timer thread must not touch views, so the finish is posted to the UI thread;
                // when the context is not an Activity the timeout does nothing and only the image
                // message can finish loading.
                if (context instanceof Activity)
                {
                    ((Activity)context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finishedLoading();
                        }
                    });
                }
            }
        }, IMAGE_LOADING_TIMEOUT);
    }

    private void stopTimer()
    {
        if (_loadingTimer == null)
        {
            return;
        }
        _loadingTimer.cancel();
        _loadingTimer = null;
    }

    private void animateWebView()
    {
        ViewGroup.LayoutParams layoutParams = _webView.getLayoutParams();
        // Drops the fixed 60dp height so the page can take its full content height.
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        _webView.setLayoutParams(layoutParams);
        _webView.animate().setDuration(400).alpha(1);
    }
}
