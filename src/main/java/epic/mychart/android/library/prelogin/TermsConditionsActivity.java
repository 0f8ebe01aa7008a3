package epic.mychart.android.library.prelogin;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientDisplayManager;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.timer.IdleTimer;
import epic.mychart.android.library.timer.TicketTimer;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.List;

/**
 * Contains the Terms & Conditions legal document.
 *
 */

public class TermsConditionsActivity extends PreLoginMyChartActivity {

    private TermsConditions _termsConditions; //Web service result data
    /**
     * Stays true unless the accept call succeeds, so every other exit stops both timers in
     * onDestroy.
     */
    private boolean _shouldStopTimers = true; // Set if successfully accepted TnC to avoid kicking the user out.
    private boolean _nonConfigStateRestored, _dataLoaded;
    @StringRes private int _alertResourceId; // Set if we want to show an alert on this page

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_terms_conditions);

        // On recreation the alert is skipped so it shows only on a fresh start.
        if (isFinishing() || GenericUtil.isSavedInstance(savedInstanceState, this)) {
            return;
        }

        //Check if this is the first time we are seeing the Terms & Conditions. If so, show an alert
        _alertResourceId = getAlertResourceId();
        if (_alertResourceId != 0) {
            displayOkAlert(_alertResourceId);
        }
    }

    @Override
    protected void doLoad() {
        // _alertResourceId is set only on a fresh start. When onCreate returned early it is 0, and
        // the full terms are requested.
        getTermsFromServer(_alertResourceId == R.string.wp_login_proxydisclaimeralert);
    }

    /**
     * Go to the server to get the terms & conditions
     *
     * @param isProxyDisclaimerOnly If only the proxy language is needed
     */
    private void getTermsFromServer(boolean isProxyDisclaimerOnly){

        AuthenticationService.getTermsAndConditions(isProxyDisclaimerOnly, new AuthenticationService.IOnGetTermsAndConditionsListener() {
            @Override
            public void onSucceeded(TermsConditions termsAndConditions) {
                //Success. Set Activity with new information.
                // Reset the timers.
                IdleTimer.startTimer();
                // Both timers restart once the terms arrive.
                TicketTimer.startTimer();

                _termsConditions = termsAndConditions;
                // The placeholder is replaced here, once. A result restored through
                // unpackNonConfigurationInstance is already formatted and is not reformatted.
                _termsConditions.setTerms(formatTerms(_termsConditions.getTerms()));
                displayData();
                // This is set after displayData, so isDataReady turns true only once the terms are
                // shown.
                _dataLoaded = true;
            }

            @Override
            public void onFailed() {
                AuthenticationService.setFailureResult(TermsConditionsActivity.this, AuthenticationService.LoginResult.TermsConditionsLoadFailed);
            }
        });
    }

    /**
     * If we have fetched data from the server (_termsAndConditions), save it so that we can reuse it
     * when the user flips their phone.
     * <p/>
     * Must override in deriving Activity if nonConfigurationState is to be used.
     */
    @Override
    protected Object packNonConfigurationInstance() {
        return _termsConditions;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object nonConfigurationState) {
        if (nonConfigurationState != null) {
            // The cast relies on the state having come from packNonConfigurationInstance.
            _termsConditions = (TermsConditions) nonConfigurationState;
            _nonConfigStateRestored = true;
        }
        return _nonConfigStateRestored;
    }

    /**
     * Doing bindings to UI elements like onClickListening and onItemClickListening in this step
     */
    @Override
    protected void setupBasicLayout() {
        Button accept = (Button) findViewById(R.id.TermsConditions_Accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.wp_loadingdialog_general));
                AuthenticationService.acceptTermsAndConditions(new AuthenticationService.IOnAcceptTermsAndConditionsListener() {
                    @Override
                    public void onSucceeded() {
                        //Set boolean to be false. This will allow us to proceed with the app.
                        _shouldStopTimers = false;
                        dismissDialog();

                        DeviceService.initForPushNotifications(TermsConditionsActivity.this, false, null);

                        setResult(RESULT_OK);
                        finish();

                    }

                    @Override
                    public void onFailed() {
                        dismissDialog();
                        // _shouldStopTimers is still true here, so the timers stop when this
                        // screen is destroyed.
                        displayOkAlertThenFinish(R.string.wp_termsconditions_couldnotaccept);
                    }
                });
            }
        });

        Button decline = (Button) findViewById(R.id.TermsConditions_Decline);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Audit when we decline the Terms & Conditions.
                GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.TermsandConditions, AuditLogItem.CommandActionType.Get, "Decline"));
                // Setting failure result shall route you back to the main login screen.
                AuthenticationService.setFailureResult(TermsConditionsActivity.this, AuthenticationService.LoginResult.TermsConditionsDeclined);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_shouldStopTimers) {
            IdleTimer.stopTimer();
            TicketTimer.stopTimer();
        }
    }

    @Override
    protected void displayData() {
        //This regex finds any '%' symbols that are not part of a HTML-encoded string, and encodes them so that we
        //can pass the HTML string into webView without crashing the app.
        String terms = _termsConditions.getTerms().replaceAll("%(?![0-9a-fA-F]{2})", "%25");
        final WebView termsTextView = (WebView) findViewById(R.id.TermsConditions_Text);
        if (termsTextView != null) {
            // Load the HTML. The "text/html" specifies the mime type.
            termsTextView.loadDataWithBaseURL(null, terms, "text/html", "UTF-8", null);
        }

    }

    @Override
    protected boolean isDataDisplayed() {
        // Always false, so displayData is not skipped.
        return false;
    }

    @Override
    protected boolean isDataReady() {
        // Ready either after a restore or after a fresh load.
        return _nonConfigStateRestored || _dataLoaded;
    }

    @Override
    protected void packInstanceState(Bundle savedState) {}

    @Override
    protected void unpackInstanceState(Bundle savedState) {}

    /**
     * Replaces @MYCHART@PATIENTLIST@ in the given string with a list of the bolded, HTML-escaped names
     * of the patients in the session, separated by the list separator and with the word "and" before the last name.
     * The first patient is left out when the user is a patient.
     *
     * @param terms The terms text containing the placeholder
     * @return The terms text with the placeholder replaced
     */
    private String formatTerms(String terms) {
        //Iterate through my patient list, and get all proxy names
        List<PatientAccess> patientList = Session.getPatientList();

        StringBuilder proxyLanguageForAllProxies = new StringBuilder();
        // proxyNumber counts every entry, including a skipped first one, so it can be compared
        // against the full list size.
        int proxyNumber = 0;
        int numberOfProxies = patientList.size();
        for (PatientAccess proxy : patientList) {
            //First, add a separator if names were already added
            if (proxyLanguageForAllProxies.length() > 0) {
                // The separator goes before the current name, with "and" only before the last
                // entry. For a patient user with [self, A, B, C] the result is "<b>A</b>",
                // separator, "<b>B</b> and <b>C</b>".
                if (proxyNumber == numberOfProxies - 1) {
                    proxyLanguageForAllProxies.append(" ").append(getString(R.string.wp_general_and)).append(" ");
                } else {
                    proxyLanguageForAllProxies.append(CustomStrings.get(this, CustomStrings.StringType.ListSeparatorPrimary));
                }
            }

            // If the user is a patient, skip the first entry.
            if ((proxyNumber == 0) && (Session.getUser().isPatient())) {
                proxyNumber++;
                continue;
            }
            //Next, build out my language as follows: "<b>PROXY_NAME</b>"
            String separated = "<b>" + getEscapedHtmlLegalName(proxy) + "</b>";
            proxyLanguageForAllProxies.append(separated);
            proxyNumber++;
        }
        String proxyNames = proxyLanguageForAllProxies.toString();

        //Replace @MYCHART@PATIENTLIST@ with the new proxy names
        terms = terms.replaceAll("\\Q@MYCHART@PATIENTLIST@\\E", proxyNames);

        return terms;
    }

    private String getEscapedHtmlLegalName(PatientAccess proxy) {
        if (proxy.isRefusalPatient()) {
            // Refusal patients take their name from a different source. Both names are escaped so
            // they cannot add markup to the terms HTML.
            return Html.escapeHtml(PatientDisplayManager.getNameForRefusalPatient(this, proxy, false));
        }
        return Html.escapeHtml(PatientDisplayManager.getNameForProxyDisclaimer(proxy));
    }

    @StringRes
    private int getAlertResourceId() {
        @StringRes int resourceId;
        TermsConditionsEnum termsConditionsStatus = Session.getTermsConditionsStatus();

        // A value of 0 means no alert is shown in onCreate.
        switch (termsConditionsStatus) {
            case PROXYDISCLAIMERONLY:
                resourceId = R.string.wp_login_proxydisclaimeralert;
                break;
            case UPDATEDTERMS:
                resourceId = R.string.wp_login_updatedtermsconditionsalert;
                break;
            default:
                resourceId = 0;
                break;
        }

        return resourceId;
    }
}
