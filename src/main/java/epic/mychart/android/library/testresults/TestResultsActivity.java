package epic.mychart.android.library.testresults;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.custominterfaces.IGrowableList;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.customviews.GrowableListView;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedcontrol.CommunityDataSourceFragment;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.WebServiceResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.GrowableListener;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lists all the test results for the user.
 */
public class TestResultsActivity extends TitledMyChartActivity implements IGrowableList
{
    // If it is an H2G Session or not
    private boolean _isH2GEnabled;

    // Non-configuration state fields
    private ArrayList<TestResultHeader> _compiledList;
    private List<IncrementalLoadingTracker> _nextTestsFromCommunity; // Next departments to load in H2G mode
    /**
     * Starts non-empty so updateLoadMore does not mark the list done before the first non-H2G page
     * is fetched.
     */
    private String nextTest = "-1";
    private int _listPosition;
    private int _listOffset;

    // Whether there is non-configuration state to restore or not
    private boolean _isNonConfigStateRestored;

    // The adapter that binds the test result list headers to the list view
    private TestResultListAdapter _adapter;

    // Initial capacity of the test result list
    private static final int MAX_TEST_RESULTS = 25;

    private GrowableListView _growableListView;
    private TextView _preTextView;
    private TextView _postTextView;
    private boolean _isDataLoaded;
    private View _loader;

    private final AtomicBoolean _isLoading = new AtomicBoolean(false);

    //Organizations that failed on the web host community get test results call
    private List<OrganizationInfo> _failedOrgsForTestResults = new ArrayList<>();

    /**
     * Creates the Intent for displaying this Activity for the current patient.
     *
     * @param context  The Context of the calling Activity.
     *
     * @return The Intent that will load the TestResultsActivity, or null if the feature is disabled
     */
    public static Intent makeIntent(final Context context)
    {
        return makeIntent(context, Session.getPatientIndex());
    }

    public static Intent makeIntent(final Context context, Alert alert)
    {
        // The feature check uses the alert's patient. The returned Intent itself carries no
        // patient data.
        return makeIntent(context, alert.getPatientIndex());
    }

    /**
     * Static initializer of this Activity. Checks whether the labs feature is enabled
     * for the given patient.
     *
     * @param context The Context of the calling Activity.
     * @param patientIndex Patient index we are retrieving data for.
     *
     * @return The Intent that will load the TestResultsActivity if creatable, otherwise null.
     */
    public static Intent makeIntent(final Context context, int patientIndex)
    {
        // Returns null when LABS is disabled for that patient, so callers must check the result
        // before starting it.
        if (!Session.isFeatureEnabled("LABS", patientIndex))
        {
            return null;
        }

        return new Intent(context, TestResultsActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Init lists
        if (_compiledList == null)
        {
            _compiledList = new ArrayList<>(MAX_TEST_RESULTS);
        }

        // H2G State
        _isH2GEnabled = Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
    }


    @Override
    protected boolean isDataDisplayed()
    {
        // Always reports no data displayed.
        return false;
    }

    /**
     * Pack the test result data.
     *
     * @param outBundle The bundle to put this into.
     */
    @Override
    protected void packInstanceState(final Bundle outBundle)
    {
        // Do nothing.
    }

    /**
     * Unpack the test result data.
     *
     * @param savedInstanceState The bundle to unpack.
     */
    @Override
    protected void unpackInstanceState(final Bundle savedInstanceState)
    {
        // Do nothing.
    }

    /**
     * Pack non-configuration state data.
     *
     * @return the object holding the state to keep.
     */
    @Override
    protected Object packNonConfigurationInstance()
    {
        StorageObject nonstate = new StorageObject();
        nonstate.list = _compiledList;
        nonstate.nextTest = nextTest;
        nonstate.nextTestsFromCommunity = _nextTestsFromCommunity;
        // The first visible row and its pixel offset are saved so setSelectionFromTop can restore
        // the same scroll spot. For example, row 12 with top -40 comes back as row 12 shifted up
        // 40 px.
        nonstate.listPosition = _growableListView != null ? _growableListView.getFirstVisiblePosition() : 0;
        // getChildAt(0) is null when the list has no rows, so the offset falls back to 0.
        nonstate.listOffset = _growableListView != null && _growableListView.getChildAt(0) != null ? _growableListView.getChildAt(0).getTop() : 0;
        return nonstate;
    }

    /**
     * Unpack non-configuration state data.
     *
     * @param state The non-configuration state data to unpack.
     *
     * @return true if states were restored, false otherwise.
     */
    @Override
    protected boolean unpackNonConfigurationInstance(final Object state)
    {
        if (state != null && state instanceof StorageObject)
        {
            StorageObject nonstate = (StorageObject)state;
            _compiledList = nonstate.list;

            // If _compiledList is null, we either didn't call packNonConfigurationInstance or lost our data.
            if (_compiledList != null)
            {
                // The rest of the state is taken only when a list came back, so a null list leaves
                // the restored flag false and data is loaded again.
                nextTest = nonstate.nextTest;
                _listPosition = nonstate.listPosition;
                _listOffset = nonstate.listOffset;
                _isNonConfigStateRestored = true;
                _nextTestsFromCommunity = nonstate.nextTestsFromCommunity;
            }
        }

        return _isNonConfigStateRestored;
    }

    /**
     * Instantiates the Adapter and sets it on the list.
     */
    @Override
    @SuppressLint("NewApi")
    protected void setupBasicLayout()
    {
        setTitle(BaseFeatureType.TEST_RESULTS_LIST.getName(this));
        ViewGroup root = (ViewGroup)findViewById(R.id.wp_testresults_root);
        LayoutInflater inflater = getLayoutInflater();
        // Inflating with root attaches the loading layout into root, so the lookup searches the
        // whole root and finds the loading container.
        _loader = inflater.inflate(R.layout.wp_loading_dialog, root).findViewById(R.id.Loading_Container);
        root.setBackgroundColor(Session.getBackgroundColor());

        String htmlStr = CustomStrings.get(TestResultsActivity.this, CustomStrings.StringType.TestResultsPreText);
        if (!StringUtils.isNullOrWhiteSpace(htmlStr))
        {
            _preTextView = (TextView)findViewById(R.id.wp_testresults_pretext_view);
            _preTextView.setText(htmlStr);
            _preTextView.setVisibility(View.VISIBLE);
        }

        _adapter = new TestResultListAdapter(TestResultsActivity.this, _compiledList);

        _growableListView = (GrowableListView)findViewById(R.id.wp_testresults_results_list);
        // The empty view is shown whenever the adapter has no rows.
        _growableListView.setEmptyView(findViewById(R.id.wp_testresults_empty_view));

        // Launch details view when click on one of the test results
        _growableListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Rows past the test results, such as the post text footer, have no test result
                if (position >= _compiledList.size())
                {
                    return;
                }

                // Get the test result corresponding to the list the user clicked
                TestResultHeader header = _compiledList.get(position);

                // Don't naviagte to details view is...
                // Not from external organization and detailed feature is disabled OR
                // Test result details should be hidden
                if (!shouldAllowAccessToDetails(header))
                {
                    return;
                }

                // Create and set up an Intent to view the details
                Intent detailsIntent = new Intent(TestResultsActivity.this, TestResultDetailActivity.class);

                // Set that we have read this lab test
                header.setRead(true);

                // Remove the alert, but do it from the context of our list
                // page, so that our list page will be updated after this
                AlertsManager.getInstance().invalidateAlertsForPatient(TestResultsActivity.this, Session.getCurrentPatient());

                // Display the details for this test result
                detailsIntent.putExtra("id", header.getObjectId());
                detailsIntent.putExtra("fromOrganization", header.getOrganization()); // H2G
                detailsIntent.putExtra("testResultName", header.getName());

                startActivity(detailsIntent);
            }
        });
        _growableListView.setOnScrollListener(new GrowableListener(this));
        _growableListView.setAdapter(_adapter);
        // So long as details may be enabled (as we need a test result object),
        // we'll leave the list view clickable.  Then some of the test results may not be clickable
        _growableListView.setClickable(Session.isFeatureEnabled("LABDETAILS"));
        // With nothing restored, position and offset are 0 and the list starts at the top.
        _growableListView.setSelectionFromTop(_listPosition, _listOffset);
        // Restored state may already be on the last page, so the done mark and post text are
        // applied without waiting for a load.
        updateLoadMore();
    }

    @Override
    protected int layoutID()
    {
        return R.layout.wp_tes_test_results;
    }

    /**
     * See {@link IGrowableList#getNextPage()}
     */
    @Override
    public void getNextPage()
    {
        if (_isH2GEnabled)
        {
            CustomAsyncTask<WebServiceResponse> loadMoreResults = new CustomAsyncTask<>(new IAsyncListener<WebServiceResponse>()
            {
                @Override
                public void onTaskCompleted(WebServiceResponse result)
                {
                    GetTestResultsResponse getTestResultsResponse = XmlUtil.parseObject(result.getData(), "GetTestResultsResponse", GetTestResultsResponse.class);
                    // This is replaced on every page, not accumulated, so the error banner
                    // reflects only the organizations that failed on the latest call.
                    _failedOrgsForTestResults = result.getFailedOrgs();
                    _compiledList.addAll(getTestResultsResponse.GetTestResults().getObjectList());
                    // The server's trackers replace the current ones. The next request sends them
                    // back in nextLabMaps, and updateLoadMore reads them to decide whether paging
                    // is finished.
                    _nextTestsFromCommunity = getTestResultsResponse.GetNextLabMaps();

                    _isDataLoaded = true;
                    displayData();

                    // The flag is cleared only after displayData has run, so scrolling while the
                    // new rows are being bound cannot start a second request for the same page.
                    _isLoading.set(false);
                }

                @Override
                public void onTaskFailed(CallInformation callInfo)
                {
                    handleFailedTask(callInfo, true);
                }
            });
            loadMoreResults.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            try
            {
                // No dialog is shown because the page's own loader view and the growing list show
                // progress.
                loadMoreResults.setShowDialog(false);
                loadMoreResults.setTaskType(WebServiceResponse.class);
                loadMoreResults.post("TestResults/List", xmlForTestResults(true), Session.getPatientIndex());
            }
            catch (IOException ie)
            {
                CallInformation callInfo = new CallInformation();
                callInfo.setException(ie);
                handleFailedTask(callInfo, true);
            }
        }
        else
        {
            CustomAsyncTask<ObjectList<TestResultHeader>> loadMoreResults = new CustomAsyncTask<>(this, new IAsyncListener<ObjectList<TestResultHeader>>()
            {
                @Override
                public void onTaskCompleted(ObjectList<TestResultHeader> list)
                {
                    // Changes the next page and appends that list to the root list
                    _compiledList.addAll(list.getObjectList());
                    // A null or empty link ends paging. updateLoadMore then marks the list done
                    // and adds the post text.
                    nextTest = (String)list.getExtraElements().get("NextLabLink");

                    _isDataLoaded = true;
                    displayData();

                    // The flag is cleared only after the new rows are shown, matching the H2G
                    // branch.
                    _isLoading.set(false);
                }

                @Override
                public void onTaskFailed(CallInformation callInfo)
                {
                    handleFailedTask(callInfo, true);
                }
            });
            loadMoreResults.setShowDialog(false);
            // Non-H2G paging is driven solely by the nextTest link from the previous response.
            loadMoreResults.getList("testList", new String[]{nextTest}, TestResultHeader.class, "Test");
        }
    }


    /**
     * @param getAll Gets both local and external test resutls if true otherwise gets only local
     * @throws IOException
     * @return the xml for getting test results as a string
     */
    private String xmlForTestResults(boolean getAll) throws IOException
    {
        // Builds GetTestResultsRequest with one IncrementalLoadingTracker per stored tracker. Each
        // entry carries organization ID, name and external flag, plus the next item ID and done
        // flag. A null tracker list gives an empty nextLabMaps element.
        CustomXmlSerializer xml = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);
        xml.startDocument();
        xml.startTag("GetTestResultsRequest");
        xml.startTag("nextLabMaps");
        if (_nextTestsFromCommunity != null)
        {
            for (IncrementalLoadingTracker tracker: _nextTestsFromCommunity)
            {
                xml.startTag("IncrementalLoadingTracker");

                xml.startTag("Organization");
                xml.writeTag("OrganizationID", tracker.getOrganizationInfo().getOrganizationID());
                xml.writeTag("OrganizationName", tracker.getOrganizationInfo().getOrganizationName());
                xml.writeTag("IsExternal", String.valueOf(tracker.getOrganizationInfo().isExternal()));
                xml.endTag("Organization");

                xml.writeTag("NextItemID", tracker.getNextItemID());
                xml.writeTag("Done", String.valueOf(tracker.isDone()));

                xml.endTag("IncrementalLoadingTracker");
            }
        }

        xml.endTag("nextLabMaps");
        // getNextPage always passes true here, so external results are requested on every H2G
        // page.
        xml.writeTag("showExternal", Boolean.toString(getAll));
        xml.endTag("GetTestResultsRequest");
        xml.endDocument();
        return xml.toString();
    }

    /**
     * Marks the list as done and adds the post text once there is nothing more to load:
     * on an H2G session when every tracker in nextTestsFromCommunity is done,
     * otherwise when the next lab link is empty
     */
    private void updateLoadMore()
    {
        if (_isH2GEnabled)
        {
            // A null tracker list counts as "more to load", so the first H2G page is still
            // requested.
            if (!MoreLabsToLoadFromCommunity())
            {
                _growableListView.markAsDone();
                addPostText();
            }
        }
        else
        {
            if (nextTest == null || nextTest.length() == 0)
            {
                _growableListView.markAsDone();
                addPostText();
            }
        }
    }

    /**
     * Adds the post text below the list of test results if it exists
     */
    private void addPostText()
    {
        final String htmlStr = CustomStrings.get(TestResultsActivity.this, CustomStrings.StringType.TestResultsPostText);
        // The footer is added at most once, and only when the list has rows, so an empty result
        // keeps showing the empty view without post text.
        if (!StringUtils.isNullOrWhiteSpace(htmlStr) && _growableListView.getCount() > 0 && _growableListView.getFooterViewsCount() == 0)
        {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the list as parent without attaching gives the footer the right layout
            // params. addFooterView does the attaching.
            View footerView = inflater.inflate(R.layout.wp_tes_test_results_post_text_footer, _growableListView, false);
            _postTextView = (TextView)footerView.findViewById(R.id.wp_testresults_posttext_view);
            _postTextView.setText(htmlStr);
            _postTextView.setVisibility(View.VISIBLE);
            _growableListView.addFooterView(footerView);
        }
    }

    /**
     * Returns true if nextTestsFromCommunity is not loaded yet or any of its tracking objects is not done
     * @return if any of the tracking objects in nextTestsFromCommunity is not done
     */
    private boolean MoreLabsToLoadFromCommunity()
    {
        if (_nextTestsFromCommunity == null)
        {
            return true;
        }

        for (IncrementalLoadingTracker tracker: _nextTestsFromCommunity)
        {
            if (!tracker.isDone())
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Our objects to maintain while this activity is non-configuration.
     */
    private class StorageObject
    {
        ArrayList<TestResultHeader> list;
        String nextTest;
        List<IncrementalLoadingTracker> nextTestsFromCommunity;
        int listPosition;
        int listOffset;
    }

    @Override
    public AtomicBoolean getLoading()
    {
        return _isLoading;
    }

    @Override
    public MyChartActivity getActivity()
    {
        return this;
    }

    @Override
    public void doLoad()
    {
        // Only the caller that flips the flag from false to true starts a page request, so scroll
        // events that arrive while a page is in flight are dropped. Each completion handler clears
        // the flag again.
        if (_isLoading.compareAndSet(false, true))
        {
            getNextPage();
        }
    }

    /**
     * {@inheritDoc}
     * Calls useList which applies the data to the views.
     */
    @Override
    protected void displayData()
    {
        // Order matters: the adapter is refreshed before updateLoadMore, so addPostText sees the
        // new row count when it decides whether to add the footer.
        refreshH2GBanner();
        useList();
        updateLoadMore();
    }

    /**
     * Returns true if non-config data was restored or if data was already loaded
     *
     * @return false if data needs to be loaded, true otherwise
     */
    @Override
    protected boolean isDataReady()
    {
        // Either restored state or a finished load means no initial load is needed.
        return _isNonConfigStateRestored || _isDataLoaded;
    }

    /**
     * @param header TestResultHeader which may include organization info or hide details
     * @return true if access to details is allowed
     */
    private boolean shouldAllowAccessToDetails(TestResultHeader header)
    {
        // if test result should hide details don't allow access
        if (header.shouldHideDetails())
        {
            return false;
        }

        // if the details feature is enabled, details can be shown
        if (Session.isFeatureEnabled("LABDETAILS"))
        {
            return true;
        }

        // if it belongs to an external organization, details can be shown
        if (header.getOrganization() != null && header.getOrganization().isExternal())
        {
            return true;
        }

        // If is a point to point non external test result don't allow access to details
        return false;
    }

    @Override
    public void aboutToGrow() {}

    /**
     * Called after data is loaded.
     * Notifies the adapter of the changed list and shows the views.
     */
    protected void useList()
    {
        _adapter.notifyDataSetChanged();

        setupViews();
    }

    /**
     * This function hides the loading view and shows the list and text view
     */
    private void setupViews()
    {
        // Remove Loading
        _loader.setVisibility(View.GONE);

        // Reveal Everything else
        View parent = findViewById(R.id.wp_testresults_parent);
        if (parent != null)
        {
            parent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appropriately displays a view showing that results for one org couldn't be found
     */
    private void refreshH2GBanner()
    {
        List<OrganizationInfo> failedOrgs = validateFailedOrgs(_failedOrgsForTestResults);
        // With no failed organizations the banner is left as it is.
        if (failedOrgs.size() == 0)
        {
            return;
        }

        // The banner stays visible once shown for this activity.
        LinearLayout bannerContainer = (LinearLayout)findViewById(R.id.wp_tr_h2g_error_banner_container);
        TextView banner_text = (TextView)findViewById(R.id.wp_tr_h2g_error_banner);
        bannerContainer.setVisibility(View.VISIBLE);
        banner_text.setText(getString(R.string.wp_community_tr_error));
        bannerContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String title = getString(R.string.wp_community_tr_popup_title);
                // failedOrgs is captured at the time the banner is set up, so the popup lists
                // those organizations even if later pages change the field.
                CommunityDataSourceFragment.newInstance(failedOrgs, title).show(getFragmentManager(), "OrganizationInfoPopup");
            }
        });

        // In right-to-left layouts the banner text is right-aligned. TEXT_ALIGNMENT_GRAVITY makes
        // the gravity setting take effect.
        if (getResources().getBoolean(R.bool.wp_is_right_to_left))
        {
            banner_text.setGravity(Gravity.RIGHT);
            banner_text.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    /**
     * Filters out the failed organizations whose trackers in _nextTestsFromCommunity are done.
     * If there are no trackers it returns the original list
     * @param failedOrgs a list of Failed Orgs, which may be null of size == 0
     * @return an empty list if there are no failed orgs, otherwise either the original list or the filtered list
     */
    private List<OrganizationInfo> validateFailedOrgs(List<OrganizationInfo> failedOrgs)
    {
        // Drops failed organizations whose tracker is done and keeps the rest. For example, failed
        // orgs A and B with A's tracker done and B's not done gives [B]. Matching is by
        // organization ID string.
        List<OrganizationInfo> tempFailedOrgs = new ArrayList<>();
        List<String> trackerOrgs = new ArrayList<>();
        if (failedOrgs == null || failedOrgs.size() == 0)
        {
            return tempFailedOrgs;
        }
        if (_nextTestsFromCommunity == null || _nextTestsFromCommunity.size() == 0)
        {
            // With no trackers nothing can be filtered, so the same list instance is returned.
            return failedOrgs;
        }

        for (IncrementalLoadingTracker tracker : _nextTestsFromCommunity)
        {
            if (tracker.isDone())
            {
                trackerOrgs.add(tracker.getOrganizationInfo().getOrganizationID());
            }
        }

        for (OrganizationInfo info : failedOrgs)
        {
            if (!trackerOrgs.contains(info.getOrganizationID()))
            {
                tempFailedOrgs.add(info);
            }
        }

        return tempFailedOrgs;
    }
}
