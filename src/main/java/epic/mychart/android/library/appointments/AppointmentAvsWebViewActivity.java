package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

//Activity to handle showing the Appointment's After Visit Summary.  This is done via a webview.
public class AppointmentAvsWebViewActivity extends JavaScriptWebViewActivity {
    //The extras we need passed to us to load the Appointment AVS WebPage.
    private static final String APPOINTMENT_CSN_KEY = "epic.mychart.android.library.appointmentAVS$AppointmentCSN";
    /**
     * Both extras are read back in onIntentReceive, so launch this activity through
     * makeAvsWebViewIntent, which sets them under these keys.
     */
    private static final String APPOINTMENT_ORG_KEY = "epic.mychart.android.library.appointmentAVS$AppointmentORG";

    //Constants used to get login token.
    private static final String MODE_AVS =  "avs";

    //Local vars to hold data we get when we initialize.
    private String _csn = "";

    //Method used to construct and return a new Intent that will launch the AppointmentAvsWebViewActivity.
    public static Intent makeAvsWebViewIntent(Context context, String CsnNumber, OrganizationInfo organizationInfo) {
        // The organization goes in as a Parcelable extra and is read back with getParcelable in
        // onIntentReceive.
        Intent intent = new Intent(context, AppointmentAvsWebViewActivity.class);
        intent.putExtra(APPOINTMENT_CSN_KEY, CsnNumber);
        intent.putExtra(APPOINTMENT_ORG_KEY, organizationInfo);
        return intent;
    }

    //Called by the parent activity when the intent is received.
    @Override
    protected void onIntentReceive() {
        //Setup various basic variables.
        _buttonCode = 1;
        _viewTitle = getResources().getString(R.string.wp_after_visit_summary);
        _loader = findViewById(R.id.Loading_Container);

        //Pull out the required extras from the Intent.
        Bundle b = getIntent().getExtras();
        // The extras bundle is used without a null check, so the launching intent must carry both
        // the CSN and the organization.
        _csn = b.getString(APPOINTMENT_CSN_KEY);
        _organizationInfo = b.getParcelable(APPOINTMENT_ORG_KEY);

        //Request the login token for the Visit Summary page.
        List<Parameter> parameters = new ArrayList<>();
        // The CSN goes to the login token request as the "csn" parameter and picks which visit's
        // summary is loaded.
        parameters.add(new Parameter("csn", _csn));
        try {
            // The token is requested in "avs" mode for the appointment's own organization
            // (external flag and ID), so _organizationInfo must be set by this point.
            WebPageService.getLoginToken(MODE_AVS, parameters, true, new WebPageService.IOnGetLoginTokenListener() {
                @Override
                public void onGetLoginToken(String loginToken) {
                    // If parsing the token leaves _baseUrl null or empty, the activity ends with a
                    // server error and no web view is built.
                    parseLoginTokenResponse(loginToken);
                    //Build the webview and get the desired webpage for the Visit Summary.
                    if (!StringUtil.isNullOrEmpty(_baseUrl)) {
                        buildWebView();
                    } else {
                        finishOnServerError();
                    }
                }

                @Override
                public void onNotGetLoginToken(CallInformation callInformation) {
                    // A failure reported by the service and a local IOException both go through
                    // handleFailedTask with the same flag.
                    handleFailedTask(callInformation, true);
                }
            }, _organizationInfo.isExternal(), _organizationInfo.getOrganizationID());
        } catch (IOException e) {
            // The IOException is wrapped in a CallInformation so it is handled like a failure
            // reported by the service.
            CallInformation ci = new CallInformation();
            ci.setException(e);
            handleFailedTask(ci, true);
        }
    }

    //Called by the parent activity to setup layout data.
    @Override
    protected void setupBasicLayout() {
        //Set the title of the Activity.
        setTitle(_viewTitle);
    }
}
