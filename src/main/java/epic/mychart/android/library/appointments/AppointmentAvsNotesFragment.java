package epic.mychart.android.library.appointments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.utilities.UnitUtil;

import java.util.List;

/**
 * A class representing a fragment which displays the contents of a visit summary from an appointment.
 */
public class AppointmentAvsNotesFragment extends MyChartFragment {
    // region Members - Resources

    /**
     * Key for finding the Appointment object held within the extras bundle
     */
    private static final String EXTRAS_APPOINTMENT_KEY = "epic.mychart.android.library.appointments$appointment";
    // endregion

    //region Members

    private ScrollView _root;
    private TextView _visitType;
    private TextView _date;
    private TextView _providerName;
    private TextView _deptName;
    private LinearLayout _visitSummary;
    private ImageView _extDataIcon;
    private TextView _extDataOrg;

    /**
     * Set from the arguments in onCreateView. It stays null when no appointment was supplied, and
     * displayDetails then hides the whole view.
     */
    private PastAppointment _appointment;
    /**
     * Set in onAttach and cleared in onDetach. PDF row taps call it, so it is only assigned while
     * the fragment is attached.
     */
    private IOnAvsPdfClickedListener _listener;
    //endregion

    //region Static functions

    /**
     * Creates and returns a fully initialized object instance
     * @param appt The Appointment this will represent
     * @return A new instance of the AppointmentAvsNotesFragment
     */
    public static AppointmentAvsNotesFragment newInstance(Appointment appt) {
        Bundle args = new Bundle();
        // The appointment travels in the arguments bundle so that it is restored when the fragment
        // is recreated. onCreateView reads it back from there.
        args.putParcelable(EXTRAS_APPOINTMENT_KEY, appt);
        AppointmentAvsNotesFragment frag = new AppointmentAvsNotesFragment();
        frag.setArguments(args);
        return frag;
    }
    //endregion

    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_apt_avs_notes_fragment, container, false);
        view.setBackgroundColor(Session.getBackgroundColor());

        _root = (ScrollView) view.findViewById(R.id.wp_PastAppointment_Parent);
        _root.setBackgroundColor(Session.getBackgroundColor());

        _visitType = (TextView) view.findViewById(R.id.wp_PastAppointment_VisitType);
        _date = (TextView) view.findViewById(R.id.wp_PastAppointment_Date);
        _providerName = (TextView) view.findViewById(R.id.wp_PastAppointment_ProviderName);
        _deptName = (TextView) view.findViewById(R.id.wp_PastAppointment_DepartmentName);
        _visitSummary = (LinearLayout) view.findViewById(R.id.wp_PastAppointment_VisitSummary);
        _extDataIcon = (ImageView) view.findViewById(R.id.wp_PastAppointment_ExtIcon);
        _extDataOrg = (TextView) view.findViewById(R.id.wp_PastAppointment_ExtOrg);

        // Read before the view is returned, because onViewCreated calls displayDetails right
        // after, and displayDetails needs _appointment.
        Bundle args = getArguments();
        if (args != null && args.containsKey(EXTRAS_APPOINTMENT_KEY)) {
            _appointment = args.getParcelable(EXTRAS_APPOINTMENT_KEY);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has returned, so every view field and _appointment are already
        // assigned.
        displayDetails();
    }

    /**
     * Determines what details and what parts of the view to show based on which features are enabled for the current patient.
     * Only shows details if this Appointment object has a PDF, if it is a service-area appointment, or if the
     * appointment details feature is enabled.
     */
    private void displayDetails() {
        // The root is made visible even when the APPTDETAILS check below fails. In that case the
        // header and summary keep whatever the layout inflated.
        if (_appointment != null) {
            _root.setVisibility(View.VISIBLE);
            // A null PDF list and an empty PDF list are treated the same. This test must match the
            // one in showData, which decides between PDFs and notes.
            if (_appointment.getAvsPdfs() == null || _appointment.getAvsPdfs().size() <= 0) { // No PDFs
                if (_appointment.isSurgery() || _appointment.isEdVisit()) { // Surgical or ED
                    if (Session.isFeatureEnabled("APPTDETAILS")) {
                        showData();
                    }
                } else { // it's a service-area appointment
                    showData();
                }
            } else { // There are PDFs, so always show.
                showData();
            }
        } else {
            _root.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the callback. Otherwise attaching throws, so a wrong
        // host shows up at attach time instead of at the first PDF tap.
        if (context instanceof IOnAvsPdfClickedListener) {
            _listener = (IOnAvsPdfClickedListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + IOnAvsPdfClickedListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _listener = null;
    }
    //endregion

    //region Displaying data

    /**
     * Shows the static data (data that doesn't need to be essentially re-loaded) for the Appointment
     * object like the date, name, date or visit type (basically, the "header" of the fragment).
     */
    private void showData() {
        // Set up data.
        Provider apptProvider = _appointment.getProvider();
        // Empty defaults are used when the appointment has no provider, so showIfPresent always
        // gets a value.
        String providerName = "";
        String providerDept = "";
        if (apptProvider != null)
        {
            providerName = apptProvider.getName();
            providerDept = apptProvider.getDepartmentName();
        }

        //Show visit type, provider, date, and department. Header attribute colors depend.
        if (GenericUtil.showIfPresent(_visitType, _appointment.getVisitTypeName(getContext())))
        {
            _visitType.setTextColor(Session.getPrimaryHeaderTextColor());
        }

        if (GenericUtil.showIfPresent(_providerName, providerName))
        {
            _providerName.setTextColor(Session.getPrimaryHeaderTextColor());
        }

        // If the appointment has no time, only the date is formatted. Otherwise the date and time
        // are shown.
        GenericUtil.showIfPresent(_date, DateUtil.dateToString(getContext(), _appointment.getDate(), _appointment.isTimeNull() ? DateUtil.DateFormatType.DATE : DateUtil.DateFormatType.DATETIME));
        GenericUtil.showIfPresent(_deptName, providerDept);

        // getOrganizationInfo() is dereferenced without a check, but only after the H2G feature
        // test passes. It must not be null for appointments reached with that feature on.
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && _appointment.getOrganizationInfo().isExternal())
        {
            _extDataIcon.setVisibility(View.VISIBLE);
            _extDataOrg.setVisibility(View.VISIBLE);
            _extDataOrg.setText(_appointment.getOrganizationInfo().getOrganizationName());
        }
        else
        {
            // Both views are hidden explicitly in every other case, not left to the layout.
            _extDataIcon.setVisibility(View.GONE);
            _extDataOrg.setVisibility(View.GONE);
        }

        // If PDFs exist, show them; otherwise show the other notes.
        if (_appointment.getAvsPdfs() != null && _appointment.getAvsPdfs().size() > 0) {
            showPdfList();
        } else {
            showOtherNotes();
        }
    }

    /**
     * Displays a list of available PDFs
     */
    private void showPdfList() {
        // One drawable is tinted once and shared by every PDF row.
        Drawable iconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.wp_icon_statements);
        UiUtil.colorifyDrawable(iconDrawable);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        List<AvsPdf> avsPdfs = _appointment.getAvsPdfs();
        for (int i = 0; i < avsPdfs.size(); i++) {
            // This final copy of i is what the click handler captures. The index passed to
            // onPdfClicked is the position in getAvsPdfs(), so the host must resolve it against
            // that same list.
            final int index = i;
            AvsPdf pdf = avsPdfs.get(index);
            // When item is clicked, request the PDF.
            displaySection(inflater, _visitSummary, null, pdf.toString(), iconDrawable, new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    _listener.onPdfClicked(index);
                }
            });
        }
    }

    /**
     * Displays the other notes for non-surgical and non-ED appointments
     */
    private void showOtherNotes() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // ED and surgical appointments only get here with APPTDETAILS on. They get a single "see
        // website" line instead of sections.
        if (!_appointment.isEdVisit() && !_appointment.isSurgery()) {
            // Loop through and display the corresponding data.
            PastAppointment.SectionType[] avsOrder = _appointment.getAvsOrder();
            for (PastAppointment.SectionType section : avsOrder) {
                switch (section) {
                    case ReasonForVisit:
                        int reasonsCt = _appointment.getReasonsForVisit().size();
                        // The header is chosen by the locale's plural rules. For example, one
                        // reason picks the singular, while zero or three pick the plural in
                        // English.
                        String reasonsTitle = getResources().getQuantityString(R.plurals.wp_pastappointment_reasons, reasonsCt);
                        displaySection(inflater, _visitSummary, reasonsTitle, _appointment.getReasonsForVisit());
                        break;
                    case Diagnosis:
                        int diagnosesCt = _appointment.getDiagnoses().size();
                        String diagnosesTitle = getResources().getQuantityString(R.plurals.wp_pastappointment_diagnosis, diagnosesCt);
                        displaySection(inflater, _visitSummary, diagnosesTitle, _appointment.getDiagnoses());
                        break;
                    case Medications:
                        int medsCt = _appointment.getMedications().size();
                        String medsTitle = getResources().getQuantityString(R.plurals.wp_pastappointment_medications, medsCt);
                        // Medications take their own path so they can be gated by MEDSREVIEW and
                        // can mark possible duplicates.
                        displayMedications(inflater, _visitSummary, medsTitle, _appointment.getMedications());
                        break;
                    case Vitals:
                        displayVitals(inflater, _visitSummary);
                        break;
                    case PatientInstructions:
                        String instructionsTitle = getString(R.string.wp_pastappointment_patientinstructions);
                        displaySection(inflater, _visitSummary, instructionsTitle, _appointment.getPatientInstruction());
                        break;
                    case FollowUp:
                        String followUpTitle = getString(R.string.wp_pastappointment_followupinstructions);
                        displaySection(inflater, _visitSummary, followUpTitle, _appointment.getFollowUpInstructions());
                        break;
                }
            }
        } else { // It's ED or Surgical
            displayNonSupportSection(inflater, _visitSummary);
        }
    }

    /**
     * Displays a section with a source of strings
     *
     * @param inflater Layout inflater
     * @param targetLayout The layout to add the view to
     * @param title The header title of the section
     * @param source The source of strings to loop through and add
     */
    private void displaySection(LayoutInflater inflater, ViewGroup targetLayout, String title, List<?> source) {
        // The header is always added, even for an empty list. An empty list then shows a single
        // "no data" line.
        LinearLayout resultLayout = sectionSetup(inflater, targetLayout, title, null);

        int sourceCount = source.size();
        if (sourceCount > 0) {
            // Loop through and add section items.
            for (int i = 0; i < sourceCount; i++) {
                // The separator is added before the blank-text check. So it appears for every item
                // after the first, whether or not that item's text is shown.
                if (i != 0) { // This isn't the first item, so add a separator
                    View v = inflater.inflate(R.layout.wp_thin_separator, targetLayout, false);
                    resultLayout.addView(v);
                }

                String dataString = source.get(i).toString();
                // Items whose toString is null, empty or whitespace are skipped here. The
                // single-string overload does not do this.
                if (!StringUtils.isNullOrWhiteSpace(dataString)) { // only add the view if it contains data
                    setSectionString(inflater, resultLayout, dataString);
                }
            }
        } else {
            // An empty string makes setSectionString show the no-data text.
            setSectionString(inflater, resultLayout, "");
        }
    }

    /**
     * Displays a section that does not yet have support within MyChart
     *
     * @param inflater Layout inflater
     * @param targetLayout The layout to place the view into
     */
    private void displayNonSupportSection(LayoutInflater inflater, ViewGroup targetLayout) {
        TextView tv = (TextView) inflater.inflate(R.layout.wp_apt_past_detail_item, targetLayout, false);
        tv.setText(R.string.wp_pastappointment_seewebsite);
        targetLayout.addView(tv);
    }

    /**
     * Displays a single section
     *
     * @param inflater Layout inflater
     * @param targetLayout The layout to place the view into
     * @param title The header title for the section
     * @param source The source string to set the text of the new view
     */
    private void displaySection(LayoutInflater inflater, ViewGroup targetLayout, String title, String source) {
        // Used for notes sections, so there is no icon and no click handler.
        displaySection(inflater, targetLayout, title, source, null, null);
    }

    /**
     * Displays a single section
     *
     * @param inflater Layout inflater
     * @param targetLayout The layout to place the view into
     * @param title The header title for the section
     * @param source The source string to set the text of the new view
     * @param icon The icon to display in the section. Null iff no icon.
     * @param listener The OnClickListener
     */
    private void displaySection(LayoutInflater inflater, ViewGroup targetLayout, String title, String source, Drawable icon, View.OnClickListener listener) {
        LinearLayout resultLayout = sectionSetup(inflater, targetLayout, title, icon);
        resultLayout.setOnClickListener(listener);

        // source must not be null, because setSectionString calls length() on it.
        setSectionString(inflater, resultLayout, source);
    }

    /**
     * Creates a new text view with the given, string parameter and adds it as a child to the container layout
     *
     * @param inflater Inflater object to create the view with
     * @param containerLayout The view to add this text view to
     * @param dataString The string to set this text view to
     */
    private void setSectionString(LayoutInflater inflater, LinearLayout containerLayout, String dataString) {
        TextView resultText = (TextView) inflater.inflate(R.layout.wp_apt_past_detail_item, containerLayout, false);
        // Only a zero-length string counts as missing here. Whitespace-only text is set as it is.
        if (dataString.length() > 0) { // Data exists
            resultText.setText(dataString);
        } else { // No data
            resultText.setText(R.string.wp_pastappointment_nodata);
            resultText.setTextColor(AndroidApi.getColor(getResources(), R.color.wp_PastAppointments_VitalLabelsTextColor));
        }
        containerLayout.addView(resultText);
    }

    /**
     * Inflates the section view, adds it to the container, and returns its item container
     *
     * @param inflater Layout inflater
     * @param targetLayout The layout to place the view into
     * @param title The header title to display in this section
     * @param icon The icon to display. Null iff none.
     * @return The LinearLayout that holds the section's items
     */
    private LinearLayout sectionSetup(LayoutInflater inflater, ViewGroup targetLayout, String title, Drawable icon) {
        // The view is inflated unattached and then added explicitly, so it goes to the end of
        // targetLayout.
        View v = inflater.inflate(R.layout.wp_apt_past_appointment_section, targetLayout, false);
        TextView headerView = (TextView) v.findViewById(R.id.PastAppointment_SectionHeader);
        // PDF rows pass a null title, which hides the header.
        if (title != null) {
            headerView.setText(title);
            headerView.setTextColor(Session.getSecondaryHeaderTextColor());
        } else {
            headerView.setVisibility(View.GONE);
        }
        ImageView iconView = (ImageView) v.findViewById(R.id.wp_item_image);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            iconView.setVisibility(View.GONE);
        }
        targetLayout.addView(v);
        // The returned container lives inside v, which is already attached. Items added to it show
        // up straight away.
        return (LinearLayout) v.findViewById(R.id.wp_appointment_detail_item_container);
    }

    /**
     * Displays all the vitals and their data
     *
     * @param inflater Layout inflater
     * @param targetLayout The layout to place the views into
     */
    private void displayVitals(LayoutInflater inflater, ViewGroup targetLayout) {
        Vitals vitals = _appointment.getVitals();

        // Add vitals template to superview
        View vitalsView = inflater.inflate(R.layout.wp_apt_pastappointment_vitals, targetLayout);

        // Set header
        TextView headerTextView = (TextView) vitalsView.findViewById(R.id.wp_appointment_past_vitals_header);
        headerTextView.setTextColor(Session.getSecondaryHeaderTextColor());
        // Plural form chosen by numOfVitals(). For example, 1 picks the singular header.
        headerTextView.setText(getResources().getQuantityString(R.plurals.wp_pastappointment_vitals, vitals.numOfVitals()));

        // In the no-data branch only the label's color is set. Its visibility comes from the
        // layout.
        TextView noDataLabel = (TextView) vitalsView.findViewById(R.id.PastAppointment_VitalsNoData);
        View vitalsGroup = vitalsView.findViewById(R.id.PastAppointment_Vitals);
        TextView bpTextView = (TextView) vitalsView.findViewById(R.id.PastAppointment_BPText);
        TextView pulseTextView = (TextView) vitalsView.findViewById(R.id.PastAppointment_PulseText);
        TextView tempTextView = (TextView) vitalsView.findViewById(R.id.PastAppointment_TempText);
        TextView respTextView = (TextView) vitalsView.findViewById(R.id.PastAppointment_RespirationText);
        TextView heightTextView = (TextView) vitalsView.findViewById(R.id.PastAppointment_HeightText);
        TextView weightTextView = (TextView) vitalsView.findViewById(R.id.PastAppointment_WeightText);

        if (vitals.hasData()) { // This vitals object has data, show it
            noDataLabel.setVisibility(View.GONE);
            vitalsGroup.setVisibility(View.VISIBLE);
            vitalsGroup.setBackgroundColor(Session.getBackgroundColor());

            bpTextView.setText(getVitalReading(vitals.getBloodPressure()));
            pulseTextView.setText(getVitalReading(vitals.getPulse()));
            // The temperature goes through fahrenheitToLocalizedTemp before the blank check. A
            // blank result from that conversion also shows the no-reading text.
            tempTextView.setText(getVitalReading(UnitUtil.fahrenheitToLocalizedTemp(vitals.getTemperature())));
            respTextView.setText(getVitalReading(vitals.getRespiration()));
            heightTextView.setText(getVitalReading(vitals.getHeight()));
            weightTextView.setText(getVitalReading(vitals.getWeight()));
        } else {
            vitalsGroup.setVisibility(View.GONE);
            noDataLabel.setTextColor(AndroidApi.getColor(getResources(), R.color.wp_PastAppointments_VitalLabelsTextColor));
        }
    }

    /**
     * Returns a non-null string for the given vital string
     *
     * @param vitalString The vital string that is checked
     * @return <P>If the passed in <CODE>vitalString</CODE> is null or contains
     * only whitespace, a new {@link String} containing a localized string indicating that
     * a vital measurement has not been taken is returned.</P>
     * <P>Otherwise, the passed in <CODE>vitalString</CODE> is returned.</P>
     */
    private String getVitalReading(String vitalString) {
        // Null or whitespace-only readings become the localized no-reading text, so the result is
        // never null.
        return StringUtils.isNullOrWhiteSpace(vitalString) ?
                getContext().getString(R.string.wp_pastappointment_vital_noreading) : vitalString;
    }

    /**
     * Additional operations necessary to display the medication list. Shows the duplicate
     * medications warning and marks possible duplicates.
     * If there are no duplicate medications, displays as the standard section.
     *
     * @param inflater Layout inflater
     * @param targetLayout The layout to place the views into
     * @param title The header title to display for the med section
     * @param medications The list of Medications for this appointment
     */
    private void displayMedications(LayoutInflater inflater, ViewGroup targetLayout, String title, List<Medication> medications) {
        // Show medications iff the medications feature is enabled.
        if (Session.isFeatureEnabled("MEDSREVIEW", Session.getPatientIndex())) {
            // Reached only when MEDSREVIEW is on for the current patient. Otherwise the
            // medications section, header included, is left out entirely.
            if (!medListHasDuplicates(medications)) {
                displaySection(inflater, targetLayout, title, medications);
                return;
            }

            // Present the user with the duplicate medications warning message
            View containerView = inflater.inflate(R.layout.wp_apt_past_medications, targetLayout, false);
            TextView headerView = (TextView) containerView.findViewById(R.id.PastAppointment_MedicationsHeader);
            headerView.setText(title);
            headerView.setTextColor(Session.getSecondaryHeaderTextColor());
            // The container is added before it is filled, so items appended to resultLayout render
            // in place.
            targetLayout.addView(containerView);

            TextView warningHolder = (TextView) containerView.findViewById(R.id.wp_pastappointment_warningsholder);
            warningHolder.setText(R.string.wp_pastappointment_duplicatemedswarning);

            LinearLayout resultLayout = (LinearLayout) containerView.findViewById(R.id.wp_appointment_meds_item_container);
            // The separator rule matches displaySection: one separator before every item after the
            // first.
            for (int i = 0; i < medications.size(); i++) {
                if (i != 0) {
                    View v = inflater.inflate(R.layout.wp_thin_separator, targetLayout, false);
                    resultLayout.addView(v);
                }

                Medication medication = medications.get(i);
                String dataString = medication.toString();
                // Only flagged items with non-empty text get the warning row. An empty flagged
                // item falls through to the no-data text, and whitespace is not filtered here.
                if (medication.isPossibleDuplicate() && dataString.length() > 0) {
                    View view = inflater.inflate(R.layout.wp_apt_past_detail_item_warning, resultLayout, false);
                    TextView medTextView = (TextView) view.findViewById(R.id.wp_PastAppointment_Section_Item_Warning_Text);
                    medTextView.setText(dataString);
                    resultLayout.addView(view);
                } else {
                    setSectionString(inflater, resultLayout, dataString);
                }
            }
        }
    }

    /**
     * Checks if the list of medications have duplicates
     *
     * @param medList the list of medications to check
     * @return True iff the list of medications contains duplicate entries
     */
    private boolean medListHasDuplicates(List<Medication> medList) {
        // A single isPossibleDuplicate flag is enough. Entries are not compared with one another,
        // and an empty list gives false.
        for (Medication m : medList) {
            if (m.isPossibleDuplicate()) {
                return true;
            }
        }
        return false;
    }
    //endregion

    //region Callback Interface
    /**
     * Callback interface to be triggered when a visit summary item is tapped.
     */
    public interface IOnAvsPdfClickedListener
    {
        /**
         * @param index The index of the pdf that was clicked.
         */
        void onPdfClicked(int index);
    }
    //endregion
}
