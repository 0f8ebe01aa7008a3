/*
 * Shows one web page filling the screen, with JavaScript enabled. Its address is a fixed host,
 * then the language string LocaleUtil gives for the default locale, then a fixed endpoint. The
 * page loads once in onCreate.
 */
package epic.mychart.android.library.prelogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Locale;

/**
 * Quiets the lint warning for the setJavaScriptEnabled(true) call below.
 */
@SuppressLint("SetJavaScriptEnabled")
public class TellUsActivity extends Activity {
    private static final String TELL_US_HOST = "https://provider-request.example/mychart/web/";
    private static final String TELL_US_ENDPOINT = "/ProviderRequest";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // The locale is read when the activity is created.
        String url = TELL_US_HOST + LocaleUtil.getLanguageString(Locale.getDefault()) + TELL_US_ENDPOINT;
        webView.loadUrl(url);

        setContentView(webView);
    }
}
