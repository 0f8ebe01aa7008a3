package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebAppInterface;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.ArrayList;

/**
 *Activity whose main functionality is to allow smart phone users web-based access to scheduling and rescheduling
 * 
 */
public class WebSchedulingActivity extends JavaScriptWebViewActivity
{
    /**
     * Key to store an ArrayList of Parameter when passing to Intent.
     */
    public static final String EXTRA_PARAMETERS = "extraParameters";

    public enum WebSchedulingType
    {
        Unknown(-1),
        Scheduling(0),
        Reschedule(1),
        CareTeamDirectScheduling(2),
        CareTeamApptRequest(3),
        MessageScheduling(4),
        OnDemandTelehealth(5),
        CampaignsScheduling(6),
        TicketScheduling(7);

        private int _value;

        WebSchedulingType(int val)
        {
            _value = val;
        }

        /**
         * This overloads the built-in valueOf(String) and never throws: any int with no matching
         * constant yields Unknown.
         */
        public static WebSchedulingType valueOf(int val)
        {
            for(WebSchedulingType schedType : WebSchedulingType.values())
            {
                if(schedType.getValue() == val)
                {
                    return schedType;
                }
            }
            return Unknown;
        }

        public String getMode()
        {
            // valueOf(_value) maps back to this same constant because every constant has a
            // distinct value, so this switch is on the constant itself. OnDemandTelehealth and
            // CampaignsScheduling share the "Scheduling" mode with plain scheduling.
            switch (valueOf(_value))
            {
                case Scheduling:
                    return "Scheduling";
                case Reschedule:
                    return "Reschedule";
                case CareTeamDirectScheduling:
                    return "CareTeamDirectScheduling";
                case CareTeamApptRequest:
                    return "CareTeamApptRequest";
                case MessageScheduling:
                    return "MessageAppointmentMake";
                case OnDemandTelehealth:
                case CampaignsScheduling:
                    return "Scheduling";
                case TicketScheduling:
                    return "Ticket";
                // Only Unknown reaches here; onIntentReceive finishes before asking for a login
                // token in that case, so a null mode is never sent.
                default:
                    return null;
            }
        }

        public int getValue()
        {
            return _value;
        }
    }

    /**
     * Key to store the type of scheduling when passing to the Intent
     */
    public static final String EXTRA_MODE = "epic.mychart.android.library.appointments.WebSchedulingActivity#extramode";
    private static final String VISIT_DETAILS_KEY = "visitdetails";
    private static final String SCHEDULED_KEY = "scheduled";
    private WebSchedulingType _schedulingType;

    /**
     * This is compared, ignoring case, with the "mode" query parameter of completed pages so that
     * on-demand telehealth shows no "requested" toast.
     */
    public static final String QUICKSCHEDULE_KEY = "OnDemandTelehealth";

    /**
     * Returns an intent to start the WebSchedulingActivity for message scheduling
     * @param context to start the activity
     * @param messageId of the message
     * @param workflow of the message scheduling
     * @return message scheduling Intent.
     */
    public static Intent makeMessageSchedulingIntent(Context context, String messageId, String workflow)
    {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        intent.putExtra(EXTRA_MODE, WebSchedulingType.MessageScheduling.getValue());
        ArrayList<Parameter> params = new ArrayList<Parameter>();
        params.add(new Parameter("mid", messageId));
        params.add(new Parameter("task", workflow));
        intent.putParcelableArrayListExtra(EXTRA_PARAMETERS, params);

        return intent;
    }

    /**
     * Returns an Intent to start the WebSchedulingActivity for appointments based off of  a virtual visit ticket
     * @param context to start the activity
     * @param ticketId of the ticket, may be empty
     * @return Intent
     */
    public static Intent makeTicketSchedulingIntent(Context context, String ticketId)
    {
        Intent intent =  new Intent(context, WebSchedulingActivity.class);
        intent.putExtra(EXTRA_MODE, WebSchedulingType.TicketScheduling.getValue());
        // When the ticket id is null or empty, no parameters extra is attached at all, not even an
        // empty list.
        if (!StringUtil.isNullOrEmpty(ticketId)) {
            ArrayList<Parameter> params = new ArrayList<>();
            params.add(new Parameter("ticketId", ticketId));
            intent.putParcelableArrayListExtra(EXTRA_PARAMETERS, params);
        }


        return intent;
    }

    /**
     * Returns an Intent to start the WebSchedulingActivity for care team scheduling
     * @param context to start the activity
     * @param provider to schedule with
     * @return Intent for care team scheduling
     */
    public static Intent makeCareTeamSchedulingIntent(Context context, Provider provider)
    {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        // Providers that allow direct scheduling get the direct mode. All others go through an
        // appointment request, and both modes receive the same "prov" parameter.
        if (provider.canDirectSchedule())
        {
            intent.putExtra(EXTRA_MODE, WebSchedulingType.CareTeamDirectScheduling.getValue());
        }
        else
        {
            intent.putExtra(EXTRA_MODE, WebSchedulingType.CareTeamApptRequest.getValue());
        }
        ArrayList<Parameter> params = new ArrayList<Parameter>();
        params.add(new Parameter("prov", provider.getId()));
        intent.putParcelableArrayListExtra(EXTRA_PARAMETERS, params);
        return intent;
    }

    /**
     * Returns an intent to start the WebSchedulingActivity for rescheduling
     * @param context to start the activity
     * @param appointmentCSN of the appointment being rescheduled
     * @return rescheduling Intent
     */
    public static Intent makeReschedulingIntent(Context context, String appointmentCSN)
    {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        intent.putExtra(EXTRA_MODE, WebSchedulingType.Reschedule.getValue());
        ArrayList<Parameter> params = new ArrayList<Parameter>();
        params.add(new Parameter("csn", appointmentCSN));
        intent.putParcelableArrayListExtra(EXTRA_PARAMETERS, params);
        return intent;
    }

    /**
     * Returns an intent to start the WebSchedulingActivity for Campaigns scheduling
     * @param context to start the activity
     * @param card to be scheduled
     * @return Campaigns scheduling Intent
     */
    public static Intent makeCampaignSchedulingIntent(Context context, CampaignCard card) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        intent.putExtra(EXTRA_MODE, WebSchedulingType.CampaignsScheduling.getValue());
        ArrayList<Parameter> params = new ArrayList<>();
        String workflow = card.getActionButton().getSchedulingWorkflow();
        // A workflow is added only if it is non-empty, but a blank reason for visit is skipped as
        // well.
        if (!StringUtil.isNullOrEmpty(workflow)) {
            params.add(new Parameter("workflow", workflow));
        }
        String selRfvId = card.getActionButton().getCampaignSchedulingReasonForVisit();
        if (!StringUtils.isNullOrWhiteSpace(selRfvId)) {
            // When the card preselects a reason for visit, the reason step is hidden as well.
            // campaignID is always sent.
            params.add(new Parameter("selRfvId", selRfvId));
            params.add(new Parameter("rfvStep", "hide"));
        }
        params.add(new Parameter("campaignID", card.getCampaignID()));
        intent.putParcelableArrayListExtra(EXTRA_PARAMETERS, params);
        return intent;
    }

    @Override
    protected void onIntentReceive()
    {
        _buttonCode = 1;
        _loader = findViewById(R.id.Loading_Container);
        ArrayList<Parameter> params = new ArrayList<Parameter>();

        //Start scheduling webview based on mode.
        _schedulingType = WebSchedulingType.Scheduling;
        // With no extras at all the type stays Scheduling. With extras but no EXTRA_MODE, getInt
        // returns 0, which also maps to Scheduling.
        if (this.getIntent().getExtras() != null)
        {
            _schedulingType = WebSchedulingType.valueOf(this.getIntent().getExtras().getInt(EXTRA_MODE));
            if(_schedulingType == WebSchedulingType.Unknown)
            {
                finishOnServerError();
                return;
            }
        }

        if (_schedulingType == WebSchedulingType.Reschedule)
        {
            _viewTitle = getString(R.string.wp_futureappointment_rescheduletitle);
        }
        else if (_schedulingType == WebSchedulingType.OnDemandTelehealth) {
            _viewTitle = BaseFeatureType.QUICKSCHEDULE.getName(this);
        }
        else
        {
            _viewTitle = BaseFeatureType.WEB_SCHEDULE_APPOINTMENT.getName(this);
        }

        // This is null when the intent carries no EXTRA_PARAMETERS, for example a ticket intent
        // built with an empty ticket id.
        params = _intent.getParcelableArrayListExtra(EXTRA_PARAMETERS);

        try
        {
            //now get the login token.
            WebPageService.getLoginToken(_schedulingType.getMode(), params, true, new WebPageService.IOnGetLoginTokenListener()
            {
                @Override
                public void onGetLoginToken(final String result)
                {
                    parseLoginTokenResponse(result);

                    // A token response that leaves no usable base URL is treated as a server
                    // error: show a toast and close instead of loading a blank page.
                    if(!StringUtils.isNullOrWhiteSpace(_baseUrl))
                    {
                        buildWebView();
                    }
                    else
                    {
                        Toast.makeText(WebSchedulingActivity.this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }

                @Override
                public void onNotGetLoginToken(CallInformation information)
                {
                    handleFailedTask(information, true);
                }
            });
        }
        catch (IOException e)
        {
            //creating callInformation to handleFailedTask
            CallInformation callInfo = new CallInformation();
            callInfo.setException(e);
            handleFailedTask(callInfo, true);
        }
    }

    @Override
    protected void setupBasicLayout()
    {
        setTitle(_viewTitle);
    }

    @Override
    protected void checkTaskStatus(String url)
    {
        // Once the activity is marked to finish, later page loads are ignored.
        if(!_shouldFinish){
            //only do some cleanup after the scheduling is done but before visit details can be due to redirect
            Uri workFlowCompleteUri = Uri.parse(url);
            String workflowComplete = workFlowCompleteUri.getQueryParameter("workflowcomplete");
            String modeParam = workFlowCompleteUri.getQueryParameter("mode");
            String scheduledParam = workFlowCompleteUri.getQueryParameter(SCHEDULED_KEY);
            String visitListParam = workFlowCompleteUri.getQueryParameter("visitslist");
            String orgID = workFlowCompleteUri.getQueryParameter("xorgid");

            // The workflow is complete only if workflowcomplete is exactly "1" or the mode is
            // visitdetails in any letter case.
            if(((workflowComplete != null) && workflowComplete.equals("1")) || VISIT_DETAILS_KEY.equalsIgnoreCase(modeParam))
            {
                //Appointments have changed, so the cached geolocation info is no longer up to date
                AppointmentLocationManager.setGeolocationInfoUpToDate(false);

                AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());

                //If scheduling, show a toast saying it that way; otherwise, they must have requested
                if(_schedulingType != WebSchedulingType.Reschedule)
                {
                    if("apptmake".equalsIgnoreCase(modeParam))
                    {
                        Toast.makeText(this, R.string.wp_slotreview_scheduled, Toast.LENGTH_SHORT).show();
                    }
                    else if (scheduledParam == null
                            && !QUICKSCHEDULE_KEY.equalsIgnoreCase(modeParam))
                    {
                        Toast.makeText(this, R.string.wp_webscheduling_requested, Toast.LENGTH_SHORT).show();
                    }
                }

                //Only launch the appointment details if we truly scheduled.
                String eCSN = workFlowCompleteUri.getQueryParameter("eCSN");
                if(eCSN == null)
                {
                    eCSN = workFlowCompleteUri.getQueryParameter("csn");
                }
                // The page can report completion more than once, for example through a redirect.
                // This flag makes sure only the first report opens details or returns a result.
                if(!StringUtil.isNullOrEmpty(eCSN) && !_hasSchedulingLaunched)
                {
                    if (_schedulingType == WebSchedulingType.Reschedule)
                    {
                        // The rescheduled appointment's identifier is sent back to the caller in
                        // the result intent under "eCSN".
                        Intent intent = new Intent();
                        intent.putExtra("eCSN", eCSN);
                        setTaskDone(true, intent);
                    }
                    else
                    {
                        if (Session.isFeatureEnabled("APPTDETAILS"))
                        {
                            // The overload that takes an organization id is used only when xorgid
                            // is present and non-empty.
                            if(!StringUtil.isNullOrEmpty(orgID)) {
                                startActivity(FutureAppointmentActivity.makeIntent(this, eCSN, true, orgID, true));
                            }
                            else {
                                startActivity(FutureAppointmentActivity.makeIntent(this, eCSN, true, true));
                            }
                        }
                        /*
                        * finish the activity if we scheduled the appointment.  Do this so that the user
                        * don't end up in the scheduling activity causing the phone to rerun the process.
                        */
                        if (VISIT_DETAILS_KEY.equalsIgnoreCase(modeParam))
                        {
                            finish();
                        }
                        setTaskDone(true);
                    }
                    _hasSchedulingLaunched = true;
                }
                else
                {
                    // This branch also runs for later completion reports after details were
                    // already launched. It then opens the appointment list only if visitslist is
                    // set.
                    if (!StringUtil.isNullOrEmpty(visitListParam)) {
                        this.startActivity(new Intent(this, AppointmentsActivity.class));
                    }
                    setTaskDone(true);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        if (!_overrideOSButton) {
            finish();
        }
        else if (!_jsWorking.getAndSet(true))
        {
            _buttonClicked = true;
            tryClosePopup();
        }
    }

    /**
     * These commands will be used for closing the datepicker
     */
    protected final String _jsExistCalendarPopup = "$('#calendar').length";
    /**
     * The script clicks the last anchor inside #calendar to close the date picker. If that throws,
     * for example because there are no anchors, it falls back to Android.closeWindow.
     */
    protected final String _jsCloseCalendarPopup = "try"
            + "{var calendarAnchors = $('#calendar a'); calendarAnchors[calendarAnchors.length-1].click();}"
            + "catch(err)"
            + "{Android.closeWindow();}";

    /**
     * Closes the calendar popup if it is shown, otherwise goes back
     */
    protected void tryClosePopup()
    {
        // The listener is registered before the probe script is loaded so that it is in place when
        // Android.findElement reports back.
        _webAppInterface.setElementFindListener(new WebAppInterface.IOnElementFindListener()
        {
            @Override
            public void onElementNotFound()
            {
                tryGoBack();
            }

            @Override
            public void onElementFound()
            {
                loadUrlOnUiThread("javascript:(function(){" + _jsCloseCalendarPopup + "})()");
            }
        });
        loadUrlOnUiThread("javascript:(function(){Android.findElement(" + _jsExistCalendarPopup + ");})()");
    }

    //Used to avoid launching the appointment details more than once.
    private boolean _hasSchedulingLaunched = false;
}
