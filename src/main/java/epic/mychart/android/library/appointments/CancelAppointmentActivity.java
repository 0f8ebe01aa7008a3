/*
 * Screen that cancels the appointment passed in the "appointment" extra, either directly or by
 * sending a cancel request. In direct mode doLoad fetches cancellation details (linked
 * appointments, reasons, comment and reason rules), and displayData builds the reason dropdown and
 * linked list from them. In request mode the form shows at once. The cancel button runs
 * tryCancellation, doCancelTask and buildCancelXml, posts the XML, and finalizeCancellation sets
 * result 101 with the cancelled Dats. The details survive configuration changes as the
 * non-configuration instance, and the reason index survives as saved state.
 */
package epic.mychart.android.library.appointments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.customviews.NoDefaultDropdown;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.messages.ToastingLengthFilter;
import epic.mychart.android.library.sharedmodel.WebServiceResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Fields set in onCreate and setupBasicLayout are read by the load, display and cancel steps, so
 * those steps assume the layout was already set up.
 */
public class CancelAppointmentActivity extends TitledMyChartActivity
{
    // Member variables
    private Appointment _appointmentDetails;
    /**
     * getSelected returns -1 when no reason is chosen, and that value is what packInstanceState
     * saves.
     */
    private NoDefaultDropdown _reasonsDropDown;
    /**
     * The entries follow the dropdown's order after a blank first entry is dropped, so a dropdown
     * index picks the matching CancelReason here.
     */
    private List<CancelReason> _reasons;
    private EditText _txtComments;
    private CustomButton _cancelButton;
    private View _cancelLoader;
    private View _cancelContainer;

    /**
     * This is set only when the cancellation details arrive from the server. Together with the
     * restore flags, it decides when isDataReady is true.
     */
    private boolean _dataLoaded;

    /**
     * These are the direct-cancel details from the server. They are handed back through
     * packNonConfigurationInstance so a rotation does not refetch them.
     */
    private LinkedAppointments _cancellationDetails;
    /**
     * buildCancelXml rebuilds this list. finalizeCancellation returns it in the result intent
     * under "extras_canceled_appts".
     */
    private ArrayList<String> _cancelledDats;

    private boolean _direct;

    /**
     * Holds the reason index restored from saved state until displayData applies it to the
     * dropdown. The value -1 means no reason.
     */
    private int _selectedReason = -1;

    /**
     * This is set at the end of displayData and reported through isDataDisplayed.
     */
    private boolean _dataDisplayed;
    /**
     * This is true only when a non-null details object came back from the previous configuration.
     */
    private boolean _nonConfigStateRestored;
    private boolean _instanceStateRestored;

    private static final String PARCEL_SELECTEDREASON = "PARCEL_SELECTEDREASON";
    /**
     * The same limit feeds both the length filter and the number in its warning text.
     */
    private static final int MAX_COMMENT_LENGTH = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retrieve appt from extras
        _appointmentDetails = getIntent().getExtras().getParcelable("appointment");

        // Only a direct appointment can be directly canceled
        _direct = (Session.isFeatureEnabled("APPTDIRCANCEL") ||
                _appointmentDetails.isExternal() && _appointmentDetails.isCancelDirectAllowed()) &&
                getIntent().getExtras().getBoolean("isDirCancel");

        // By now _direct is true only when the isDirCancel extra is true and either APPTDIRCANCEL
        // is on or the appointment is external and allows direct cancel. For example, an external
        // appointment that allows direct cancel, opened with isDirCancel true, is direct even when
        // APPTDIRCANCEL is off.
        if (!Session.isFeatureEnabled("APPTCANCEL")
                && !Session.isFeatureEnabled("APPTDIRCANCEL")
                && !_appointmentDetails.isExternal()
                && (_appointmentDetails.isCancelDirectAllowed() || _appointmentDetails.isCancelRequestAllowed()))
        {
            // Returning right after finish skips setting the default result and the rest of
            // onCreate.
            finish();
            return;
        }

        // Any exit other than a successful cancel therefore reports RESULT_CANCELED. On success,
        // finalizeCancellation replaces this with code 101.
        setResult(Activity.RESULT_CANCELED, new Intent());
    }

    @Override
    protected int layoutID()
    {
        return R.layout.wp_apt_cancel_appointment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The audit uses the direct-cancel log type in both modes and still lets the base
            // class handle the key.
            GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.AppointmentDirCancel, AuditLogItem.CommandActionType.Put, "did not cancel"));
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void doLoad()
    {
        // Only direct mode needs server data. Request mode just swaps the loading view for the
        // form.
        if (_direct) // direct cancel requires loading the cancellation details
        {
            loadCancellationDetails();
        }
        else
        {
            _cancelLoader.setVisibility(View.GONE);
            _cancelContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void packInstanceState(Bundle bundle) {
        // The dropdown may not exist yet if state is saved early, so -1 is stored then, meaning no
        // reason.
        bundle.putInt(PARCEL_SELECTEDREASON, _reasonsDropDown != null ? _reasonsDropDown.getSelected() : -1);
    }

    @Override
    protected void unpackInstanceState(Bundle bundle) {
        // packInstanceState always writes this key, so the restored value is either a dropdown
        // index or -1.
        _selectedReason = bundle.getInt(PARCEL_SELECTEDREASON);
        _instanceStateRestored = true;
    }

    @Override
    protected Object packNonConfigurationInstance() {
        // This is the object unpackNonConfigurationInstance receives after a configuration change.
        // It is null if details were never loaded.
        return _cancellationDetails;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object lastNonConfigInstance) {
        // A null object leaves the restore flag false, so direct mode counts as not ready and data
        // must be loaded again.
        if (lastNonConfigInstance != null) {
            _cancellationDetails = (LinkedAppointments)lastNonConfigInstance;
            _nonConfigStateRestored = true;
        }

        return _nonConfigStateRestored;
    }

    @Override
    protected void setupBasicLayout() {
        // Set background
        findViewById(R.id.wp_cancel_root).setBackgroundColor(Session.getBackgroundColor());

        // Set up custom view classes
        _cancelLoader = findViewById(R.id.wp_cancelAppt_loadingDialog);
        // The form container starts hidden behind _cancelLoader. doLoad or displayData flips the
        // two views.
        _cancelContainer = findViewById(R.id.wp_cancel_views);
        _cancelContainer.setBackgroundColor(Session.getBackgroundColor());
        // The dropdown shows wp_cancelappt_selectcancelreason until a reason is picked. For a
        // required reason, setupDirectCancellationLayout swaps in a different label.
        _reasonsDropDown = new NoDefaultDropdown<>((TextView)findViewById(R.id.CancelAppt_Reasons),
                R.string.wp_cancelappt_selectcancelreason);
        _txtComments = (EditText)findViewById(R.id.CancelAppt_MessageBody);

        // Fix background and border color for a EditText
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the comment box gets a bordered background whose 1-pixel
            // stroke is recoloured with the session tint.
            _txtComments.setBackgroundResource(R.drawable.wp_text_area_border);
            GradientDrawable cancelBackground = ((GradientDrawable)_txtComments.getBackground());
            cancelBackground.setStroke(1, Session.getTintColor());
        }

        // The activity itself is registered as the TextWatcher for the comment box.
        _txtComments.addTextChangedListener(this);
        _cancelButton = (CustomButton)findViewById(R.id.CancelAppt_CancelButton);

        // Fill layout
        setupLayout();

        // setupLayout and setupListeners run only after every view field above is assigned,
        // because both use _cancelButton, _txtComments and _reasonsDropDown.
        setupListeners();
    }

    @Override
    protected void displayData() {
        // Fill layout for direct cancel after details have been pulled from server
        if (_direct) {
            // This step needs _cancellationDetails, which is present here only after a load or a
            // non-configuration restore.
            setupDirectCancellationLayout();
        }

        _cancelLoader.setVisibility(View.GONE);
        _cancelContainer.setVisibility(View.VISIBLE);

        // Restore selected reason
        _reasonsDropDown.setSelected(_selectedReason);

        // Marking the data displayed stops isDataDisplayed from reporting that the form still
        // needs filling.
        _dataDisplayed = true;
    }

    @Override
    protected boolean isDataDisplayed() {
        return _dataDisplayed;
    }

    @Override
    protected boolean isDataReady() {
        // Direct mode is ready after a fresh load, or when both the details object and the saved
        // state were restored. Request mode needs only restored saved state. For example, a
        // rotation in direct mode with details retained sets both flags, so nothing is refetched.
        return ((_direct && ((_nonConfigStateRestored && _instanceStateRestored) || _dataLoaded)) || (!_direct && _instanceStateRestored));
    }

    /**
     * Builds the XML necessary to send an appointment cancellation request to the server.
     *
     * @param reason The ID of the reason selected.
     * @param comment The comment entered.
     *
     * @return An XML request for an appointment cancellation.
     */
    private String buildCancelXml(String reason, String comment)
    {
        String ret;

        try
        {
            // The cancel XML uses the 2010 service namespace, while the 2018 details request sets
            // its own.
            CustomXmlSerializer xmlSerializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2010_Service);
            // Rebuilding the list on every call keeps a second attempt from repeating Dats.
            _cancelledDats = new ArrayList<>();
            // The chosen appointment always comes first, followed by any linked appointments in
            // server order.
            _cancelledDats.add(_appointmentDetails.getDat());

            // Add in all affected linked appointments
            if (_direct && _cancellationDetails.getLinkedAppointments() != null && _cancellationDetails.getLinkedAppointments().containsListObjects())
            {
                // In direct mode every linked appointment is cancelled with the main one. For
                // example, one main appointment and two linked ones give three
                // AppointmentToRequestCancel entries.
                for (Appointment a : _cancellationDetails.getLinkedAppointments().getObjectList())
                {
                    String dat = a.getDat();
                    _cancelledDats.add(dat);
                }
            }

            // Start the XML
            xmlSerializer.startDocument();
            xmlSerializer.startTag("CancelAppointment");

            xmlSerializer.startTag("Appointments");

            for (String dat : _cancelledDats)
            {
                // Write the appointment to cancel
                xmlSerializer.startTag("AppointmentToRequestCancel");
                // Each appointment is identified to the server only by its Dat.
                xmlSerializer.writeTag("Dat", dat);
                xmlSerializer.endTag("AppointmentToRequestCancel");
            }

            // End the Appointments tag
            xmlSerializer.endTag("Appointments");

            // Write the reason, comment and organization info
            xmlSerializer.writeTag("Reason", reason);
            // This is empty when the server disallows comments in direct mode, because
            // doCancelTask clears it beforehand.
            xmlSerializer.writeTag("Comment", comment);
            xmlSerializer.writeTag("IsExternal", Boolean.toString(_appointmentDetails.isExternal()));
            // The organization ID and IsExternal flag come from the appointment itself, not from
            // the cancellation details.
            xmlSerializer.writeTag("OrganizationId", _appointmentDetails.getOrganizationInfo().getOrganizationID());

            xmlSerializer.endTag("CancelAppointment");
            xmlSerializer.endDocument();

            ret = xmlSerializer.toString();
        }
        catch (Exception ex)
        {
            // A serialization error is wrapped in a CallInformation and reported through
            // handleFailedTask.
            CallInformation callInfo = new CallInformation();
            callInfo.setException(ex);
            this.handleFailedTask(callInfo, false);
            // The empty string is the signal doCancelTask checks to stop without posting.
            ret = "";
        }

        return ret;
    }

    /**
     * Sets all of the layout values.
     */
    @SuppressLint("SetTextI18n")
    private void setupLayout()
    {
        // Set title
        setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(this));

        // Set the info from the row
        TextView txtApptTitle = (TextView)findViewById(R.id.CancelAppt_ApptTitle);
        // getVisitTypeName takes the context, so the visit type label is resolved through it.
        txtApptTitle.setText(_appointmentDetails.getVisitTypeName(this));

        txtApptTitle.setTextColor(Session.getTintColor());

        TextView txtProviderName = (TextView)findViewById(R.id.CancelAppt_ProviderName);

        if (_appointmentDetails.getProvider() != null)
        {
            // The provider line stays empty when the appointment has no provider.
            txtProviderName.setText(_appointmentDetails.getProvider().getName());
        }

        txtProviderName.setTextColor(Session.getTintColor());

        TextView txtDateTime = (TextView) findViewById(R.id.CancelAppt_DateTime);

        // Telemedicine appointments are shown in the device's time zone
        TimeZone timeZone = _appointmentDetails.isTelemedicine() ? TimeZone.getDefault() : _appointmentDetails.getTimeZone();
        // When the time is TBD, only the date is shown. Otherwise date and time are shown in the
        // zone chosen above.
        txtDateTime.setText(DateUtil.dateToString(this, _appointmentDetails.getDate(),
                _appointmentDetails.isTimeTbd() ? DateUtil.DateFormatType.DATE : DateUtil.DateFormatType.DATETIME,
                timeZone));

        if (_appointmentDetails.isOnDemandVideoVisit())
        {
            // On-demand video visits show no date or time line at all.
            txtDateTime.setVisibility(View.GONE);
        }

        // Add the signature if it has been enabled
        String signature = Storage.getUserSettingString(getString(R.string.wp_key_preferences_signature));

        // The signature setting is checked by length, and two blank lines go before it so the user
        // types above the signature.
        if (signature.length() > 0)
        {
            _txtComments.setText("\n\n" + signature);
        }

        //Do not allow more than 1000 characters in the message
        InputFilter lengthFilter = new ToastingLengthFilter(this, MAX_COMMENT_LENGTH, String.format(getString(R.string.wp_cancelappt_commentlengthwarning), String.valueOf(MAX_COMMENT_LENGTH)));
        InputFilter charSetFilter = new CharacterSetInputFilter(this);
        // Both filters run on every edit: the length filter enforces MAX_COMMENT_LENGTH with a
        // warning, and the character-set filter applies after it.
        _txtComments.setFilters(new InputFilter[] { lengthFilter, charSetFilter });

        // Request mode enables the button and shows comments at once. Direct mode keeps the button
        // off until the details decide.
        if (!_direct)
        {
            setCancelButtonEnabled(true);
            _txtComments.setVisibility(View.VISIBLE);
        }
        else
        {
            setCancelButtonEnabled(false);
        }
    }

    /**
     * Sets the layout for a direct appointment cancel.
     */
    private void setupDirectCancellationLayout()
    {
        // The comment box stays hidden in direct mode unless the server allows comments.
        if (_cancellationDetails.allowComments())
        {
            _txtComments.setVisibility(View.VISIBLE);
        }

        // When a reason is required, the button starts disabled and the dropdown label says a
        // reason is required. Otherwise the user can cancel straight away.
        if (!_cancellationDetails.isCancelReasonRequired())
        {
            setCancelButtonEnabled(true);
        }
        else
        {
            _reasonsDropDown.getButton().setText(R.string.wp_cancelappt_selectcancelreasonrequired);
            setCancelButtonEnabled(false);
        }

        // The linked list is built before the reasons, and it only appears when linked
        // appointments exist.
        setupLinkedAppointmentList();

        // With no reasons object, the reason section stays hidden and no dropdown items are set.
        if (_cancellationDetails.getCancelReasons() != null)
        {
            // Set up reasons drop down list
            _reasons = _cancellationDetails.getCancelReasons().getObjectList();

            if (_reasons.size() > 0)
            {
                // If the first element (i.e. "Select reason for cancellation") is blank, skip that option
                if (_reasons.get(0).getName().length() == 0)
                {
                    // Dropping the blank entry keeps dropdown indexes aligned with _reasons. For
                    // example, server reasons ["", "Sick", "Conflict"] give dropdown items Sick
                    // and Conflict, so index 1 maps to Conflict.
                    _reasons.remove(0);
                }

                // The names are copied in order so each position matches _reasons.
                List<String> nameList = new ArrayList<>(_cancellationDetails.getCancelReasons().getObjectList().size());

                for (CancelReason reason : _reasons)
                {
                    nameList.add(reason.getName());
                }

                // Save our new list
                _reasonsDropDown.setItems(nameList);

                _reasonsDropDown.getButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the dropdown button hands the activity and the view to the
                        // dropdown's own onClick.
                        _reasonsDropDown.onClick(CancelAppointmentActivity.this, v);
                    }
                });

                _reasonsDropDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Choosing any reason enables the cancel button.
                        setCancelButtonEnabled(true);
                    }
                });

                // The reason section is shown only when at least one reason remains after the
                // blank entry is removed.
                findViewById(R.id.wp_reason_root).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Populates the list view with all the Linked appointments.
     */
    private void setupLinkedAppointmentList()
    {
        // Fill the list of linked appointments
        ObjectList<Appointment> linkedAppointments = _cancellationDetails.getLinkedAppointments();

        // Without linked appointments the expandable list is never filled or shown.
        if (linkedAppointments != null && linkedAppointments.containsListObjects())
        {
            int index;
            ArrayList<Appointment> theLinkedAppointments = linkedAppointments.getObjectList();

            // The adapter has a single group row labelled wp_cancelappt_linkedapptsbtn, and every
            // linked appointment is a child of it.
            ArrayList<Map<String, String>> groupData = new ArrayList<>();
            HashMap<String, String> item = new HashMap<>();

            // Set the rest of the data to child items
            List<List<Map<String, Appointment>>> childData = new ArrayList<>();
            // This one child list belongs to the single group and collects one map per linked
            // appointment.
            List<Map<String, Appointment>> childDataItem = new ArrayList<>();

            item.put("name", getString(R.string.wp_cancelappt_linkedapptsbtn));
            groupData.add(item);
            childData.add(childDataItem);

            // Fill children
            for (index = 0; index < theLinkedAppointments.size(); index++)
            {
                Appointment appointment = theLinkedAppointments.get(index);

                Map<String, Appointment> child = new HashMap<>();
                childDataItem.add(child);
                // Each child map holds the Appointment object under "name". getChildView reads it
                // back instead of using adapter text binding.
                child.put("name", appointment);
            }

            ExpandableListView linkedAppointmentsExpandableListView = (ExpandableListView)findViewById(R.id.CancelAppt_LinkedAppts);

            // Add the rows to the list
            ExpandableListAdapter adapter = new SimpleExpandableListAdapter(this, groupData, R.layout.wp_list_item_group, new String[] { "name" }, new int[] { R.id.ListItem_Text }, childData, 0, null, new int[] {  })
            {
                // The default child binding is empty: child layout 0, no keys and no view IDs. So
                // each child view is filled here from the Appointment in its map.
                @Override
                public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
                {
                    // Get super
                    View rowView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

                    // Get views
                    TextView txtTitle = (TextView)rowView.findViewById(R.id.ListItem_Title);
                    TextView txtSubTitle = (TextView)rowView.findViewById(R.id.ListItem_SubTitle);
                    TextView txtDate = (TextView)rowView.findViewById(R.id.ListItem_Date);

                    // Get the data
                    HashMap<String, Appointment> rowData = (HashMap<String, Appointment>)getChild(groupPosition, childPosition);
                    // This is the Appointment stored under "name" in setupLinkedAppointmentList.
                    Appointment appt = rowData.get("name");

                    // Make necessary views visible
                    txtTitle.setVisibility(View.VISIBLE);
                    txtSubTitle.setVisibility(View.VISIBLE);
                    txtDate.setVisibility(View.VISIBLE);

                    txtTitle.setText(appt.getVisitTypeName(getApplicationContext()));

                    if (appt.getProvider() != null)
                    {
                        txtSubTitle.setText(appt.getProvider().getName());
                    }

                    // Linked appointments use the relative date format, while the main appointment
                    // uses date or date and time.
                    txtDate.setText(DateUtil.dateToString(rowView.getContext(), appt.getDate(), DateUtil.DateFormatType.RELATIVE));
                    // Marking each row clickable makes it consume taps itself.
                    rowView.setClickable(true);

                    return rowView;
                }

                @Override
                public View newChildView(boolean isLastChild, ViewGroup parent)
                {
                    LayoutInflater inflater = getLayoutInflater();
                    // Child rows are inflated from wp_list_item, which has the title, subtitle and
                    // date views bound in getChildView.
                    return inflater.inflate(R.layout.wp_list_item, parent, false);
                }
            };

            // The list is only made visible after its adapter is attached.
            linkedAppointmentsExpandableListView.setAdapter(adapter);

            linkedAppointmentsExpandableListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets if the cancel button enabled or disabled.
     *
     * @param isEnabled Whether the confirm button should be enabled.
     */
    private void setCancelButtonEnabled(boolean isEnabled)
    {
        // Enabling and disabling goes through setPseudoEnabled on the CustomButton.
        _cancelButton.setPseudoEnabled(isEnabled);
    }

    /**
     * Sets the event handling for the view.
     */
    private void setupListeners()
    {
        // All taps go to tryCancellation, which applies the direct-mode checks before anything is
        // sent.
        _cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryCancellation();
            }
        });

        // Picking a reason from the dropdown enables the cancel button.
        _reasonsDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _cancelButton.setEnabled(true);
            }
        });
    }

    /**
     * Attempts to cancel the selected appointment (may prompt for a reason).
     */
    private void tryCancellation()
    {
        // Double check to make sure we are ready
        if (_direct && !this._dataLoaded && !_nonConfigStateRestored)
        {
            // Taps are ignored in direct mode until the details are loaded or restored.
            return;
        }

        // Make sure reason was selected with direct cancel (request doesn't require a reason)
        if (_direct)
        {
            // The index is -1 when no reason has been chosen.
            int selectedReasonIndex = _reasonsDropDown.getSelected();

            // Only a required reason blocks the cancel. An optional one may be left unselected,
            // and doCancelTask then sends an empty reason.
            if (_cancellationDetails.isCancelReasonRequired() && selectedReasonIndex == -1)
            {
                displayOkAlert(R.string.wp_cancelappt_reasonrequiredmsg);
                return;
            }
        }

        // Reached in request mode always, and in direct mode once the details are present and any
        // required reason is chosen.
        doCancelTask();
    }

    /**
     * Attempts to load the details about a direct cancellation.
     */
    private void loadCancellationDetails()
    {
        // The appointment's Dat is the only identifier sent on the older path. The 2018 path also
        // sends organization info.
        String dat = _appointmentDetails.getDat();

        // When the XORG_TELEHEALTH 2018 feature is available, details come from the 2018 POST
        // instead of the getObject call below.
        if(Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.XORG_TELEHEALTH))
        {
            loadCancellationDetails2018(dat);
            return;
        }

        // Build request
        CustomAsyncTask<LinkedAppointments> task = new CustomAsyncTask<>(this, new IAsyncListener<LinkedAppointments>() {
            @Override
            public void onTaskCompleted(LinkedAppointments linkedAppointments)
            {
                // Store the cancellation details
                _cancellationDetails = linkedAppointments;
                // Setting the flag before displayData lets isDataReady report ready for this
                // direct-mode load.
                _dataLoaded = true;

                displayData();
            }

            @Override
            public void onTaskFailed(CallInformation callInfo)
            {
                // Load failures pass true to handleFailedTask, while cancel-post failures pass
                // false.
                handleFailedTask(callInfo, true);
            }
        });

        // The request uses the Dat as its one argument and parses the reply's LinkedAppointments
        // element into the result.
        task.getObject("linkedAppointments", new String[] { dat }, LinkedAppointments.class, "LinkedAppointments");
    }

    /**
     * The 2018 path posts an XML body and parses the LinkedAppointments element out of the
     * returned WebServiceResponse data.
     */
    private void loadCancellationDetails2018(String dat) {
        CustomAsyncTask<WebServiceResponse> task = new CustomAsyncTask<WebServiceResponse>(
                this,
                new IAsyncListener<WebServiceResponse>() {
                    public void onTaskCompleted(WebServiceResponse response) {
                        // Store the cancellation details
                    _cancellationDetails = XmlUtil.parseObject(response.getData(),
                            "LinkedAppointments",
                            LinkedAppointments.class);

                    // The flag and display steps match the older path, so both loads end in the
                    // same state.
                    _dataLoaded = true;
                    displayData();
                }

                public void onTaskFailed(CallInformation callInfo) {
                    handleFailedTask(callInfo, true);
                }
        });
        // This call uses the 2018 namespace, unlike the 2010 namespace of the cancel XML.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2018_Service);

        try {
            // Building the body can throw IOException. That failure is reported with false, the
            // same as cancel failures.
            String body = LinkedAppointments.GetLinkedAppointmentsRequestXML(
                    dat,
                    _appointmentDetails.getOrganizationInfo());
            task.setTaskType(WebServiceResponse.class);
            // The body is posted to linkedAppointments for the current patient index.
            task.post("linkedAppointments", body, Session.getPatientIndex());
        }
        catch (IOException ex) {
            CallInformation callInfo = new CallInformation();
            callInfo.setException(ex);
            handleFailedTask(callInfo, false);
        }
    }

    /**
     * Attempts to perform the cancellation (direct or request).
     */
    private void doCancelTask()
    {
        // The reason stays empty in request mode, and in direct mode when none was chosen.
        String reason = "";
        String comment = _txtComments.getText().toString();

        if (_direct)
        {
            int selectedReasonIndex = _reasonsDropDown.getSelected();

            // If a reason was selected, retrieve the ID
            if (selectedReasonIndex != -1)
            {
                // The dropdown index picks the matching CancelReason, and its ID is what gets
                // sent, not the name.
                reason = _reasons.get(_reasonsDropDown.getSelected()).getId();
            }

            // If the server doesn't accept comments, don't send any (ignore comment text)
            if (!_cancellationDetails.allowComments())
            {
                // Typed text, including any signature, is dropped when the server disallows
                // comments.
                comment = "";
            }
        }

        String body = buildCancelXml(reason, comment);
        // An empty body means buildCancelXml already reported the failure.
        if (body.isEmpty())
        {
            return;
        }

        // The task shows wp_cancelappt_canceling while it runs, and the raw reply goes to
        // finalizeCancellation.
        CustomAsyncTask<String> task = new CustomAsyncTask<>(this, getString(R.string.wp_cancelappt_canceling), new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String data)
            {
                finalizeCancellation(data);
            }

            @Override
            public void onTaskFailed(CallInformation callInfo)
            {
                handleFailedTask(callInfo, false);
            }
        });

        // Direct mode posts to cancelAppointment; request mode posts to cancelAppointmentRequest.
        // Both send the same XML shape.
        task.post(_direct ? "cancelAppointment" : "cancelAppointmentRequest", body, Session.getPatientIndex());
    }

    /**
     * Informs the user of success/failure, and takes proper action (returning or finishing)
     *
     * @param response Response from the cancel webservice call
     */
    private void finalizeCancellation(String response)
    {
        // A null reply takes the audit-and-finish path at the end.
        if (response != null)
        {
            // The reply's root element is "boolean", parsed into a CancelAppointmentResponse.
            CancelAppointmentResponse cancelApptResponse = XmlUtil.parseObject(response, "boolean", CancelAppointmentResponse.class);

            if (cancelApptResponse.isSuccess())
            {
                // The geofence data is now stale
                AppointmentLocationManager.setGeolocationInfoUpToDate(false);

                // Cancelled successfully
                Intent i = new Intent();
                // The caller receives every Dat sent, including linked ones, and whether the
                // cancel was direct.
                i.putExtra("extras_canceled_appts", _cancelledDats);
                i.putExtra("isDirCancel", _direct);

                // Result code 101 marks success for the caller and replaces the RESULT_CANCELED
                // set in onCreate.
                setResult(101, i);

                if (_direct)
                {
                    // The confirmation text differs: a direct cancel confirms the cancellation,
                    // while a request confirms it was sent.
                    Toast t = Toast.makeText(this, R.string.wp_cancelappt_directcancelconfirm, Toast.LENGTH_LONG);
                    t.show();
                }
                else
                {
                    Toast t = Toast.makeText(this, R.string.wp_cancelappt_requestcancelconfirm, Toast.LENGTH_LONG);
                    t.show();
                }

                // Invalidate the alerts cache for the current patient
                AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
                // The alerts cache for the current patient is invalidated before the screen
                // closes.
                finish();
            }
            else
            {
                // When the server refuses and the provider has a cancel phone number, the user is
                // offered a call to that number.
                if (_appointmentDetails != null && _appointmentDetails.getProvider() != null && _appointmentDetails.getProvider().getCancelPhone().length() > 0)
                {
                    DialogUtil.showYesNoDialog(this,
                            null,
                            getString(R.string.wp_futureappointment_calltocancel, _appointmentDetails.getProvider().getCancelPhone()),
                            getString(R.string.wp_futureappointment_makecall),
                            getString(R.string.wp_futureappointment_donotmakecall),
                            new DialogUtil.IOnTwoButtonClickListener() {
                                @Override
                                public void onYesClick(DialogInterface dialog, int whichButton) {
                                    // Make the cancellation phone call
                                    GenericUtil.makeCall(CancelAppointmentActivity.this, _appointmentDetails.getProvider().getCancelPhone());
                                }

                                @Override
                                public void onNoClick(DialogInterface dialog,
                                                      int whichButton) {
                                }

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Dismissing the dialog finishes the screen whether the user
                                    // chose to call or not.
                                    finish();
                                }
                            });
                }
                else
                {
                    // With no phone number to offer, only a failure alert with a title is shown.
                    displayOkAlert(R.string.wp_cancelappt_attempt_failure_message, R.string.wp_cancelappt_attempt_failure_title, true);
                }
            }
        }
        else
        {
            // Couldn't make request. Log and end activity with a failure indication.
            GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.AppointmentCancel, AuditLogItem.CommandActionType.Put, "failed to cancel appointment"));
            // The audit records the failed cancel, and the alert closes the screen once dismissed.
            displayOkAlertThenFinish(R.string.wp_cancelappt_failure);
        }
    }
}
