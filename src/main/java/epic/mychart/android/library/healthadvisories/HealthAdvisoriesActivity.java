package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that displays all the health advisories for a user. Each advisory is displayed in a row each.
 */
public class HealthAdvisoriesActivity extends TitledMyChartActivity {
    //region Fields
    //Processed lists (triage).
    private final List<HealthAdvisory> _overDueList = new ArrayList<>();
    private final List<HealthAdvisory> _dueList = new ArrayList<>();
    private final List<HealthAdvisory> _notDueList = new ArrayList<>();
    private final List<HealthAdvisory> _pendingList = new ArrayList<>();

    //All items list with headers. This is used in the Adapter.
    private final List<HealthAdvisory> _allItemsWithHeaders = new ArrayList<>();

    //Views.
    private View _loader;
    private TextView _emptyView;
    private RecyclerView _recyclerView;

    //Task.
    private CustomAsyncTask<?> _task;

    //States.
    private boolean _dataLoaded;
    private boolean _stateRestored;

    //endregion

    //region Lifecycle methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //endregion

    //region Abstract methods

    @Override
    public void doLoad() {
        //Load the health advisories from the server.
        _task = HealthAdvisoryService.loadHealthAdvisories(new HealthAdvisoryService.IWPOnHealthAdvisoriesLoadListener() {
            @Override
            public void onHealthAdvisoriesLoaded(List<HealthAdvisory> advisories) {
                // The grouped list and the adapter must exist before displayData chooses between
                // the list and the empty view.
                triage(advisories);
                setUpAllItemsList();
                setupViews();
                _dataLoaded = true;
                displayData();
            }

            @Override
            public void onHealthAdvisoriesFailed(CallInformation callInformation) {
                handleFailedTask(callInformation, true);
            }
        });
    }

    /**
     * Setup all items list with header row.
     */
    private void setUpAllItemsList(){
        // The list is rebuilt from scratch each time. Groups run overdue, due, not due, then
        // pending, each after a header row, and an empty group gets no header. Items keep their
        // incoming order within a group.
        _allItemsWithHeaders.clear();
        if(!_overDueList.isEmpty()) {
            _allItemsWithHeaders.add(DummyHealthAdvisory.getOverdueInstance());
            _allItemsWithHeaders.addAll(_overDueList);
        }
        if(!_dueList.isEmpty()) {
            _allItemsWithHeaders.add(DummyHealthAdvisory.getDueInstance());
            _allItemsWithHeaders.addAll(_dueList);
        }
        if(!_notDueList.isEmpty()) {
            _allItemsWithHeaders.add(DummyHealthAdvisory.getNotDueYetInstance());
            _allItemsWithHeaders.addAll(_notDueList);
        }
        if(!_pendingList.isEmpty()) {
            _allItemsWithHeaders.add(DummyHealthAdvisory.getPendingInstance());
            _allItemsWithHeaders.addAll(_pendingList);
        }
    }

    /**
     * Triages the passed-in advisories into multiple lists.
     *
     * @param advisories Advisories to be displayed by this activity.
     */
    private void triage(List<HealthAdvisory> advisories) {
        //Clear the lists
        _overDueList.clear();
        _dueList.clear();
        _notDueList.clear();
        _pendingList.clear();

        //Distribute advisories into lists.
        for (HealthAdvisory advisory : advisories) {
            // getStatus reports Pending whenever an update is pending, so such advisories go to
            // the pending group whatever their status code.
            switch (advisory.getStatus()) {
                case Overdue:
                    _overDueList.add(advisory);
                    break;
                case Due:
                case DueSoon:
                    _dueList.add(advisory);
                    break;
                case Pending:
                    _pendingList.add(advisory);
                    break;
                // Postponed, NotDue, Addressed, Completed, AgedOut, Excluded and Unknown all go to
                // the not-due group.
                default:
                    _notDueList.add(advisory);
                    break;
            }
        }
    }

    /**
     * Set up RecyclerView with a filled list.
     */
    private void setupViews() {
        // With no items the adapter is never set, and displayData shows the empty view instead.
        if(!_allItemsWithHeaders.isEmpty()) {
            _recyclerView.setLayoutManager(new LinearLayoutManager(this));
            _recyclerView.setAdapter(new HealthAdvisoryListAdapter(this, _allItemsWithHeaders));
        }
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_had_health_advisories;
    }

    @Override
    protected boolean isDataDisplayed() {
        //Return false as a default.
        return false;
    }

    @Override
    protected Object packNonConfigurationInstance() {
        //Send back all advisories so they can be restored if the activity is being recycled.
        List<HealthAdvisory> allAdvisories = new ArrayList<>();
        allAdvisories.addAll(_overDueList);
        allAdvisories.addAll(_dueList);
        allAdvisories.addAll(_notDueList);
        allAdvisories.addAll(_pendingList);
        return allAdvisories;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object nonConfigurationInstance) {
        List<HealthAdvisory> allAdvisories = (List<HealthAdvisory>) nonConfigurationInstance;
        // A null instance leaves _stateRestored false, so the method reports that nothing was
        // restored.
        if(allAdvisories != null) {
            //Triage the restored advisories again.
            triage(allAdvisories);
            setUpAllItemsList();
            _stateRestored = true;
        }
        return _stateRestored;
    }

    @Override
    protected void packInstanceState(Bundle outState) {
        //No need to pack instance state.
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
        //No need to unpack instance state.
    }

    @Override
    protected void setupBasicLayout() {
        //Overall view.
        setTitle(BaseFeatureType.HEALTH_REMINDERS_LIST.getName(this));
        findViewById(R.id.wp_health_advisories_root).setBackgroundColor(Session.getBackgroundColor());

        _loader = findViewById(R.id.wp_healthadvisories_loading);
        _emptyView = (TextView) findViewById(R.id.wp_HealthAdvisories_EmptyView);
        _recyclerView = (RecyclerView) findViewById(R.id.wp_HealthAdvisories_List);
        _recyclerView.setBackgroundColor(Session.getBackgroundColor());
        setupViews();
    }

    @Override
    protected void displayData() {
        //Hide the loader. It needs to be hidden in case of valid response from server or error.
        _loader.setVisibility(View.GONE);

        //Show health advisories or empty view.
        if (_allItemsWithHeaders.isEmpty()) {
            _emptyView.setVisibility(View.VISIBLE);
        } else {
            _recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        //Relaunch with the returned intent.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
            startActivity(data);
            finish();
        }
    }

    @Override
    protected boolean isDataReady() {
        // Either a retained list or a finished load counts as ready.
        return _stateRestored || _dataLoaded;
    }
    //endregion

    //region Get Intent Method

    /**
     * Gets the intent to open up this activity.
     *
     * @param context This activity's context.
     * @param alert   The input {@link Alert}.
     * @return The corresponding intent. Null if the HEALTHREMINDERS feature is not enabled for the alert's patient.
     */
    public static Intent makeIntent(Context context, Alert alert) {
        //Ensure the HEALTHREMINDERS feature is enabled for this patient
        if (!Session.isFeatureEnabled("HEALTHREMINDERS", alert.getPatientIndex()))
            return null;
        Intent intent = new Intent(context, HealthAdvisoriesActivity.class);

        return intent;
    }

    //endregion

    @Override
    protected void onPause() {
        //Ensure the task is cancelled if the activity finishes.
        if (_task != null && isFinishing()) {
            // The task is cancelled only when the activity is finishing, so a configuration change
            // leaves it running.
            _task.cancel(true);
        }
        super.onPause();
    }
}
