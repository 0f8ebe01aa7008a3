/*
 * Lets the user check in to an appointment online in a web view, opened either from the
 * appointment flow or from a geofence arrival. Both intent builders store the csn, and
 * onIntentReceive reads the extras back and requests an "Echeckin" login token with the csn as a
 * parameter. When the token response yields a base URL the web view is built; otherwise the
 * activity finishes with a server error. Back presses run JavaScript in the page to close an open
 * popup or navigate back. Finishing the activity marks the geolocation info as out of date.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebAppInterface;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for prompting web view for appointment check-in.
 */
public class WebCheckInOnlineActivity extends JavaScriptWebViewActivity
{
    private static final String APPT_ECHECKIN_KEY = "Echeckin";
    /**
     * The extra keys are prefixed with the class name so they don't collide with extras from other
     * activities.
     */
    private static final String APPT_CSN_KEY = "epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptcsnkey";
    private static final String APPT_ORG_KEY = "epic.mychart.android.library.appointments.WebCheckInOnlineActivity#apptorgkey";

    // geofence
    private static final String APPT_GEOLOCATION_KEY = "geofence#arrivalkey";
    /**
     * These two extras are set only by makeCheckInOnlineIntentForGeofenceArrival, and the boolean
     * one selects the patient-index token request in onIntentReceive.
     */
    private static final String APPT_PATIENTINDEX_KEY = "geofence#patientIndexKey";

    /**
     * This evaluates to the number of elements with the echeckincomplete class, so a nonzero
     * result means the check-in confirmation page is showing.
     */
    public final static String jsIsECheckConfirmPage = "document.getElementsByClassName('echeckincomplete').length";
    /**
     * Its count is passed to Android.findElement in tryClosePopup, which reports back through the
     * element-find listener.
     */
    protected final String _jsExistPopup = "document.getElementsByClassName('Popup').length";
    /**
     * This clicks the first lightbox overlay to dismiss the popup; if that throws, for example
     * because no overlay exists, the web app interface closes the window instead.
     */
    protected final String _jsClosePopup = "try{document.getElementsByClassName('lightbox_overlay')[0].click();}catch(err){Android.closeWindow();}";

    /**
     * Gets the Intent for checking in to an appointment online.
     *
     * @param context The parent context.
     * @param csn The CSN (contact serial number) of the appointment.
     * @param organizationInfo The organization information for this appointment.
     */
    public static Intent makeCheckInOnlineIntent(Context context, String csn, OrganizationInfo organizationInfo)
    {
        // This returns null when the context is null or the csn is null or blank, so callers must
        // check the result before starting it. A null organizationInfo is allowed and is replaced
        // later with new OrganizationInfo(false).
        Intent intent;
        if ((context == null) || (StringUtils.isNullOrWhiteSpace(csn))) {
            intent = null;
        }
        else {
            intent = new Intent(context, WebCheckInOnlineActivity.class);
            intent.putExtra(APPT_CSN_KEY, csn);
            intent.putExtra(APPT_ORG_KEY, organizationInfo);
        }

        return intent;
    }

    /**
     * No organization info is stored here, so onIntentReceive falls back to the default
     * OrganizationInfo, and the true geolocation flag sends it down the patient-index path.
     */
    public static Intent makeCheckInOnlineIntentForGeofenceArrival(Context context, String csn, int patientIndex) {
        Intent intent;
        if ((context == null) || (StringUtils.isNullOrWhiteSpace(csn))) {
            intent = null;
        }
        else {
            intent = new Intent(context, WebCheckInOnlineActivity.class);
            intent.putExtra(APPT_CSN_KEY, csn);
            intent.putExtra(APPT_PATIENTINDEX_KEY, patientIndex);
            intent.putExtra(APPT_GEOLOCATION_KEY, true);
        }

        return intent;
    }

    @Override
    protected void onIntentReceive()
    {
        _buttonCode = 2;
        _viewTitle = CustomStrings.get(this, CustomStrings.StringType.ECheckIn);
        _loader = findViewById(R.id.Loading_Container);
        String csn = _intent.getStringExtra(APPT_CSN_KEY);
        _organizationInfo = _intent.getParcelableExtra(APPT_ORG_KEY);
        if (_organizationInfo == null) {
            _organizationInfo = new OrganizationInfo(false);
        }
        // This is true only for intents built by the geofence-arrival method.
        boolean root = _intent.getBooleanExtra(APPT_GEOLOCATION_KEY, false);

        // If there is no csn, then there is something we are looking for and can't request the appointment page.
        if (StringUtils.isNullOrWhiteSpace(csn)) {
            // Notify the user the request did not go well and finish this intent.
            finishOnServerError();
        }
        else {
            try {
                List<Parameter> params = new ArrayList<>();
                params.add(new Parameter("csn", csn));

                // Get E-Checkin token.
                if (!root) {
                    // The organization's external flag and ID are passed so the token can be
                    // requested for that organization.
                    WebPageService.getLoginToken(APPT_ECHECKIN_KEY, params, true, new WebPageService.IOnGetLoginTokenListener() {
                        @Override
                        public void onGetLoginToken(String clickableLink) {
                            // Parse and set the login response info to the class variables.
                            parseLoginTokenResponse(clickableLink);

                            // If there is a base url, build the webview.
                            if (!StringUtils.isNullOrWhiteSpace(_baseUrl)) {
                                buildWebView();
                            } else {
                                finishOnServerError();
                            }
                        }

                        @Override
                        public void onNotGetLoginToken(CallInformation callInfo) {
                            handleFailedTask(callInfo, true);
                        }
                    }, _organizationInfo.isExternal(), _organizationInfo.getOrganizationID());
                } else {
                    // If the extra is missing, the session's current patient index is used, and
                    // that patient's icon is set before the request starts.
                    int patientIndex = _intent.getIntExtra(APPT_PATIENTINDEX_KEY, Session.getPatientIndex());
                    setIcon(Session.getPatientAtIndex(patientIndex));
                    WebPageService.getLoginToken(APPT_ECHECKIN_KEY, params, true, patientIndex, new WebPageService.IOnGetLoginTokenListener() {
                        @Override
                        public void onGetLoginToken(String clickableLink) {
                            // Parse and set the login response info to the class variables.
                            parseLoginTokenResponse(clickableLink);

                            // If there is a base url, build the webview.
                            if (!StringUtils.isNullOrWhiteSpace(_baseUrl)) {
                                buildWebView();
                            } else {
                                finishOnServerError();
                            }
                        }

                        @Override
                        public void onNotGetLoginToken(CallInformation callInfo) {
                            handleFailedTask(callInfo, true);
                        }
                    });
                }
            }
            catch (IOException ex) {
                // An IOException thrown while starting the request is wrapped and handled the same
                // way as an asynchronous failure.
                CallInformation ci = new CallInformation();
                ci.setException(ex);
                handleFailedTask(ci, true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This runs only when the activity is really closing, not when it is briefly paused, so
        // geolocation info is marked stale only once the check-in screen is left.
        if (isFinishing()) {
            AppointmentLocationManager.setGeolocationInfoUpToDate(false);
        }
    }

    @Override
    protected void setupBasicLayout()
    {
        // Set the title of this activity.
        setTitle(_viewTitle);
    }

    @Override
    protected void checkTaskStatus(String result)
    {
        // The task is marked done before the base class checks the result.
        setTaskDone(true);
        super.checkTaskStatus(result);
    }

    @Override
    protected String jsRuleForResetButton()
    {
        // The rules are joined with a JavaScript OR, so either the base rule or the confirmation
        // page shows the reset button.
        return super.jsRuleForResetButton() + "||" + jsIsECheckConfirmPage;
    }

    @Override
    public void onBackPressed()
    {
        // Without the override, back simply finishes. With it, getAndSet lets only one JavaScript
        // back action start until the flag is cleared, so repeated presses are ignored in the
        // meantime.
        if (!_overrideOSButton) {
            finish();
        }
        else if (!_jsWorking.getAndSet(true)) {
            _buttonClicked = true;
            tryClosePopup();
        }
    }

    protected void tryClosePopup()
    {
        // The listener is registered before the query script runs, so the findElement callback
        // reaches this listener.
        _webAppInterface.setElementFindListener(new WebAppInterface.IOnElementFindListener()
        {
            @Override
            public void onElementNotFound()
            {
                // If no popup is found, back falls through to normal web navigation.
                tryGoBack();
            }

            @Override
            public void onElementFound()
            {
                loadUrlOnUiThread("javascript:(function(){" + _jsClosePopup + "})()");
            }
        });
        loadUrlOnUiThread("javascript:(function(){Android.findElement(" + _jsExistPopup + ");})()");
    }

    @Override
    protected String getJsExistCancelWorkflow()
    {
        // The script returns 1 if any visible cancel-workflow button does not have display none.
        // It returns 0 if none are found or if the script throws, for example when jQuery is not
        // loaded.
        return "(function(){" +
                "try{" +
                "var n=0;" +
                "$('.button.cancelworkflow').filter(':visible').each(function(){" +
                "if($(this).css('display')!=='none'){" +
                "n=1;return;" +
                "}" +
                "});" +
                "return n;" +
                "}catch(err){return 0;}" +
                "})()";
    }

}
