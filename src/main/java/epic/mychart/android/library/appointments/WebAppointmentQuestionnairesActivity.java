package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An activity for showing the Appointment Questionnaires WebPage section.
 */
public class WebAppointmentQuestionnairesActivity extends JavaScriptWebViewActivity
{
    /**
     * Page key passed as the first argument to WebPageService.getLoginToken.
     */
    private static final String APPT_QUESTIONNAIRES_KEY = "AppointmentQuestionnaires";
    /**
     * The extra key is qualified with this class name, so a csn put in by the check-in activities'
     * factories is not read here.
     */
    private static final String APPT_CSN_KEY = "epic.mychart.android.library.appointments.WebAppointmentQuestionnairesActivity#apptcsnkey";

    /**
     * Create an instance of Appointment Questionnaire.
     * @param context the context that calls this method.
     * @param csn the csn for appointment.
     * @return an Intent for starting a WebAppointmentQuestionnairesActivity.
     */
    public static Intent makeAppointmentQuestionnairesIntent(Context context, String csn)
    {
        Intent intent;
        // Returns null instead of an Intent when the context is null or the csn is null, empty or
        // whitespace. Callers must check for null before starting the activity.
        if (context == null || StringUtils.isNullOrWhiteSpace(csn)) {
            intent = null;
        }
        else {
            intent = new Intent(context, WebAppointmentQuestionnairesActivity.class);
            intent.putExtra(APPT_CSN_KEY, csn);
        }

        return intent;
    }

    @Override
    protected void onIntentReceive()
    {
        // Set the button code, and get the title for Appointment Questionnaires.
        _buttonCode = 2;
        _viewTitle = BaseFeatureType.QUESTIONNAIRES.getName(this);
        _loader = findViewById(R.id.Loading_Container);

        // Checked again here because the activity can be started by an Intent that was not built
        // by the factory above.
        String apptCsn = _intent.getStringExtra(APPT_CSN_KEY);

        // If there is no csn, then there is something we are looking for and can't request the appointment questionnaire page.
        if (StringUtils.isNullOrWhiteSpace(apptCsn)) {
            // Notify the user the request did not go well and finish this intent.
            finishOnServerError();
        }
        else {
            // An IOException from the token request is wrapped in a CallInformation. It then goes
            // through the same failure handling as an onNotGetLoginToken callback.
            try {
                List<Parameter> params = new ArrayList<>();
                params.add(new Parameter("csn", apptCsn));

                // Get Appointment Questionnaire token.
                WebPageService.getLoginToken(APPT_QUESTIONNAIRES_KEY, params, true, new WebPageService.IOnGetLoginTokenListener()
                {
                    @Override
                    public void onGetLoginToken(String loginToken)
                    {
                        // Parse and set the login response info to the class variables.
                        parseLoginTokenResponse(loginToken);

                        // If there is a base url, build the webview.
                        if (!StringUtils.isNullOrWhiteSpace(_baseUrl)) {
                            // _baseUrl is set only by parseLoginTokenResponse, so it must run
                            // first. A token response without a base url ends the screen with a
                            // server error.
                            buildWebView();
                        }
                        else {
                            finishOnServerError();
                        }
                    }

                    @Override
                    public void onNotGetLoginToken(CallInformation callInformation)
                    {
                        handleFailedTask(callInformation, true);
                    }
                });
            }
            catch (IOException ex) {
                CallInformation ci = new CallInformation();
                ci.setException(ex);
                handleFailedTask(ci, true);
            }
        }
    }

    @Override
    protected void setupBasicLayout()
    {
        // Set the title of this activity
        setTitle(_viewTitle);
    }

    @Override
    protected void checkTaskStatus(String result)
    {
        // Marks the task done without calling super.checkTaskStatus, unlike
        // WebCheckInOnlineActivity.
        setTaskDone(true);
    }
}
