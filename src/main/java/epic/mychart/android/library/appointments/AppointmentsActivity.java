package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customadapters.SectionListAdapter;
import epic.mychart.android.library.custominterfaces.IGrowableList;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.customviews.GrowableListView;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GrowableListener;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Displays the patient's wait list offers, upcoming appointments and past appointments.
 */

public class AppointmentsActivity extends TitledMyChartActivity implements IGrowableList, IEntryClickListener, MyChartFragment.IMyChartListener, PatientVisitGuideLoadingFragment.IPatientVisitGuideLoadedListener
{
    /*
        Private Constants
     */
    private static final String EXTRAS_CSN = "epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN";
    /**
     * Bundle keys for the instance state written by packInstanceState; the past paging cursor and
     * the expanded flag are each saved only when their section is allowed.
     */
    private static final String PARCEL_LOADMORE = "lm";
    private static final String PARCEL_FUTUREEXPAND = "fe";
    /**
     * Collapsed size of the later section: with more than 4 later appointments,
     * populateVisibleUpcomingList shows the first 3 plus a LoadMore dummy row, so 10 later
     * appointments display as 4 rows until the dummy is tapped.
     */
    private static final int FUTURE_APPT_NUMBER = 4;
    /**
     * Request codes 1 to 4 are distinct so onPostLoginActivityResult can tell which launched
     * activity returned; this one has package visibility, unlike the scheduling and details codes.
     */
    static final int REQUEST_CODE_CANCEL_APPT = 4;
    private static final int REQUEST_CODE_WEB_SCHEDULING = 2;
    private static final int REQUEST_CODE_FUTUREAPPOINTMENTACTIVITY = 1;
    public static final int REQUEST_CODE_WEB_ECHECKIN = 3;
    /**
     * Used here only as the starting capacity of _pastList; it is not passed to the past
     * appointment loader.
     */
    private final static int LOAD_INCREMENT = 25;

    /**
     * Constants for checking security points for access.
     */
    private static final Set<String> SECURITY_POINTS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("AUTOWAITLIST", "APPTREVIEW", "RECENTAPPTS", "RECENTVISITS")));

    /*
        Local Objects
     */
    private boolean _hasPVG;
    /**
     * Set by unpackInstanceState and unpackNonConfigurationInstance; isAllStateRestored needs both
     * before isDataReady reports true through this route.
     */
    private boolean _instanceStateRestored;
    private boolean _nonConfigStateRestored;
    /**
     * The "Allowed" flags come from session feature checks and the "Available" flags from server
     * availability checks; offers and the PVG header need both to be true.
     */
    private boolean _autoWaitlistAllowed;
    private boolean _futureAllowed;
    private boolean _pastAllowed;
    private boolean _autoWaitListAvailable;
    /**
     * Once true, the later section lists every later appointment instead of the collapsed view; it
     * is saved and restored with the instance state.
     */
    private boolean _futureExpanded;
    private boolean _pvgAllowed;
    private boolean _pvgAvailable;
    /**
     * "Loaded" means the lists hold fetched data; "Displayed" means the list view has been
     * refreshed with it, which isDataDisplayed and displayData check to avoid repeating work.
     */
    private boolean _futureListLoaded;
    private boolean _pastListLoaded;
    private boolean _pastDataDisplayed;
    private boolean _futureDataDisplayed;
    /**
     * The PVG header currently attached to the list, kept so createPVGHeader can detach that same
     * view when PVG stops applying.
     */
    private View _pvgCell;
    private BottomButton _scheduleButton;
    /**
     * Footer that keeps the last rows clear of the bottom schedule button; created once by
     * createButtonSpacer.
     */
    private View _bottomButtonSpacer;
    /**
     * A null section adapter means its section is left out of the master adapter, and the click
     * mapping in resolveOnItemClick then counts it as zero rows.
     */
    private AppointmentListAdapter _futureSoonAdapter;
    private AppointmentListAdapter _futureLaterAdapter;
    private AppointmentListAdapter _pastAdapter;
    private OffersAdapter _offersAdapter;
    /**
     * Recreated on every setupAdapters call, so code must reach it through this field rather than
     * keep an older instance.
     */
    private SectionListAdapter _sectionAdapter;
    /**
     * Organizations whose appointments failed to load; passed to the section headers so they can
     * flag the failure.
     */
    private List<OrganizationInfo> _failedOrgsForFutureAppts;
    private List<OrganizationInfo> _failedOrgsForPastAppts;

    /**
     * Holds at most one visible offer per wait list entry, filled by processEntries and sorted
     * with the offers' own ordering.
     */
    private final ArrayList<Offer> _offersList = new ArrayList<Offer>();
    /**
     * Backing list of the later section's adapter, so taps in that section index into this list
     * and its dummy rows (Loading, LoadMore, Empty) are real elements.
     */
    private final ArrayList<Appointment> _visibleUpcomingList = new ArrayList<Appointment>(FUTURE_APPT_NUMBER+1); //extra for dummy appt
    /**
     * triageFutureAppointments and addAppointmentToList's binary search both rely on this list
     * being in ascending date order.
     */
    private final ArrayList<Appointment> _futureList = new ArrayList<Appointment>();
    /**
     * Derived from _futureList by triageFutureAppointments and rebuilt whenever _futureList
     * changes.
     */
    private final List<Appointment> _futureSoonList = new ArrayList<Appointment>();
    private final List<Appointment> _futureLaterList = new ArrayList<Appointment>();
    /**
     * The last element may be a DummyAppointment or a null standing for the schedule cell;
     * removeLastDummyAppointment strips it before a new page is appended.
     */
    private final ArrayList<Appointment> _pastList = new ArrayList<Appointment>(LOAD_INCREMENT);
    private final ArrayList<WaitListEntry> _entriesList = new ArrayList<WaitListEntry>(1);
    /**
     * Per-organization paging trackers used when H2G_ENABLED is available; replaced with the
     * trackers returned by each past page.
     */
    private ArrayList<IncrementalLoadingTracker> _nextAppointmentsMap = new ArrayList<>();
    /**
     * Paging cursor for the non-H2G path, replaced by each page's LoadMoreDAT; the initial
     * non-empty value keeps updateLoadMore from marking the list done before the first page
     * arrives.
     */
    private String _loadMore = "-1";
    /**
     * Guards against overlapping past page requests: makePastList sets it with compareAndSet and
     * the page callback clears it; getLoading exposes it to the growable list.
     */
    private final AtomicBoolean _loading = new AtomicBoolean(false);
    private View _loadingView = null;
    private View _containerView;

    private GrowableListView _growableListView;
    /**
     * Read once when the activity is constructed; it decides both the schedule button's visibility
     * and which scheduling flow scheduleAppt starts.
     */
    private final SchedulingType _schedulingType = AppointmentService.getSchedulingType();
    // Handles the event that the geolocation permissions are updated.
    private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case GEOLOCATION_PERMISSIONS_UPDATED:
                    // When the permissions are updated, refresh the list.
                    _sectionAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    /**
     * The same action string is used for the intent filter and for the switch in the receiver, so
     * a sender must use exactly this value.
     */
    private static final String GEOLOCATION_PERMISSIONS_UPDATED = "GEOLOCATION_PERMISSIONS_UPDATED";

    /**
     * Called by the PVG loading fragment with the fetched guide; a null response opens nothing,
     * otherwise the response data is shown in the PDF viewer.
     */
    @Override
    public void onGetGuideResponse(GetVisitGuideResponse response) {
        if (response != null) {
            startActivity(PdfViewerActivity.makeIntent(this, response.getData()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sets the feature flags that the load, display, save and click methods all read.
        defineAvailability();

        IntentFilter filter = new IntentFilter(GEOLOCATION_PERMISSIONS_UPDATED);
        LocalBroadcastManager.getInstance(this).registerReceiver(_broadcastReceiver, filter);

        // See if a specific appointment should be opened right away.
        Intent intent = getIntent();
        String csn = intent.getStringExtra(EXTRAS_CSN);
        // A CSN passed through makeIntent opens that appointment's details straight away, but only
        // when APPTDETAILS is enabled; its result returns under the same request code as a tap in
        // the list.
        if(!StringUtil.isNullOrEmpty(csn) && Session.isFeatureEnabled("APPTDETAILS"))
        {
            Intent apptIntent = FutureAppointmentActivity.makeIntent(this, csn, false, true);
            startActivityForResult(apptIntent, REQUEST_CODE_FUTUREAPPOINTMENTACTIVITY);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver cannot outlive the activity's
        // registration.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_broadcastReceiver);
        super.onDestroy();
    }

    /**
     * This is called by {@code onCreate} to identify which types of data should be displayed by this activity.
     */
    private void defineAvailability(){
        _autoWaitlistAllowed = Session.isFeatureEnabled("AUTOWAITLIST");
        _futureAllowed = Session.isFeatureEnabled("APPTREVIEW");
        _pastAllowed = Session.isFeatureEnabled("RECENTAPPTS") || Session.isFeatureEnabled("RECENTVISITS");
        _pvgAllowed = Session.isFeatureEnabled("PATIENTVISITGUIDE");
        _autoWaitListAvailable = Session.isFeatureAvailable2014(AuthenticateResponse.Available2014Features.AutoWaitList);
        _pvgAvailable = Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.VISIT_GUIDE);
    }

    /**
     * With future or wait list access, makeFutureList(true) loads future data and then chains the
     * past load; with only past access, setupAdapters is called here because no future load will
     * call it on this path.
     */
    @Override
    public void doLoad()
    {
        if(_futureAllowed || _autoWaitlistAllowed)
        {
            makeFutureList(true);
        } else if(_pastAllowed) {
            makePastList();
            setupAdapters();
        }
    }

    /**
     * Determines if there are more appointments to load.
     */
    protected void updateLoadMore()
    {
        // Two paging modes: with H2G_ENABLED the list is done once every organization tracker is
        // done; otherwise it is done once the server's cursor is empty.
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            if (!loadMoreFromCommunity()) {
                _growableListView.markAsDone();
            }
        } else {
            // An empty or missing LoadMoreDAT means the server has no more past pages.
            if (StringUtil.isNullOrEmpty(_loadMore)) {
                _growableListView.markAsDone();
            }
        }
    }

    /**
     * Returns true while any tracker still has pages; for trackers [done, not done] it returns
     * true, and for an empty list false. A null list also counts as more to load.
     */
    private boolean loadMoreFromCommunity() {
        if (_nextAppointmentsMap == null) return true;
        for (IncrementalLoadingTracker loadingTracker : _nextAppointmentsMap) {
            if (!loadingTracker.isDone()) return true;
        }
        return false;
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent resultExtras)
    {
        // Results are ignored until some data is ready, because every branch below edits the
        // loaded lists or adapters.
        if (!isDataReady())
        {
            return;
        }
        switch (requestCode)
        {
            case REQUEST_CODE_FUTUREAPPOINTMENTACTIVITY:
            {
                // A result code of 1 or more is decoded into a set of result types, each with its
                // own parcelable in the extras, and each type is applied in turn.
                if (resultCode >= 1)
                {
                    Set<FutureAppointmentActivity.ResultType> results = FutureAppointmentActivity.ResultType.getResultTypes(resultCode);
                    for (FutureAppointmentActivity.ResultType type : results)
                    {
                        Parcelable data = FutureAppointmentActivity.getResultForType(type, resultExtras);
                        switch (type)
                        {
                            case CancelAppt:
                                Bundle cancelBundle = (Bundle) data;
                                ArrayList<String> dats = cancelBundle.getStringArrayList("extras_canceled_appts");
                                boolean isDirCancel = cancelBundle.getBoolean("isDirCancel");
                                // Only a direct cancellation removes rows here; appointment alerts
                                // are invalidated either way.
                                if (isDirCancel)
                                {
                                    markApptsAsCancelled(dats);
                                }
                                AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
                                break;
                            case ConfirmAppt:
                                Appointment confirmedAppt = (Appointment) data;
                                markApptAsConfirmed(confirmedAppt);
                                break;
                            case Reschedule:
                                // Reloads future data without chaining the past load, since past
                                // appointments do not change on reschedule.
                                if (_futureAllowed)
                                {
                                    showLoading();
                                    makeFutureList(false);
                                }
                                break;
                            case OfferUpdate:
                                OfferUpdate offerUpdate = (OfferUpdate) data;
                                Offer updatedOffer = offerUpdate.updatedOffer;
                                // The offer is found by equals and removed from both the visible
                                // offers list and its wait list entry's own offers, so later
                                // passes over entries no longer see it.
                                int index = _offersList.indexOf(updatedOffer);
                                if (index > -1)
                                {
                                    _offersList.remove(index);
                                }
                                for (WaitListEntry waitListEntry : _entriesList)
                                {
                                    if (waitListEntry.getCSN().equals(updatedOffer.getWaitListCSN()))
                                    {
                                        waitListEntry.getOffers().remove(updatedOffer);
                                        break;
                                    }
                                }
                                // An accepted offer that moved an existing appointment swaps the
                                // old CSN's appointment for the new one returned by the server.
                                if (offerUpdate.response != null && !StringUtil.isNullOrEmpty(offerUpdate.oldCSN) && offerUpdate.updatedOffer.getStatus() == Offer.OfferStatus.Accepted)
                                {
                                    Appointment newUpcomingAppt = offerUpdate.response.getAppointment();
                                    replaceUpcomingAppointment(offerUpdate.oldCSN, newUpcomingAppt);
                                }
                                // setupAdapters may add or drop the offers section now that an
                                // offer is gone, and builds a fresh section adapter before it is
                                // notified.
                                setupAdapters();
                                _sectionAdapter.notifyDataSetChanged();
                                // Invalidate appointment alerts.
                                AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
                                break;
                            case CheckInOnlineUpdate:
                                // Check-in, copay and confirm updates replace the appointment in
                                // place through updateAppointmentList without a reload.
                                updateAppointmentList((Appointment) data);
                                break;
                            case Copay:
                                markCopayAuthorized((Appointment) data);
                                break;
                        }
                    }
                }
                break;
            }

            case REQUEST_CODE_WEB_SCHEDULING:
            {
                // Only a RESULT_OK from web scheduling reloads, since a new appointment may exist;
                // any other result leaves the lists unchanged.
                if(resultCode == Activity.RESULT_OK && (_futureAllowed || _autoWaitlistAllowed))
                {
                    showLoading();
                    makeFutureList(false);
                }
                break;
            }
            case REQUEST_CODE_WEB_ECHECKIN:
            {
                if(resultCode == Activity.RESULT_OK && _futureAllowed)
                {
                    showLoading();
                    makeFutureList(false);
                }
                break;
            }
            case REQUEST_CODE_CANCEL_APPT:
            {
                // Only result code 101 is acted on; after a direct cancellation the stored
                // geolocation info is marked out of date, as the cancelled appointment may have
                // been tracked there.
                if (resultCode == 101)
                {
                    boolean isDirCancel = resultExtras.getBooleanExtra("isDirCancel", false);
                    ArrayList<String> dats = resultExtras.getStringArrayListExtra("extras_canceled_appts");
                    if (isDirCancel)
                    {
                        markApptsAsCancelled(dats);
                        AppointmentLocationManager.setGeolocationInfoUpToDate(false);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected int layoutID()
    {
        return R.layout.wp_apt_appointments;
    }

    /**
     * This is a loader for past appointments. It starts either fresh or by loading from further down the list.
     * @param reset Whether the list should be reset.
     */
    public void getNextPage(boolean reset)
    {
        // Both the tracker list and the text cursor are handed to the service; the callback keeps
        // whichever one the H2G setting uses for the next page.
        AppointmentService.loadPastAppointments(reset, _nextAppointmentsMap, _loadMore, new AppointmentService.IOnPastAppointmentsLoadListener()
        {
            @Override
            public void onPastAppointmentsLoaded(ObjectList<Appointment> appointmentList, ObjectList<IncrementalLoadingTracker> nextAppointmentsMap, List<OrganizationInfo> failedOrgsForPastAppts)
            {
                // An empty page appends an Empty dummy row; a non-empty page first drops any
                // trailing null or dummy row so the new appointments follow the previous ones
                // directly.
                if (appointmentList.getObjectList().size() == 0)
                {
                    _pastList.add(new DummyAppointment(DummyAppointment.DummyType.Empty));
                }
                else
                {
                    removeLastDummyAppointment();
                    _pastList.addAll(appointmentList.getObjectList());
                }

                if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
                    _nextAppointmentsMap = nextAppointmentsMap.getObjectList();
                } else {
                    _loadMore = (String) appointmentList.getExtraElements().get("LoadMoreDAT");
                }

                // removeLastDummyAppointment drops this null again before the next page is
                // appended, and resolveOnItemClick ignores taps on it.
                if (StringUtil.isNullOrEmpty(_loadMore) && isSchedulingEnabled()) //the load more is empty
                {
                    //if user can schedule then make a button that allows them to schedule
                    _pastList.add(null);
                }

                // The failed organizations are filtered before the past section header icon is
                // updated, so organizations whose trackers are done are not flagged.
                _failedOrgsForPastAppts = validateFailedOrgs(failedOrgsForPastAppts);
                _sectionAdapter.updateSectionHeaderIcon(getString(R.string.wp_appointments_past), _failedOrgsForPastAppts);
                displayPastList();
                // Clearing the flag lets the next scroll request another page; viewAllOffers runs
                // here because on this path it is the last step after both loads.
                _loading.set(false);
                _pastListLoaded = true;
                viewAllOffers();
            }

            @Override
            public void onPastAppointmentsNotLoaded(CallInformation callInfo)
            {
                // Past load failures go to the same handler and flag as future load failures.
                handleFailedTask(callInfo, true);
            }
        });
    }

    /**
     * Removes the last entry of the past list if it is null or a dummy appointment.
     * Returns immediately if the list is empty.
     */
    private void removeLastDummyAppointment()
    {
        // Guarding on empty avoids reading index -1 on the first page.
        if(_pastList.isEmpty())
        {
            return;
        }

        Appointment lastAppt = _pastList.get(_pastList.size() - 1);

        if(lastAppt == null || lastAppt instanceof DummyAppointment)
        {
            //remove the 'null' object at the end which is the one that allows scheduling as the next cell
            _pastList.remove(_pastList.size() - 1);
        }
    }

    /**
     * Start a scheduling activity for the given schedule type.
     */
    private void scheduleAppt()
    {
        // The native flow is started without a result, while the web flow is started for a result
        // so that RESULT_OK triggers a reload; any other scheduling type does nothing.
        if(_schedulingType == SchedulingType.NATIVE)
        {
            Intent mainFlowIntent = ScheduleStartActivity.makeStartIntent(this,
                    ScheduleStartActivity.Origin.APPOINTMENTS_ACTIVITY);
            startActivity(mainFlowIntent);
        }
        else if(_schedulingType == SchedulingType.WEB)
        {
            Intent intent = new Intent(AppointmentsActivity.this, WebSchedulingActivity.class);
            startActivityForResult(intent, REQUEST_CODE_WEB_SCHEDULING);
        }
    }

    /**
     * Defined as an onClick handler to load a scheduling activity.
     * @param view The view/button we clicked.
     */
    @SuppressWarnings("UnusedParameters")
    public void scheduleAppt(View view)
    {
        // Click handler taking a View, delegating to the no-argument scheduleAppt.
        scheduleAppt();
    }

    /**
     * Called through IGrowableList when the list needs more rows; continues from the current
     * cursor instead of resetting.
     */
    @Override
    public void getNextPage()
    {
        getNextPage(false);
    }

    /**
     * The same flag that makePastList sets, shared so the growable list's scroll listener and this
     * activity agree on whether a page is in flight.
     */
    @Override
    public AtomicBoolean getLoading()
    {
        return _loading;
    }

    @Override
    protected void packInstanceState(Bundle outState)
    {
        // The section checks here must match those in unpackInstanceState, which read the same
        // keys under the same flags set by defineAvailability.
        if(_pastAllowed)
        {
            outState.putString(PARCEL_LOADMORE, _loadMore);
        }
        if(_futureAllowed)
        {
            outState.putBoolean(PARCEL_FUTUREEXPAND, _futureExpanded);
        }
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState)
    {
        if(_pastAllowed)
        {
            // Bundle.getString returns null when the key is absent, which updateLoadMore treats as
            // no more pages on the non-H2G path.
            _loadMore = savedInstanceState.getString(PARCEL_LOADMORE);
        }
        if(_futureAllowed)
        {
            _futureExpanded = savedInstanceState.getBoolean(PARCEL_FUTUREEXPAND);
        }
        // Set even when no keys were read, since only the fact that restoring ran matters to
        // isAllStateRestored.
        _instanceStateRestored = true;
    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        try
        {
            // The container holds references to this instance's list objects;
            // unpackNonConfigurationInstance copies their contents into the new instance's final
            // lists.
            StorageContainer storageContainer = new StorageContainer();
            storageContainer.offersList = _offersList;
            storageContainer.futureList = _futureList;
            storageContainer.pastList = _pastList;
            storageContainer.isFutureDone = _futureListLoaded;
            storageContainer.isPastDone = _pastListLoaded;
            return storageContainer;
        }
        catch (Exception e) { }
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object storage)
    {
        if (storage != null)
        {
            StorageContainer storageContainer = (StorageContainer) storage;
            // Future data and offers are restored only if the future load had finished;
            // triageFutureAppointments recomputes soon and later against the soon boundary at
            // restore time.
            if(storageContainer.isFutureDone)
            {
                _futureList.clear();
                _futureList.addAll(storageContainer.futureList);
                triageFutureAppointments();

                _offersList.clear();
                _offersList.addAll(storageContainer.offersList);

                _futureListLoaded = true;
            }
            // Past appointments are restored only if at least one page had loaded, keeping any
            // trailing dummy or null row.
            if(storageContainer.isPastDone)
            {
                _pastList.clear();
                _pastList.addAll(storageContainer.pastList);
                _pastListLoaded = true;
            }
            // True only when a container was passed; the return value tells the caller whether
            // anything was restored.
            _nonConfigStateRestored = true;
        }
        return _nonConfigStateRestored;
    }

    @Override
    protected void setupBasicLayout()
    {
        setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(this));

        // The root background and the one-pixel dividers share the session background color, so
        // dividers read as gaps between rows.
        findViewById(R.id.wp_appointment_root).setBackgroundColor(Session.getBackgroundColor());
        _growableListView = (GrowableListView) findViewById(R.id.Appointments_List);
        _growableListView.setDivider(new ColorDrawable(Session.getBackgroundColor()));
        _growableListView.setDividerHeight(1);
        _loadingView = findViewById(R.id.Appointments_Loading);
        _containerView = findViewById(R.id.Appointments_Container);
        // All row taps go through resolveOnItemClick, which maps the flat list position back to a
        // section and index.
        _growableListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                resolveOnItemClick(parent, view, position, id);
            }
        });

        //the schedule button is only shown if a type of scheduling is available
        if (isSchedulingEnabled())
        {
            _scheduleButton = (BottomButton) findViewById(R.id.wp_appointment_schedule);
            _scheduleButton.setVisibility(View.VISIBLE);
            _scheduleButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    scheduleAppt();
                }
            });
            // Links the button to the list with a 50dp value, converted to pixels for this
            // screen's density.
            _scheduleButton.setGrowableListView(_growableListView, (int) UiUtil.dpToPx(this, 50.0F));
        }
    }

    @Override
    protected void displayData()
    {
        //We need to reload the appointment if the user needs the future appts OR
        //if the future permission is not turned on, but they have the AutoWaitlist permission turned on AND the AutoWaitlist flag is turned on
        if((_futureAllowed && !_futureDataDisplayed) || (_autoWaitlistAllowed && _autoWaitListAvailable))
        {
            // Data already present, for example after a configuration change, is redisplayed
            // without another network call.
            if (_futureListLoaded)
            {
                displayFutureAppointments();
            }
            else
            {
                // This also chains the past load, so the makePastList call below may run alongside
                // it; the _loading check in makePastList stops a second request.
                makeFutureList(true);
            }
        }
        if(_pastAllowed && !_pastDataDisplayed)
        {
            if(_pastListLoaded)
            {
                displayPastList();
            }
            else
            {
                makePastList();
            }
        }
    }

    /**
     * Each section counts as displayed when it is not allowed; with future allowed, past not
     * allowed and future displayed, the result is true.
     */
    @Override
    protected boolean isDataDisplayed()
    {
        return ((!_futureAllowed && !_autoWaitlistAllowed) || _futureDataDisplayed) && (!_pastAllowed || _pastDataDisplayed);
    }

    /**
     * Data counts as ready after a full state restore or after either section has loaded.
     */
    @Override
    protected boolean isDataReady()
    {
        return isAllStateRestored() || _futureListLoaded || _pastListLoaded;
    }

    /**
     * Displays the past appointments list.
     */
    private void displayPastList()
    {
        // updateLoadMore runs after the refresh so the growable list learns whether to stop asking
        // for pages once the new rows are in.
        hideLoading();
        _sectionAdapter.notifyDataSetChanged();
        updateLoadMore();
        _pastDataDisplayed = true;
    }

    //check to make sure all of the state is restored before doing anything
    private boolean isAllStateRestored()
    {
        return _instanceStateRestored && _nonConfigStateRestored;
    }

    /**
     * Loads the future appointments and wait list entries.
     * @param loadPastAppt Whether past appointments should be loaded afterwards.
     */
    private void loadFutureAppointments(final boolean loadPastAppt)
    {
        // The service is told whether wait lists are available, so it can include wait list
        // entries in the result.
        AppointmentService.loadFutureAppointments(_autoWaitListAvailable, new AppointmentService.IOnFutureAppointmentsLoadListener()
        {
            @Override
            public void onFutureAppointmentsNotLoaded(CallInformation callInfo)
            {
                handleFailedTask(callInfo, true);
            }

            @Override
            public void onFutureAppointmentsLoaded(AppointmentListResult result, List<OrganizationInfo> failedOrgsForFutureApptsResult)
            {
                // Each list is filled only when its section is allowed; a disallowed section keeps
                // its lists empty.
                if(_futureAllowed)
                {
                    _futureList.clear();
                    _futureList.addAll(result.getAppointments());
                    triageFutureAppointments();
                }

                if(_autoWaitlistAllowed)
                {
                    _entriesList.clear();
                    _entriesList.addAll(result.getEntries());
                    // Must run after _futureList is filled, since processEntries links each entry
                    // to a future appointment found by CSN in that list.
                    processEntries(_entriesList);
                }

                _failedOrgsForFutureAppts = failedOrgsForFutureApptsResult;
                _futureListLoaded = true;
                // updateHasPVG runs before display so setupAdapters builds the PVG header from the
                // new list.
                updateHasPVG();
                displayFutureAppointments();

                if(loadPastAppt)
                {
                    // Only the initial load chains the past load; reloads after results or
                    // scheduling pass false.
                    doLoadAfterFutureAppointments();
                }
                _containerView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void updateHasPVG(){
        // True if any future appointment offers PVG and is not external.
        _hasPVG = false;
        for (Appointment appointment : _futureList) {
            if (appointment.isPVGAvailable() && !appointment.isExternal()) {
                _hasPVG = true;
                break;
            }
        }
    }

    /**
     * This is loading and populating the entries list.
     */
    private void processEntries(List<WaitListEntry> entries)
    {
        // Each entry's offers are sorted and only the first visible one is kept, so each entry
        // contributes at most one offer; the combined list is then sorted again.
        _offersList.clear();
        for (WaitListEntry entry : entries)
        {
            Collections.sort(entry.getOffers());
            for (Offer offer : entry.getOffers())
            {
                if (isOfferVisible(offer))
                {
                    _offersList.add(offer);
                    break;
                }
            }
            putEntryIntoLinkedAppointment(entry);
        }
        Collections.sort(_offersList);
    }

    /**
     * This gets the appointment CSN that is loaded, could either be from the currentAppointment or the linkedAppointment of the
     * WaitListEntry. Always gets the first one, and then checks that against the future list, if it matches, the WaitListEntry
     * is placed within the entry element in the Appointment.
     */
    private void putEntryIntoLinkedAppointment(WaitListEntry entry)
    {
        //either the current or the linked appointment can be null
        String entryCsn = "";
        // The current appointment's CSN wins; the linked appointment's CSN is used only when the
        // current one is missing or empty. An entry with neither is not linked to any appointment.
        if (entry.getCurrentAppointment() != null)
        {
            entryCsn = entry.getCurrentAppointment().getCsn();
        }
        if (StringUtil.isNullOrEmpty(entryCsn) && entry.getLinkedAppointment() != null)
        {
            entryCsn = entry.getLinkedAppointment().getCsn();
        }

        if (!StringUtil.isNullOrEmpty(entryCsn))
        {
            Appointment appt = getFutureApptByCSN(entryCsn);
            if (appt != null)
            {
                appt.setWaitListEntry(entry);
            }
        }
    }

    /**
     * This can be called to get a future appointment by their CSN.
     * Loops through the list of future appointments to find the CSN passed in.
     */
    private Appointment getFutureApptByCSN(String csn)
    {
        // Linear scan returning the first appointment with this CSN, or null when none matches;
        // callers pass a non-empty CSN.
        for (Appointment userAppt : _futureList)
        {
            if (csn.equals(userAppt.getCsn()))
            {
                return userAppt;
            }
        }
        return null;
    }

    private boolean isOfferVisible(Offer offer)
    {
        // Accepted offers stay visible only while their wait list entry has a current appointment;
        // the listed terminal and active statuses are always visible and any other status is
        // hidden.
        switch (offer.getStatus())
        {
            case Accepted:
                // Accepted offers are only visible if it has an appointment attached.
                WaitListEntry parent = offer.getParent();
                return (parent != null) && (parent.getCurrentAppointment() != null);
            case Active: // Active offers
            case Declined: // Declined offers
            case Expired: // Expired offers
            case Unavailable: // Unavailable offers
            case Deleted:
                return true;
            default:
                return false;
        }
    }

    private void displayFutureAppointments()
    {
        // setupAdapters runs before populateVisibleUpcomingList; the later adapter holds
        // _visibleUpcomingList itself, so filling it afterwards is seen on the following notify.
        hideLoading();
        setupAdapters();
        populateVisibleUpcomingList();
        _sectionAdapter.notifyDataSetChanged();
        _futureDataDisplayed = true;
    }

    //Fills the visible upcoming list, collapsed to a few appointments and a "load more" dummy unless expanded.
    public void populateVisibleUpcomingList()
    {
        // Cleared first, which also removes the Loading dummy added by makeFutureList. Examples: 2
        // later appointments show 2 rows, 0 show one Empty dummy, and without future access the
        // list stays empty.
        _visibleUpcomingList.clear();
        if(_futureAllowed)
        {
            if(_futureExpanded)
            {
                _visibleUpcomingList.addAll(_futureLaterList);
            }
            else if(_futureLaterList.size() > FUTURE_APPT_NUMBER)
            {
                // FUTURE_APPT_NUMBER - 1 leaves room for the LoadMore dummy: subList(0, 3) plus
                // the dummy gives 4 rows.
                _visibleUpcomingList.addAll(_futureLaterList.subList(0, FUTURE_APPT_NUMBER - 1));
                _visibleUpcomingList.add(new DummyAppointment(DummyAppointment.DummyType.LoadMore));
            }
            else if(_futureLaterList.size() > 0)
            {
                _visibleUpcomingList.addAll(_futureLaterList);
            }
            else
            {
                _visibleUpcomingList.add(new DummyAppointment(DummyAppointment.DummyType.Empty));
            }
        }
    }

    //Hides the loading wheel and displays the data
    private void hideLoading()
    {
        // Shows the content and hides the spinner at once.
        _containerView.setVisibility(View.VISIBLE);
        _loadingView.setVisibility(View.GONE);
    }

    //Shows the loading wheel and hides the data
    private void showLoading()
    {
        // The content is hidden at once, but the spinner is shown through a posted runnable, so it
        // appears only after the current message on the UI thread finishes.
        _containerView.setVisibility(View.GONE);
        _loadingView.post(new Runnable()
        {
            @Override
            public void run()
            {
                _loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called after the future appointments are loaded.
     */
    private void doLoadAfterFutureAppointments()
    {
        // When past appointments are allowed, viewAllOffers runs later in the past page callback;
        // otherwise it runs here if wait lists apply.
        if(_pastAllowed)
        {
            makePastList();
        } else if(_autoWaitlistAllowed && _autoWaitListAvailable)
        {
            viewAllOffers();
        }
    }

    /**
     * This function calls the {@code getNextPage()} function to load more appointments if nothing is loading yet.
     */
    private void makePastList()
    {
        // compareAndSet makes the check and the flag change one step, so only one caller starts a
        // page until the callback clears the flag.
        if(_loading.compareAndSet(false, true))
        {
            getNextPage();
        }
    }

    /**
     * This opens the after visit summary for the clicked past appointment.
     */
    private void resolveOnPastItemClick(int position, View view)
    {
        // The position is already an index into _pastList; the summary opens when VISITSUMMARY is
        // enabled or the appointment belongs to an external organization, and the row's not-viewed
        // mark is then cleared.
        Appointment appt = _pastList.get(position);
        if(Session.isFeatureEnabled("VISITSUMMARY") ||
                (appt.getOrganizationInfo() != null && appt.getOrganizationInfo().isExternal()))
        {
            String dat = appt.getDat();
            Intent intent = AppointmentAfterVisitSummaryActivity.makeIntent(this, dat, appt.getOrganizationInfo());
            startActivity(intent);
            _pastList.get(position).setNotViewed(false);
            _sectionAdapter.notifyDataSetChanged();
        }
    }

    private void resolveOnItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The counts are taken before any adjustment; each is zero when its section is absent,
        // matching the sections setupMasterAdapter adds.
        int offersCount = getDisplayedOfferCount();
        int futureSoonCount = getDisplayedFutureSoonCount();
        int futureLaterCount = getDisplayedFutureLaterCount();
        int pastCount = getDisplayedPastCount();

        // Subtracts headers and rows section by section in the order setupMasterAdapter adds them.
        // Example with PVG, 2 offers, 1 soon and 4 later rows: tap 8 becomes 7, then 4 after the
        // offers header and rows, then 2 after the soon header and row, then later index 1.
        if(_hasPVG && _pvgAvailable && _pvgAllowed) {
            if (position == 0) {
                resolveOnPVGClick();
                return;
            }
            position--;
        }

        // Offer rows themselves end at negative positions and match no section below; offers
        // respond through the IEntryClickListener callbacks instead.
        if(_autoWaitListAvailable && _autoWaitlistAllowed && _offersAdapter != null) {
            position -= 1;
            position -= offersCount;
        }

        if(_futureAllowed)
        {
            if(futureSoonCount > 0) {
                //we are removing an extra one because of the header
                position--;
                if(position >= 0 && position < futureSoonCount)
                {
                    resolveOnFutureItemClick(position, true);
                    return;
                }
                position -= futureSoonCount;
            }

            // The later section's index is into _visibleUpcomingList, which
            // resolveOnFutureItemClick checks for dummy rows.
            if(futureLaterCount > 0) {
                //we are removing an extra one because of the header
                position--;
                if(position >= 0 && position < futureLaterCount)
                {
                    resolveOnFutureItemClick(position, false);
                    return;
                }
                position -= futureLaterCount;
            }
        }
        // Past
        position--; //remove a position for the section header
        // The past header is always subtracted; null schedule cells and dummy rows are ignored.
        if(_pastAllowed && position >= 0 && position < pastCount)
        {
            if(_pastList.get(position) != null && !(_pastList.get(position) instanceof DummyAppointment))
            {
                resolveOnPastItemClick(position, view);
            }
        }
    }

    private void resolveOnPVGClick(){
        // The loading fragment is retained across configuration changes and shown under a fixed
        // tag; it reports back through onGetGuideResponse.
        PatientVisitGuideLoadingFragment fragment = PatientVisitGuideLoadingFragment.newInstance();
        FragmentManager manager = this.getFragmentManager();
        fragment.setRetainInstance(true);
        fragment.show(manager, "appointments.pvgloading");
    }

    /**
     * Each count reads the adapter's row count, which for the later section includes any dummy
     * rows.
     */
    private int getDisplayedPastCount()
    {
        return _pastAllowed && _pastAdapter != null ? _pastAdapter.getCount() : 0;
    }

    private int getDisplayedFutureLaterCount() {
        return _futureAllowed && _futureLaterAdapter != null ? _futureLaterAdapter.getCount() : 0;
    }

    private int getDisplayedFutureSoonCount() {
        return _futureAllowed && _futureSoonAdapter != null ? _futureSoonAdapter.getCount() : 0;
    }

    private int getDisplayedOfferCount() {
        return _autoWaitListAvailable && _autoWaitlistAllowed && _offersAdapter != null ? _offersAdapter.getCount() : 0;
    }


    /**
     * If future appointments or wait list offers may be shown, adds a loading placeholder and loads the future appointments
     * asynchronously.
     * @param loadPastAppt Whether past appointments should be loaded afterwards.
     */
    private void makeFutureList(final boolean loadPastAppt)
    {
        // The Loading dummy gives the later section a row while the request runs;
        // populateVisibleUpcomingList clears it when data arrives.
        if(_futureAllowed || _autoWaitlistAllowed)
        {
            _visibleUpcomingList.add(new DummyAppointment(DummyAppointment.DummyType.Loading));

            loadFutureAppointments(loadPastAppt);
        }
    }

    /**
     * This function is used when clicking an item in the future list.
     */
    private void resolveOnFutureItemClick(int index, boolean isFutureSoon)
    {
        // Soon taps index _futureSoonList directly. Later taps check _visibleUpcomingList for a
        // dummy first; real rows then index _futureLaterList, whose first entries match the
        // visible list because the visible list is its prefix or a full copy.
        if(isFutureSoon)
        {
            Appointment appointment = _futureSoonList.get(index);
            openFutureAppointment(appointment);
        }
        else
        {
            if(_visibleUpcomingList.get(index) instanceof DummyAppointment)
            {
                if(((DummyAppointment)_visibleUpcomingList.get(index)).getType() == DummyAppointment.DummyType.LoadMore)
                {
                    // Expanding is one-way here: once set, populateVisibleUpcomingList lists every
                    // later appointment, and the flag is saved with the instance state.
                    _futureExpanded = true;
                    populateVisibleUpcomingList();
                    _sectionAdapter.notifyDataSetChanged();
                }
            }
            else
            {
                Appointment appointment = _futureLaterList.get(index);
                openFutureAppointment(appointment);
            }
        }
    }

    /**
     * This shows more information about a selected appointment.
     */
    private void openFutureAppointment(Appointment appointment)
    {
        // Details open when APPTDETAILS is enabled or the appointment belongs to an external
        // organization; returned changes arrive in onPostLoginActivityResult.
        if(Session.isFeatureEnabled("APPTDETAILS") ||
                (appointment.getOrganizationInfo() != null && appointment.getOrganizationInfo().isExternal()))
        {
            Intent intent = FutureAppointmentActivity.makeIntent(this, appointment);
            startActivityForResult(intent, REQUEST_CODE_FUTUREAPPOINTMENTACTIVITY);
        }
    }

    /**
     * This is called once appointments have been cancelled.
     * This updates both the Future List and the Visible List.
     * After removing the cancelled appointments from the list, the adapter is updated and the screen is refreshed.
     */
    private void markApptsAsCancelled(ArrayList<String> dats)
    {
        // Each DAT is removed from _futureList with a re-triage and from the visible later list;
        // DATs not found in a list are skipped.
        for(String dat : dats)
        {
            int futureListIndex = indexOfDATInList(_futureList, dat);
            if(futureListIndex > -1)
            {
                _futureList.remove(futureListIndex);
                triageFutureAppointments();
            }

            int upcomingListIndex = indexOfDATInList(_visibleUpcomingList, dat);
            if(upcomingListIndex > -1)
            {
                _visibleUpcomingList.remove(upcomingListIndex);
            }
        }
        // The PVG flag is recomputed because the removed appointment may have been the only one
        // with PVG, and the adapters are rebuilt since a section may now be empty.
        updateHasPVG();
        setupAdapters();
        _sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the index of the first appointment whose DAT equals the given one, or -1; the DAT
     * must be non-null.
     */
    public int indexOfDATInList(List<Appointment> list, String dat)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if(dat.equals(list.get(i).getDat()))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the given appointment in the lists without reloading the appointments.
     */
    private void updateAppointmentList(Appointment appointment)
    {
        // Relies on Appointment.equals matching the updated copy with the stored one. Each of the
        // four lists holds its own element reference, so each is replaced separately to keep them
        // in agreement.
        int index = _futureList.indexOf(appointment);
        if(index > -1)
        {
            _futureList.set(index, appointment);
        }

        index = _visibleUpcomingList.indexOf(appointment);
        if(index > -1)
        {
            _visibleUpcomingList.set(index, appointment);
        }

        index = _futureSoonList.indexOf(appointment);
        if(index > -1)
        {
            _futureSoonList.set(index, appointment);
        }

        index = _futureLaterList.indexOf(appointment);
        if(index > -1)
        {
            _futureLaterList.set(index, appointment);
        }

        _sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Copay and confirmation changes need only the in-place replacement.
     */
    private void markCopayAuthorized(Appointment appointment)
    {
        updateAppointmentList(appointment);
    }

    private void markApptAsConfirmed(Appointment appointment)
    {
        updateAppointmentList(appointment);
    }

    /**
     * This function interchanges the replaced appointment.
     * @param oldCSN The CSN of the appointment to replace
     * @param replacedAppt The new appointment
     */
    private void replaceUpcomingAppointment(String oldCSN, Appointment replacedAppt)
    {
        // After the swap the visible later list is rebuilt so the collapsed view reflects the new
        // order.
        replaceAppointmentInList(replacedAppt, oldCSN);
        populateVisibleUpcomingList();
    }

    private void replaceAppointmentInList(Appointment newAppointment, String csnOfAppointmentToReplace)
    {
        // Removes only the first appointment with the given CSN; the new appointment is inserted
        // even when no match was found.
        for(int i = 0; i < _futureList.size(); i++)
        {
            if(csnOfAppointmentToReplace.equals(_futureList.get(i).getCsn()))
            {
                _futureList.remove(i);
                triageFutureAppointments();
                break;
            }
        }
        addAppointmentToList(newAppointment);
    }

    /**
     * This method adds the appointment to the future list, using a binary search by date to find its position.
     * @param appt The appointment to be added to the list of Appointments
     * @return Returns the index in the list that the appointment was added at.
     */
    private int addAppointmentToList(Appointment appt)
    {
        // Orders appointments by date only; appointments at the same instant compare equal.
        Comparator<Appointment> apptComparator = new Comparator<Appointment>()
        {
            @Override
            public int compare(Appointment appointment, Appointment appointment2)
            {
                if (appointment.getDate().before(appointment2.getDate()))
                {
                    return -1;
                }
                else if (appointment.getDate().after(appointment2.getDate()))
                {
                    return 1;
                }
                return 0;
            }
        };

        // Needs _futureList in ascending date order. With appointments on days 3, 10 and 20, one
        // on day 12 gives -3, turned into insertion point 2, just before day 20; an equal date
        // returns a matching index and the new appointment goes before that one.
        int position = Collections.binarySearch(_futureList, appt, apptComparator);
        if (position < 0)
        {
            //a negative result encodes the insertion point as (-(insertion point) - 1)
            position = -position - 1;
        }
        _futureList.add(position, appt);
        // Re-triage puts the new appointment into the soon or later list.
        triageFutureAppointments();
        return position;
    }

    @Override
    public void interestedInOfferClicked(final int position, final Offer offer)
    {
        // The response listener handles the server's answer; confirmClicked marks the offer
        // pending so its row can show the request in flight.
        IAsyncListener<String> responseListener = new IAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String responseString)
            {
                // Read response.
                final RespondToOfferResponse response = XmlUtil.parseObject(responseString, "RespondToOfferResponse", RespondToOfferResponse.class);
                // Success accepts the offer; Pending only shows a notice and leaves the offer
                // listed; any other status is resolved by the offer status the server reports.
                switch (response.getStatus())
                {
                    case Success:
                    {
                        offerAccepted(offer, response);
                        break;
                    }
                    case Pending:
                    {
                        displayOkAlert(R.string.wp_futureappointment_alert_respondpending_accept, R.string.wp_futureappointment_alert_respondpending_accept_title, false);
                        break;
                    }
                    default:
                        handleAcceptFail(position, offer, response);
                        break;
                }
                // Runs for every completed response so pending flags and sections stay in step
                // with the lists.
                AlertsManager.getInstance().invalidateAlertsForPatient(AppointmentsActivity.this, Session.getCurrentPatient());
                offer.setRequestPending(false);
                setupAdapters();
                _sectionAdapter.notifyDataSetChanged();
            }

            private void handleAcceptFail(int position, Offer offer, RespondToOfferResponse response)
            {
                // Active means the accept can be retried; Declined or any unavailable status
                // removes the offer; Accepted is treated as a success.
                switch(response.getOfferStatus())
                {
                    case Active:
                    {
                        displayOkAlert(R.string.wp_futureappointment_alert_respondfail_tryagain, R.string.wp_futureappointment_alert_respondfail_title, false);
                        break;
                    }
                    case Declined:
                    {
                        offerStatusRemove(position, offer, Offer.OfferStatus.Declined);
                        OfferDisplayManager.postOffersViewed(offer);
                        displayOkAlert(R.string.wp_futureappointment_alert_respondfail_alreadydeclined, R.string.wp_futureappointment_alert_respondfail_title, false);
                        break;
                    }
                    case Accepted:
                    {
                        offerAccepted(offer, response);
                        break;
                    }
                    default:
                    {
                        // The offer is no longer available.
                        offerStatusRemove(position, offer, response.getOfferStatus());
                        OfferDisplayManager.postOffersViewed(offer);
                        displayOkAlert(R.string.wp_futureappointment_alert_respondfail_unavailable, R.string.wp_futureappointment_alert_respondfail_title, false);
                        break;
                    }
                }
                offer.setRequestPending(false);
                setupAdapters();
                _sectionAdapter.notifyDataSetChanged();
                AlertsManager.getInstance().invalidateAlertsForPatient(AppointmentsActivity.this, Session.getCurrentPatient());
            }

            // A failed call changes no lists, so only the pending state is cleared and the rows
            // refreshed.
            @Override
            public void onTaskFailed(CallInformation callInfo)
            {
                offer.setRequestPending(false);
                _sectionAdapter.notifyDataSetChanged();
                AlertsManager.getInstance().invalidateAlertsForPatient(AppointmentsActivity.this, Session.getCurrentPatient());
            }
        };
        OfferDisplayManager.showConfirmationForOffer(this, offer, new IConfirmClickedListener()
        {
            @Override
            public void confirmClicked()
            {
                offer.setRequestPending(true);
                _sectionAdapter.notifyDataSetChanged();
            }
        }, responseListener);
    }

    @Override
    public void declineOfferClicked(final int position, final Offer offer)
    {
        // Follows the same pattern as accepting, with its own confirmation dialog.
        IAsyncListener<String> responseListener = new IAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String responseString)
            {
                // Read response.
                final RespondToOfferResponse response = XmlUtil.parseObject(responseString, "RespondToOfferResponse", RespondToOfferResponse.class);
                // Both Success and Pending remove the offer as declined, Pending with an extra
                // notice.
                switch (response.getStatus())
                {
                    case Success:
                    {
                        offerStatusRemove(position, offer, Offer.OfferStatus.Declined);
                        break;
                    }
                    case Pending:
                    {
                        displayOkAlert(R.string.wp_futureappointment_alert_respondpending_decline, R.string.wp_futureappointment_alert_respondpending_decline_title, false);
                        offerStatusRemove(position, offer, Offer.OfferStatus.Declined);
                        break;
                    }
                    default:
                        handleDeclineFail(position, offer, response);
                        break;
                }
                offer.setRequestPending(false);
                setupAdapters();
                _sectionAdapter.notifyDataSetChanged();
                AlertsManager.getInstance().invalidateAlertsForPatient(AppointmentsActivity.this, Session.getCurrentPatient());
            }

            private void handleDeclineFail(int position, Offer offer, RespondToOfferResponse response)
            {
                // Set the status to finished
                switch(response.getOfferStatus())
                {
                    case Declined:
                    case Deleted:
                    case Expired:
                    case Unavailable:
                    {
                        offerStatusRemove(position, offer, response.getOfferStatus());
                        break;
                    }
                    case Accepted:
                    {
                        displayOkAlert(R.string.wp_futureappointment_alert_respondfail_accepted, R.string.wp_futureappointment_alert_respondfail_accepted_title, false);
                        offerAccepted(offer, response);
                        OfferDisplayManager.postOffersViewed(offer);
                        break;
                    }
                    default: // Message saying there was an error
                    {
                        displayOkAlert(R.string.wp_futureappointment_alert_respondfail_tryagain);
                        break;
                    }
                }
                AlertsManager.getInstance().invalidateAlertsForPatient(AppointmentsActivity.this, Session.getCurrentPatient());
            }

            @Override
            public void onTaskFailed(CallInformation callInfo)
            {
                offer.setRequestPending(false);
                _sectionAdapter.notifyDataSetChanged();
            }
        };
        OfferDisplayManager.showConfirmationForDecline(this, offer, new IConfirmClickedListener()
        {
            @Override
            public void confirmClicked()
            {
                // Skips the refresh when the offer is already pending.
                if(!offer.isRequestPending())
                {
                    offer.setRequestPending(true);
                    _sectionAdapter.notifyDataSetChanged();
                }
            }
        }, responseListener);
    }

    /**
     * Removes the offer from the list and sets the new status for the offer
     */
    private void offerStatusRemove(int index, Offer offer, Offer.OfferStatus offerStatus)
    {
        // The offer leaves the visible list but stays in its wait list entry with the new status,
        // so viewAllOffers later counts it as not active.
        _offersList.remove(offer);
        offer.setStatus(offerStatus);
    }

    /**
     * This function displays a pop up notifying the user their offer was accepted.
     */
    private void offerAccepted(Offer offer, RespondToOfferResponse response)
    {
        // Date and time are formatted in the appointment's own time zone, the date in relative
        // form, for the success notice.
        Appointment appt = response.getAppointment();
        String date = DateUtil.relativeDateToString(this, appt.getDate(), DateUtil.DateFormatType.FULL, appt.getTimeZone());
        String time = DateUtil.dateToString(this, appt.getDate(), DateUtil.DateFormatType.TIME, appt.getTimeZone());
        _offersList.remove(offer);
        offer.setStatus(Offer.OfferStatus.Accepted);
        displayOkAlert(getString(R.string.wp_futureappointment_alert_offersuccess, date, time), getString(R.string.wp_futureappointment_alert_offersuccess_title), false);
        insertAcceptedOfferedAppointment(offer, appt);
    }

    /**
     * This function adds the appointment as well as replacing any linked appointment.
     */
    private void insertAcceptedOfferedAppointment(Offer offer, Appointment appointment)
    {
        // With no linked appointment the new one is simply inserted in date order; otherwise it
        // takes the linked appointment's place.
        AutoWaitListAppointment linkedAppt = offer.getParent().getLinkedAppointment();
        if (linkedAppt == null)
        {
            addAppointmentToList(appointment);
        }
        else
        {
            replaceAppointmentInList(appointment, linkedAppt.getCsn());
        }
        // The soon and later lists and the visible later rows are rebuilt to include the new
        // appointment.
        triageFutureAppointments();
        populateVisibleUpcomingList();
    }

    private void viewAllOffers()
    {
        //Don't post if we don't have Waitlist or have no offers.
        if(_autoWaitlistAllowed && _autoWaitListAvailable && _offersList.size() > 0)
        {
            ArrayList<Offer> inactiveOffers = new ArrayList<>();
            for (WaitListEntry entry : _entriesList)
            {
                for (Offer offer : entry.getOffers())
                {
                    if (offer.getStatus() != Offer.OfferStatus.Active)
                    {
                        inactiveOffers.add(offer);
                    }
                }
            }
            int count = inactiveOffers.size();

            if(count > 0)
            {
                OfferDisplayManager.postOffersViewed(inactiveOffers.toArray(new Offer[count]));
            }
        }
    }

    /**
     * {@code setupAdapters()} is called by multiple other functions to initialize all the different types of adapters.
     * <br/> These would be the Offers, Upcoming, and Past Adapters.
     */
    private void setupAdapters()
    {
        // The section adapters are set up before the master adapter, which reads them.
        setupOffersAdapter();
        setupFutureSoonAdapter();
        setupFutureAdapter();
        setupPastAdapter();
        setupMasterAdapter();
    }

    private void setupOffersAdapter()
    {
        // Created when offers appear and dropped when the list empties; in between, the same
        // adapter keeps reading _offersList.
        if(_autoWaitlistAllowed && _autoWaitListAvailable)
        {
            if (_offersAdapter == null && !_offersList.isEmpty())
            {
                _offersAdapter = new OffersAdapter(this, _offersList, this);
            }
            else if(_offersAdapter != null && _offersList.isEmpty())
            {
                _offersAdapter = null;
            }
        }
    }

    private void setupFutureSoonAdapter()
    {
        if (_futureAllowed)
        {
            // Same pattern as the offers adapter, backed by _futureSoonList.
            if (_futureSoonAdapter == null && !_futureSoonList.isEmpty())
            {
                _futureSoonAdapter = new AppointmentSoonListAdapter(this, _futureSoonList, true);
            }
            else if (_futureSoonAdapter != null && _futureSoonList.isEmpty())
            {
                _futureSoonAdapter = null;
            }
        }
    }

    private void setupFutureAdapter()
    {
        if (_futureAllowed)
        {
            // Kept when there are later appointments or no soon ones, so an empty future still
            // shows a later section with its Empty dummy; with 2 soon and 0 later it is dropped.
            if (_futureLaterAdapter == null && (_futureSoonList.isEmpty() || !_futureLaterList.isEmpty()))
            {
                _futureLaterAdapter = new AppointmentListAdapter(this, R.layout.wp_apt_item_simple_future, _visibleUpcomingList, true);
            }
            else if (_futureLaterAdapter != null && !_futureSoonList.isEmpty() && _futureLaterList.isEmpty())
            {
                _futureLaterAdapter = null;
            }
        }
    }

    private void setupPastAdapter()
    {
        // Created once; the scroll listener that drives getNextPage is added at the same time, so
        // it is added only once.
        if (_pastAllowed && _pastAdapter == null)
        {
            _pastAdapter = new AppointmentListAdapter(this, R.layout.wp_apt_item_simple_past, _pastList, false);
            _growableListView.addOnScrollListener(new GrowableListener(this));
        }
    }

    private void setupMasterAdapter()
    {
        // Sections are added in the order offers, soon, later, past, which resolveOnItemClick
        // relies on when mapping positions.
        _sectionAdapter = new SectionListAdapter(this, false);
        if (_offersAdapter != null)
        {
            _sectionAdapter.addList(getString(R.string.wp_appointments_offersheader), _offersAdapter, _failedOrgsForFutureAppts);
        }
        if (_futureSoonAdapter != null && _futureAllowed)
        {
            _sectionAdapter.addList(getString(R.string.wp_appointments_next_seven_days), _futureSoonAdapter, _failedOrgsForFutureAppts);
        }
        if (_futureLaterAdapter != null && _futureAllowed)
        {
            _sectionAdapter.addList(getString(R.string.wp_appointments_future), _futureLaterAdapter, _failedOrgsForFutureAppts);
        }
        if (_pastAdapter != null)
        {
            _sectionAdapter.addList(getString(R.string.wp_appointments_past), _pastAdapter, _failedOrgsForPastAppts);
        }

        createPVGHeader();
        createButtonSpacer();

        // Setting a new adapter replaces the previous section adapter on the list.
        _growableListView.setAdapter(_sectionAdapter);

        //if the user does not have past appointment security feature, markAsDone on the list
        if(!_pastAllowed)
        {
            // Without past access no further pages will be loaded, so growth stops at once.
            _growableListView.markAsDone();
        }
    }

    /**
     * Generate and add the PVG header view when availability arises or update/remove it when PVG may no longer be available.
     */
    private void createPVGHeader(){
        // A new cell is inflated on each call but attached only when the list has no header views
        // yet; _pvgCell keeps the attached one.
        final View pvgView = getLayoutInflater().inflate(R.layout.wp_apt_pvg_list_cell, null);
        updateHasPVG();
        if(_hasPVG && _pvgAllowed && _pvgAvailable) {
            pvgView.setVisibility(View.VISIBLE);

            ImageView icon = (ImageView) pvgView.findViewById(R.id.wp_pvg_cell_icon);
            UiUtil.colorifyDrawable(icon.getDrawable());
            pvgView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    resolveOnPVGClick();
                }
            });

            if(_growableListView.getHeaderViewsCount() == 0) {
                _pvgCell = pvgView;
                _growableListView.addHeaderView(_pvgCell);
            }
        } else {
            // Only the cell saved in _pvgCell can be removed, since newly inflated cells are never
            // attached here.
            if(_growableListView.getHeaderViewsCount() > 0 && _pvgCell != null) {
                _growableListView.removeHeaderView(_pvgCell);
            }
            pvgView.setVisibility(View.GONE);
        }
    }

    private void createButtonSpacer()
    {
        // Added once, only when the schedule button is shown; its height is the bottom button
        // height plus three general margins.
        if(_scheduleButton != null && _scheduleButton.getVisibility() == View.VISIBLE && _bottomButtonSpacer == null)
        {
            int barHeight = getResources().getDimensionPixelOffset(com.brivitra.patientengagement.core.R.dimen.wp_general_bottom_button_height) +
                    getResources().getDimensionPixelSize(R.dimen.wp_general_margin) * 3;
            _bottomButtonSpacer = new View(this);
            AbsListView.LayoutParams childParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, barHeight);
            _bottomButtonSpacer.setLayoutParams(childParams);
            _growableListView.addFooterView(_bottomButtonSpacer);
        }
    }

    private boolean isSchedulingEnabled()
    {
        // Only native and web scheduling count as enabled.
        return _schedulingType == SchedulingType.NATIVE || _schedulingType == SchedulingType.WEB;
    }

    /**
     * Place the future appointments in the appropriate lists based on how soon they are.
     */
    private void triageFutureAppointments()
    {
        // Walks _futureList in date order until the first appointment after soonEnd. With three
        // appointments, two not after the boundary, index stops at 2: the soon list gets the first
        // two and the later list the third.
        _futureSoonList.clear();
        _futureLaterList.clear();
        Date soonEnd = AppointmentService.getFutureSoonEndDate();
        int index = 0;
        while(index < _futureList.size() && !_futureList.get(index).getDate().after(soonEnd))
        {
            index++;
        }
        if(index > 0)
        {
            _futureSoonList.addAll(_futureList.subList(0, index));
        }
        if(index < _futureList.size())
        {
            _futureLaterList.addAll(_futureList.subList(index, _futureList.size()));
        }
    }

    /**
     * Holds the loaded lists across configuration changes.
     */
    private class StorageContainer
    {
        /**
         * Field meanings match the activity's lists and loaded flags.
         */
        private ArrayList<Offer> offersList;
        private ArrayList<Appointment> futureList;
        private ArrayList<Appointment> pastList;
        private boolean isFutureDone;
        private boolean isPastDone;
    }


    /**
     * Make the initial intent for this activity.  You should always be able to load this activity.
     * @param context The Context used
     * @param extraCSN The CSN of an appointment to open directly, may be null or empty.
     * @return an intent is made
     */
    public static Intent makeIntent(Context context, String extraCSN)
    {
        // The CSN extra is added only when non-empty; onCreate checks it again before opening
        // details.
        Intent i = new Intent(context, AppointmentsActivity.class);
        if(!StringUtil.isNullOrEmpty(extraCSN))
        {
            i.putExtra(EXTRAS_CSN, extraCSN);
        }
        return i;
    }

    /**
     * Make the initial intent for this activity.  This version of makeIntent will consider the arguments before returning a value for
     * the intent.  Returns null if the active user profile doesn't have permission to load this activity.
     * @param context The context to use
     * @param flags Any flags.
     * @return Sometimes null is returned, be careful
     */
    @SuppressWarnings("SameParameterValue")
    public static Intent makeIntent(Context context, int flags)
    {
        // Returns null when none of the four security features is enabled for the given flags; the
        // empty CSN means no appointment opens directly.
        if(Session.areAnyOfFeaturesEnabled(SECURITY_POINTS, flags))
        {
            return makeIntent(context, "");
        }

        return null;
    }

    /**
     * Get the failed orgs whose loading trackers are not done.
     */
    private List<OrganizationInfo> validateFailedOrgs(List<OrganizationInfo> failedOrgsList) {
        // Drops failed organizations whose tracker is done. Example: trackers for A (done) and B
        // (not done) with failed A and B leave only B; without trackers the failed list is
        // returned as is.
        List<OrganizationInfo> validatedResult = new ArrayList<>();
        List<String> orgsInTrackers = new ArrayList<>();
        if ((failedOrgsList != null) && (failedOrgsList.size() != 0)) {
            if ((_nextAppointmentsMap == null) || (_nextAppointmentsMap.size() == 0)) {
                return failedOrgsList;
            }
            for (IncrementalLoadingTracker tracker : _nextAppointmentsMap) {
                if (tracker.isDone()) {
                    orgsInTrackers.add(tracker.getOrganizationInfo().getOrganizationID());
                }
            }
            for (OrganizationInfo failedOrg : failedOrgsList) {
                if (!orgsInTrackers.contains(failedOrg.getOrganizationID())) {
                    validatedResult.add(failedOrg);
                }
            }
        }
        return validatedResult;
    }

    /**
     * No preparation is needed before the list grows.
     */
    @Override
    public void aboutToGrow() {
    }

    /**
     * Returns this activity for callers working through the listener interfaces.
     */
    @Override
    public MyChartActivity getActivity() {
        return this;
    }
}
