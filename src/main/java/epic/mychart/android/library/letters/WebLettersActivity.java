/*
 * Shows the letters feature in a web view. When the intent arrives, it requests a login token for
 * the "Letters" key and lets the parent class parse it into a base URL. It then builds the web
 * view, or finishes with a server error when no URL results. Each finished page load records its
 * URL, and two URL checks parse that URL to tell the letter list from a single letter. Opening a
 * letter invalidates the patient's alerts, and the back key and toolbar button follow the web
 * view's history.
 */
package epic.mychart.android.library.letters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;

public class WebLettersActivity extends JavaScriptWebViewActivity {
    private static final String MODE = "letters";
    private static final String LETTERS_KEY = "Letters";
    private String _currentUrl = "";

    @Override
    public void onBackPressed() {
        if (_webView.canGoBack()) {
            _webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void pageFinished(WebView view, String url) {
        // Both URL checks read this field rather than the url parameter, so it must be set before
        // isInLetterDetails runs.
        _currentUrl = url;
        // Each load of a single-letter page invalidates the current patient's alerts through
        // AlertsManager.
        if (isInLetterDetails()) {
            AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
        }
        super.pageFinished(view, url);
    }

    @Override
    protected void onIntentReceive() {
        _viewTitle = BaseFeatureType.LETTERS.getName(this);
        _loader = findViewById(R.id.Loading_Container);
        _buttonCode = 1;

        try {
            // Both failure paths, the listener's onNotGetLoginToken and an IOException thrown
            // here, go to handleFailedTask with the same flag.
            WebPageService.getLoginToken(LETTERS_KEY, null, true, new WebPageService.IOnGetLoginTokenListener() {
                @Override
                public void onGetLoginToken(String loginToken) {
                    WebLettersActivity.this.parseLoginTokenResponse(loginToken);

                    // parseLoginTokenResponse is relied on to fill _baseUrl; a null, empty or
                    // whitespace URL ends the activity instead of loading.
                    if (!StringUtils.isNullOrWhiteSpace(_baseUrl)) {
                        buildWebView();
                    } else {
                        finishOnServerError();
                    }
                }

                @Override
                public void onNotGetLoginToken(CallInformation ci) {
                    WebLettersActivity.this.handleFailedTask(ci, true);
                }
            });
        } catch (IOException e) {
            handleFailedTask(new CallInformation(e), true);
        }
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(_viewTitle);
    }

    @Override
    protected void resetButton() {
        // The button shows only while the web view has history to go back to.
        _buttonVisible = _webView.canGoBack();
        resetOptionsMenu();
    }

    @Override
    protected boolean isValidPage(String pageUrl) {
        // Only the letter list and letter detail pages defer to the parent's validation, and this
        // test uses the last finished URL, not pageUrl; any other page is accepted.
        if (isInLetterList() || isInLetterDetails()) {
            return super.isValidPage(pageUrl);
        }

        return true;
    }

    /**
     * Returns null when none of the letters security points is enabled for the alert's patient
     * index, so callers must handle null; the alert contributes only that index.
     */
    public static Intent makeIntent(Context context, Alert a) {
        int patientID = a.getPatientIndex();
        if (!Session.areAnyOfFeaturesEnabled(BaseFeatureType.LETTERS.getSecurityPointStrings(), patientID)) {
            return null;
        }
        return new Intent(context, WebLettersActivity.class);
    }

    private boolean isInLetterList() {
        boolean isInLetterList;
        Uri contentMessage = Uri.parse(_currentUrl);
        String lastPath = contentMessage.getLastPathSegment();
        String mode = contentMessage.getQueryParameter("mode");
        String contentId = contentMessage.getQueryParameter("id");

        // For example, ".../inside.asp?mode=letters" is the list, while
        // ".../inside.asp?mode=letters&id=5" fails here and matches isInLetterDetails; the page
        // and mode comparisons ignore case.
        isInLetterList = "inside.asp".equalsIgnoreCase(lastPath)
                && MODE.equalsIgnoreCase(mode)
                && StringUtil.isNullOrEmpty(contentId);

        return isInLetterList;
    }

    private boolean isInLetterDetails() {
        boolean isInLetterDetails;
        Uri contentLetter = Uri.parse(_currentUrl);
        String lastPath = contentLetter.getLastPathSegment();
        String mode = contentLetter.getQueryParameter("mode");
        String contentId = contentLetter.getQueryParameter("id");

        isInLetterDetails = "inside.asp".equalsIgnoreCase(lastPath)
                && MODE.equalsIgnoreCase(mode)
                && !StringUtil.isNullOrEmpty(contentId);

        return isInLetterDetails;
    }
}
