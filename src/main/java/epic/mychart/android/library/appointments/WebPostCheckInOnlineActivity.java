package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for prompting web view for appointment detail.
 */
public class WebPostCheckInOnlineActivity extends JavaScriptWebViewActivity
{
    private static final String APPT_DETAIL_KEY = "ApptDetails";
    private static final String APPT_CSN_KEY = "epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity#apptcsnkey";
    /**
     * The keys are separate from WebCheckInOnlineActivity's keys, so extras put by
     * makeCheckInOnlineIntent are not read here.
     */
    private static final String APPT_ORG_KEY = "epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity#apptorgkey";

    /**
     * Gets the Intent for showing the appointment details after online check-in.
     *
     * @param context The parent context.
     * @param csn The CSN (contact serial number) of the appointment.
     * @param organizationInfo The organization information for this appointment.
     */
    public static Intent makePostCheckInOnlineIntent(Context context, String csn, OrganizationInfo organizationInfo)
    {
        Intent intent;
        // Returns null when the context is null or the csn is null, empty or whitespace. Callers
        // must check the result before use.
        if ((context == null) || (StringUtils.isNullOrWhiteSpace(csn))) {
            intent = null;
        }
        else {
            intent = new Intent(context, WebPostCheckInOnlineActivity.class);
            intent.putExtra(APPT_CSN_KEY, csn);
            intent.putExtra(APPT_ORG_KEY, organizationInfo);
        }

        return intent;
    }

    @Override
    protected void onIntentReceive()
    {
        _buttonCode = 0;
        _viewTitle = getString(R.string.wp_futureappointment_additionalstep_title);
        _loader = findViewById(R.id.Loading_Container);
        String csn = _intent.getStringExtra(APPT_CSN_KEY);
        _organizationInfo = _intent.getParcelableExtra(APPT_ORG_KEY);
        // A missing organization falls back to new OrganizationInfo(false), so the isExternal and
        // getOrganizationID calls below never see null.
        if (_organizationInfo == null) {
            _organizationInfo = new OrganizationInfo(false);
        }

        // If there is no csn, then there is something we are looking for and can't request the appointment page.
        if (StringUtils.isNullOrWhiteSpace(csn)) {
            // Notify the user the request did not go well and finish this intent.
            Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            // Unlike the sibling activities, this shows a Toast and finishes directly instead of
            // calling finishOnServerError.
            finish();
        }
        else {
            // An IOException is wrapped in a CallInformation so it is handled the same way as a
            // failed token callback.
            try {
                List<Parameter> params = new ArrayList<>();
                params.add(new Parameter("csn", csn));

                // Get Post Appointment token.
                WebPageService.getLoginToken(APPT_DETAIL_KEY, params, true, new WebPageService.IOnGetLoginTokenListener()
                {
                    @Override
                    public void onGetLoginToken(String clickableLink)
                    {
                        // Parse and set the login response info to the class variables.
                        parseLoginTokenResponse(clickableLink);

                        // If there is a base url, build the webview.
                        if (!StringUtils.isNullOrWhiteSpace(_baseUrl)) {
                            buildWebView();
                        }
                        else {
                            // Uses the qualified outer this because plain this inside the listener
                            // is not a Context.
                            Toast.makeText(WebPostCheckInOnlineActivity.this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                    @Override
                    public void onNotGetLoginToken(CallInformation callInfo)
                    {
                        handleFailedTask(callInfo, true);
                    }
                }, _organizationInfo.isExternal(), _organizationInfo.getOrganizationID());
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
        // Set the title of this activity.
        setTitle(_viewTitle);
    }

    @Override
    protected void checkTaskStatus(String result)
    {
        // Marks the task done without calling super.checkTaskStatus.
        setTaskDone(true);
    }

    @Override
    public void onBackPressed()
    {
        // Back always closes the web view. It never checks for popups or navigates back within the
        // page.
        super.closeWebView();
    }
}
