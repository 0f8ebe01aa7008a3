package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A Fragment displaying the list of the patient's Medications
 */
public class MedicationsFragment extends MyChartFragment implements AdapterView.OnItemClickListener
{
    /**
     * The key string must stay equal to the literal that newInstance uses when it writes this
     * list.
     */
    private static final String FAILED_ORGS = "FAILED_ORGS"; // Parcelable list of orgs that failed

    private CommunityMedication   _communityMedication;             // List of medications to use
    private boolean               _refillableMedications;           // If there are any medications that can be refilled
    private Context               _parentActivity;                  // Activity the fragment is called from
    private boolean               _allowRxRefill;                   // Whether to allow rx refill or not
    private boolean               _h2gEnabled;                      // Community feature enabled
    private MedicationListAdapter _adapter;                         // Adapter for the medication list
    private List<Medication>      _medicationList;                  // Medication list
    private BottomButton          _refillButton;                    // Refill button
    private View                  _rootView;                        // Root view
    private int                   _communityTabSize;                // Number of community tabs currently being displayed
    private boolean               _isAdmittedForMedRefill;
    /**
     * This empty list is replaced in onCreateView by the list passed to newInstance.
     */
    private List<OrganizationInfo> _failedOrgsForMedications = new ArrayList<>(); // List of medication orgs that failed

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Start the next MyChartActivity with the medication we clicked
        Medication medication = _medicationList.get(position);
        // The position indexes _medicationList, which is the same list the adapter shows, so
        // clicked rows and medications line up.
        startMedicationDetailActivity(medication);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The stored context is later given to the adapter and used for the dp conversion in
        // setupLayout.
        _parentActivity = context;

        _h2gEnabled = Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
        // Refilling needs both the session permission and the MEDSREFILL feature. onCreateView may
        // still switch it off for this tab.
        _allowRxRefill = Session.allowRxRefill() && Session.isFeatureEnabled("MEDSREFILL");
        // This list is created once. The adapter keeps this reference, so useList must refill it
        // in place and never reassign it.
        _medicationList = new ArrayList<>();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        _rootView = inflater.inflate(R.layout.wp_med_medications, container, false);
        Bundle savedBundle = getArguments();
        // The arguments are read without null checks, so the fragment must be created through
        // newInstance.
        _communityMedication = savedBundle.getParcelable("MED_LIST");
        // The default of 1 means a single tab, which selects the plain empty messages instead of
        // the per-organization ones.
        _communityTabSize = savedBundle.getInt("MED_COMMUNITY_TAB_SIZE", 1);
        _failedOrgsForMedications = savedBundle.getParcelableArrayList(FAILED_ORGS);
        // If we're in a community organization tab set to not refill
        if (_h2gEnabled && _communityMedication.getOrgInfo().isExternal())
        {
            // This must happen before setupLayout, because the adapter takes _allowRxRefill as a
            // value when it is built.
            _allowRxRefill = false;
        }

        _isAdmittedForMedRefill = _communityMedication.isAdmittedForMedRefill();
        // setupLayout must run first: it creates _adapter and _refillButton, which displayData and
        // useList then use.
        setupLayout();
        displayData();
        return _rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.wp_medications, menu);

        // Localizable menu strings
        MenuItem requestRefillMenuItem = menu.findItem(R.id.RequestRefill);
        if (requestRefillMenuItem != null)
        {
            requestRefillMenuItem.setTitle(CustomStrings.get(getActivity(), CustomStrings.StringType.RxRefillButtonTextEnabled));
        }

        // Only show "Refill" if you meet all of the following criteria:
        //    1. Services have been configured to show refills.
        //    2. This medication can be refilled.
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The context-menu position indexes _medicationList in the same way as onItemClick.
        Medication medication = _medicationList.get(contextMenuInfo.position);
        if (!_allowRxRefill || !medication.canRefill())
        {
            menu.removeItem(R.id.RequestRefill);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result;
        // If we are not the current tab than don't respond to menu actions
        if (getUserVisibleHint())
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Medication medication = _medicationList.get(info.position);

            int id = item.getItemId();
            if (id == R.id.ShowDetails)
            {
                // Show Details of the Medication.
                startMedicationDetailActivity(medication);
                result = true;
            }
            else if (id == R.id.RequestRefill)
            {
                // Refill request a Medication.
                startMedicationRefillActivity(medication);
                result = true;
            }
            else
            {
                // Don't process the MenuItem, pass it along.
                result = super.onContextItemSelected(item);
            }
        }
        else
        {
            // Returning false leaves the menu event to the fragment in the visible tab.
            result = false;
        }
        return result;
    }

    /**
     * size is the number of community tabs and decides which empty messages are used. The org list
     * is copied into an ArrayList because putParcelableArrayList needs one; a null list throws
     * here.
     */
    public static MedicationsFragment newInstance(CommunityMedication medications, int size, List<OrganizationInfo> organizationInfoList)
    {
        MedicationsFragment frag = new MedicationsFragment();

        Bundle args = new Bundle();
        args.putParcelable("MED_LIST", medications);
        args.putInt("MED_COMMUNITY_TAB_SIZE", size);
        args.putParcelableArrayList("FAILED_ORGS", new ArrayList<>(organizationInfoList));
        frag.setArguments(args);

        return frag;
    }

    /**
     * Sets up the UI handles.
     */
    private void setupLayout()
    {
        // The adapter receives the refill flags as they are now, so every change to _allowRxRefill
        // must come before this line.
        _adapter = new MedicationListAdapter(_parentActivity, _medicationList, _allowRxRefill, _isAdmittedForMedRefill);
        _refillButton = (BottomButton)_rootView.findViewById(R.id.Medications_Refill);
        _refillButton.setText(CustomStrings.get(getActivity(), CustomStrings.StringType.RxRefillButtonDescription));

        // Set up the list and the empty message
        ListView listView = (ListView)_rootView.findViewById(R.id.Medications_MedicationHeadersList);
        if (listView != null)
        {
            listView.setEmptyView(_rootView.findViewById(R.id.Medications_EmptyView));
            listView.setOnItemClickListener(this);
            listView.setAdapter(_adapter);
            // The refill button is tied to the list with a width of 300dp, converted to pixels for
            // this device.
            int width = (int) UiUtil.dpToPx(_parentActivity, 300);
            _refillButton.setListView(listView, width);
            _refillButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // _refillableMedications is set only in useList, when at least one shown
                    // medication can be refilled. Passing null opens the refill screen with
                    // nothing preselected.
                    if (_refillableMedications)
                    {
                        startMedicationRefillActivity(null);
                    }
                    else
                    {
                        displayOkAlert(R.string.wp_medicationrefill_listEmpty, 0, false);
                    }
                }
            });
        }
        registerForContextMenu(listView);
    }

    /**
     * Updates the UI with the current value of the medication list. Determines which view to display.
     */
    private void displayData()
    {
        // useList may make the refill button visible. The admitted check below runs afterwards so
        // that it can hide the button again.
        useList();

        // If we are admitted and Rx Refill is enabled, make med refill banner visible and hide med refill button
        if (_allowRxRefill)
        {
            PatientAccess account = Session.getCurrentPatient();
            // The banner shows when either the current patient is admitted or this organization
            // reports an admission for refills.
            if ((account != null && account.isAdmitted()) || _isAdmittedForMedRefill)
            {
                TextView medRefillBanner = (TextView) _rootView.findViewById(R.id.Medications_AdmittedBanner);
                medRefillBanner.setText(CustomStrings.get(_parentActivity, CustomStrings.StringType.RxRefillErrorAdmitted));
                medRefillBanner.setVisibility(View.VISIBLE);
                _refillButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes the data set and inserts it into the list.
     */
    private void useList()
    {
        _medicationList.clear();
        // This copies into the list the adapter already holds, so notifyDataSetChanged is enough
        // to refresh the rows.
        _medicationList.addAll(_communityMedication.getMedications());
        if(_communityMedication.IsFiltered())
        {
            View view = _rootView.findViewById(R.id.Medications_FilterWarning);
            view.setVisibility(View.VISIBLE);
        }

        // A failed organization shows the connection message even if medications came back for it.
        if (isFailedOrg(_communityMedication.getOrgInfo()))
        {
            setEmptyView(getString(R.string.wp_medicationbody_community_connection_failed_message));
        }
        else if (_medicationList.isEmpty())
        {
            Boolean isProxy = Session.inProxyContext();
            String emptyString;

            // If the Community feature and multiple tabs are enabled, show specialized Empty Views.
            if (_h2gEnabled && _communityTabSize > 1)
            {
                if(isProxy)
                {
                    emptyString = String.format(getString(R.string.wp_medications_community_empty_proxy), Session.getPatientNickname(), _communityMedication.getOrgInfo().getOrganizationName());
                }
                else
                {
                    emptyString = String.format(getString(R.string.wp_medications_community_empty_you), _communityMedication.getOrgInfo().getOrganizationName());
                }
            }
            // Otherwise show the typical empty views.
            else
            {
                if(isProxy)
                {
                    emptyString = String.format(getString(R.string.wp_medications_empty_proxy), Session.getPatientNickname());
                }
                else
                {
                    emptyString = getString(R.string.wp_medications_empty_you);
                }
            }
            setEmptyView(emptyString);

        }
        else
        {
            _adapter.notifyDataSetChanged();

            // If the feature flag to allow rx refill has been enabled, then consider showing the
            // "Refill Prescriptions" button.
            if (_allowRxRefill)
            {
                int refillableMeds = 0;
                // If there are any medications in our list that can be refilled we
                // should display the "Refill Prescriptions" button.
                for (Medication medication: _medicationList)
                {
                    if (medication.canRefill())
                    {
                        _refillableMedications = true;
                        refillableMeds++;
                    }
                }
                // If there are any medications that can be refilled, then the button should be displayed.
                if (_refillableMedications && _medicationList.size() >= 1)
                {
                    // Check the total count of medications and the count of refillable medications for the practical
                    // possibilities for a singular medication.  If we have a singular medication, then use a singular
                    // version of the string.
                    if (_medicationList.size() == 1 || refillableMeds == 1)
                    {
                        _refillButton.setText(CustomStrings.get(getActivity(), CustomStrings.StringType.RxRefillButtonDescriptionSingle));
                    }
                    _refillButton.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // If feature isn't enabled, force the bottom button into a "not-visible" state
                _refillButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the Medication details view
     *
     * @param medication the medication to display.
     */
    private void startMedicationDetailActivity(Medication medication)
    {
        // The whole list is shared through Session. The intent carries only the selected
        // medication and its organization.
        Session.setMedicationList(_medicationList);
        Intent intent = new Intent(getActivity(), MedicationBodyActivity.class);
        intent.putExtra("Medication", medication);
        intent.putExtra("Organization", _communityMedication.getOrgInfo());
        intent.putExtra(".medications.MedicationBodyActivity#isAdmittedForMedRefill", _communityMedication.isAdmittedForMedRefill());
        startActivity(intent);
    }

    /**
     * Starts the Medication refill view
     *
     * @param medication the medication to preselect, or null for none.
     */
    private void startMedicationRefillActivity(Medication medication)
    {
        Session.setMedicationList(_medicationList);
        Intent intent = new Intent(getActivity(), MedRefillListActivity.class);
        // A null medication comes from the bottom button and means nothing is preselected.
        if (medication != null)
        {
            intent.putExtra("SelectMedication", medication);
        }
        startActivity(intent);
    }

    /**
     * Sets the message to be displayed in the empty view.
     * Sets the appropriate UI handles visible/invisible for when there are no items listed.
     */
    private void setEmptyView(String message)
    {
        TextView emptyView = (TextView)_rootView.findViewById(R.id.Medications_EmptyView);
        emptyView.setText(message);
        emptyView.setVisibility(View.VISIBLE);
        // Hiding the list and the button leaves only the message on screen.
        _rootView.findViewById(R.id.Medications_MedicationHeadersList).setVisibility(View.GONE);
        _refillButton.setVisibility(View.GONE);
    }

    private boolean isFailedOrg(OrganizationInfo organizationInfo)
    {
        // Organizations are matched by organization ID, not by object identity, because the lists
        // arrive through parcels.
        for (OrganizationInfo orgInfo : _failedOrgsForMedications)
        {
            if (organizationInfo.getOrganizationID().equals(orgInfo.getOrganizationID()))
            {
                return true;
            }
        }
        return false;
    }
}
