/*
 * Shows the full detail of one test result. doLoad fetches the detail: when the 2017 H2G feature
 * is on, it posts an XML request that carries the organization; otherwise it uses the older
 * service lookup by id. The result lands in _testDetail, and displayData turns it into section
 * views stacked in a vertical layout inside a scroll view. setupBasicLayout must run first,
 * because it finds the views and registers this activity as the scroll listener. On every scroll,
 * a sticky header pinned over the content shows the title of the section at the top, and header
 * taps scroll to the matching section.
 */
package epic.mychart.android.library.testresults;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.WebServiceResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSection;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionHtmlComponent;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailComposeMessage;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailSectionNavigation;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionStickyHeader;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.List;

/**
 * An activity that displays the detail of a single lab test.
 */
public class TestResultDetailActivity extends TitledMyChartActivity implements ITestResultDetailSectionNavigation,ITestResultDetailComposeMessage,ViewTreeObserver.OnScrollChangedListener {

    /**
     * makeIntent sets only EXTRA_ID; doLoad also reads FROM_ORG and TEST_RESULT_NAME, which are
     * null unless the caller adds them to the intent.
     */
    public static final String EXTRA_ID = "id";
    public static final String FROM_ORG = "fromOrganization";
    public static final String TEST_RESULT_NAME = "testResultName";

    /**
     * Filled by either load path or by unpackNonConfigurationInstance, and handed to
     * ComposeActivity when the user writes a message about this result.
     */
    private TestResultDetail _testDetail;

    /**
     * _isDataLoaded is set by a successful load and _isNonConfigStateRestored by restoring a kept
     * detail; isDataReady is true if either is set. _isDataDisplayed stops a second pass of
     * displayData from adding the sections again.
     */
    private boolean _isDataLoaded;
    private boolean _isDataDisplayed;
    private boolean _isNonConfigStateRestored;

    private View _loader;
    private ScrollView _scrollView;
    private LinearLayout _contentLinearLayout;

    /**
     * Built in populateContentsFromDetail, in the same order as the views added to
     * _contentLinearLayout; both the scroll handling and the header tap lookup walk it.
     */
    private List<TestResultDetailSection> _sections;

    /**
     * _sectionUsingStickyHeader is the section whose title the sticky header shows right now; it
     * is null while the header is hidden, so the next show fills it again.
     */
    private TestResultDetailSectionStickyHeader _stickyHeader;
    private TestResultDetailSection _sectionUsingStickyHeader;

    /**
     * Creates an intent to launch this activity
     *
     * @param context The context that makes this intent
     * @param id The id of this particular test result detail
     * @return The intent to launch this activity
     */
    public static Intent makeIntent(Context context, int patientIndex, String id) {
        // Returns null for a null or empty id, so callers must check the result before starting
        // it.
        if (StringUtil.isNullOrEmpty(id)) {
            return null;
        }

        //If the LABDETAILS feature is not enabled then we do not allow launching this activity.
        if (!Session.isFeatureEnabled("LABDETAILS", patientIndex)) {
            return null;
        }

        Intent intent = new Intent(context, TestResultDetailActivity.class);

        intent.putExtra(EXTRA_ID, id);
        return intent;
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_tes_test_detail;
    }

    @Override
    protected void setupBasicLayout() {
        // The screen title is the test results feature name, not the name of the test.
        setTitle(BaseFeatureType.TEST_RESULTS_LIST.getName(this));

        final ViewGroup rootView = (ViewGroup) findViewById(R.id.wp_testdetail_root);
        if (rootView != null) {
            rootView.setBackgroundColor(Session.getBackgroundColor());
        }

        _loader = findViewById(R.id.Loading_Container);

        _scrollView = (ScrollView) findViewById(R.id.wp_testdetail_scrollview);

        //We need a linear layout to house the components
        _contentLinearLayout = (LinearLayout) findViewById(R.id.wp_testdetail_content_linearlayout);

        // The sticky header reports taps back to this activity as the navigation delegate, which
        // ends in sectionClicked.
        _stickyHeader = (TestResultDetailSectionStickyHeader) findViewById(R.id.wp_testdetail_stickyheader);
        _stickyHeader.setBackgroundColor(Session.getBackgroundColor());
        _stickyHeader.setDelegate(this);

        // Every scroll of the content then calls onScrollChanged, which moves or hides the sticky
        // header.
        _scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
    }

    @Override
    public void doLoad() {
        Bundle bundle = getIntent().getExtras();
        final String testDetailsId = bundle.getString(EXTRA_ID);
        final OrganizationInfo organizationFrom = (OrganizationInfo) bundle.getParcelable(FROM_ORG);
        final String testResultName = bundle.getString(TEST_RESULT_NAME);

        // The 2017 path sends the organization with the request, and its response data is XML that
        // must be parsed here. The older path below sends only the id and gets a parsed
        // TestResultDetail back.
        if(Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            final CustomAsyncTask<WebServiceResponse> taskTestDetailWithOrg = new CustomAsyncTask<>(this, new IAsyncListener<WebServiceResponse>() {
                @Override
                public void onTaskCompleted(WebServiceResponse response) {
                    // Blank response data means the server has no detail for this result, so the
                    // user sees an explanatory alert instead of an empty screen.
                    if(StringUtils.isNullOrWhiteSpace(response.getData())) {
                        AlertsManager.getInstance().invalidateAlertsForPatient(TestResultDetailActivity.this, Session.getCurrentPatient());
                        displayDetailsUnavailableError(organizationFrom, testResultName);
                    } else {
                        _testDetail = XmlUtil.parseObject(response.getData(), "TestDetail", TestResultDetail.class);
                        // The organization passed in the extras replaces whatever organization the
                        // parsed detail carried.
                        if (organizationFrom != null) {
                            _testDetail.setOrganization(organizationFrom);
                        }
                        _isDataLoaded = true;
                        // The flag check keeps a second completion from adding the sections to the
                        // layout twice.
                        if (!isDataDisplayed()) {
                            displayData();
                        }
                        // Alerts for the current patient are invalidated on every outcome of
                        // either task, success or failure.
                        AlertsManager.getInstance().invalidateAlertsForPatient(TestResultDetailActivity.this, Session.getCurrentPatient());
                    }
                }

                @Override
                public void onTaskFailed(CallInformation failureInfo) {
                    AlertsManager.getInstance().invalidateAlertsForPatient(TestResultDetailActivity.this, Session.getCurrentPatient());
                    handleFailedTask(failureInfo, true);
                }
            });
            try {
                taskTestDetailWithOrg.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
                taskTestDetailWithOrg.setShowDialog(false);
                taskTestDetailWithOrg.setTaskType(WebServiceResponse.class);
                // xmlForTestDetails may throw IOException while building the body; the catch below
                // routes that into the same fatal failure handling as a failed request.
                taskTestDetailWithOrg.post("testDetail", xmlForTestDetails(testDetailsId, organizationFrom), Session.getPatientIndex());
            } catch (IOException ex) {
                // A CallInformation that carries only the exception lets handleFailedTask treat a
                // request-building failure like any other failed call.
                CallInformation callInformation = new CallInformation();
                callInformation.setException(ex);
                handleFailedTask(callInformation, true);
            }
        } else {
            // Create a task to get test detail
            CustomAsyncTask<TestResultDetail> taskTestDetail = new CustomAsyncTask<TestResultDetail>(this, new IAsyncListener<TestResultDetail>() {
                @Override
                public void onTaskCompleted(TestResultDetail detail) {
                    _testDetail = detail;
                    _isDataLoaded = true;
                    if (!isDataDisplayed()) {
                        displayData();
                    }
                    AlertsManager.getInstance().invalidateAlertsForPatient(TestResultDetailActivity.this, Session.getCurrentPatient());
                }

                @Override
                public void onTaskFailed(CallInformation failureInfo) {
                    AlertsManager.getInstance().invalidateAlertsForPatient(TestResultDetailActivity.this, Session.getCurrentPatient());
                    handleFailedTask(failureInfo, true);
                }
            });
            taskTestDetail.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            taskTestDetail.setShowDialog(false);
            // The organization and test name extras play no part in this path.
            taskTestDetail.getObject("testDetail", new String[]{testDetailsId}, TestResultDetail.class, "TestDetail");
        }
    }

    @Override
    public void handleFailedTask(CallInformation failureInfo, boolean isFatalError) {
        // HTTP 500 is shown as a plain "details not available" alert. Every other failure goes to
        // the base activity's handling.
        if (failureInfo.getStatusCode() == 500) {
            // A server error is treated as the details not being available.
            displayOkAlert(R.string.wp_testdetail_no_details, R.string.wp_alert_title_details_not_available, isFatalError);
        } else {
            super.handleFailedTask(failureInfo, isFatalError);
        }
    }

    /**
     * Displays an alert for when the test result detail is unavailable.
     *
     * @param organizationInfo The organization this result comes from.
     * @param testResultName   The name of the test result.
     */
    private void displayDetailsUnavailableError(OrganizationInfo organizationInfo, String testResultName) {
        // Determine how verbose we want to be with informing the user what is going on here
        if (Session.getUser().isPatient() && Session.getPatientIndex() == 0) {
            // This branch covers a user who is the patient viewing their own record (index 0).
            // With a non-blank organization name, the message names the organization and the test.
            // Otherwise a generic message is shown.
            if (organizationInfo != null && !StringUtils.isNullOrWhiteSpace(organizationInfo.getOrganizationName())) {
                //Text saying that we don't have access to this test result from {this organization}
                displayOkAlert(getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_org,
                        organizationInfo.getOrganizationName(), testResultName),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available), true, false);
            } else {
                //Text saying we don't have access to that test result.
                displayOkAlert(R.string.wp_alert_message_test_details_not_available,
                        R.string.wp_alert_title_details_not_available, true, false);
            }
        } else { //Some proxy
            // The proxy message also needs a non-blank test name before it uses the organization
            // form, and both proxy forms name the patient by nickname.
            if (organizationInfo != null && !StringUtils.isNullOrWhiteSpace(organizationInfo.getOrganizationName())
                    && !StringUtils.isNullOrWhiteSpace(testResultName)) {
                //Text saying that we don't have access to this test result from {this organization}
                displayOkAlert(getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_org_proxy,
                        organizationInfo.getOrganizationName(), Session.getCurrentPatient().getNickname(), testResultName),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available), true, false);
            } else {
                //Text saying we don't have access to that test result.
                displayOkAlert(getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_proxy,
                        Session.getCurrentPatient().getNickname()),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available), true, false);
            }
        }
    }


    //region XML

    private String xmlForTestDetails(String testDetailId, OrganizationInfo orgInfo) throws IOException {
        // Builds a GetTestDetailsRequest with TestDetailID, OrganizationID and IsExternal in the
        // 2017 namespace. With no organization it writes an empty OrganizationID and IsExternal
        // "false". For an external organization, IsExternal is written as "true".
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);

        serializer.startDocument();

        serializer.startTag("GetTestDetailsRequest");

        serializer.writeTag("TestDetailID", testDetailId);
        if(orgInfo != null) {
            serializer.writeTag("OrganizationID", orgInfo.getOrganizationID());
            serializer.writeTag("IsExternal", String.valueOf(orgInfo.isExternal()));
        } else {
            serializer.writeTag("OrganizationID", "");
            serializer.writeTag("IsExternal", "false");
        }

        serializer.endTag("GetTestDetailsRequest");

        serializer.endDocument();

        return serializer.toString();
    }

    //endregion

    @Override
    protected void packInstanceState(Bundle outState) {
        //We don't have any variable data that we want to store on the instance state
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
        //There is nothing to restore out of the instance state
    }

    @Override
    protected Object packNonConfigurationInstance() {
        // The loaded detail is kept across a configuration change, so the new instance can display
        // it without fetching it again.
        return _testDetail;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object nonConfigInstance) {
        // A null instance means nothing was loaded before the change. The return value reports
        // whether a usable detail was restored.
        _testDetail = (TestResultDetail) nonConfigInstance;

        if(_testDetail != null) {
            _isNonConfigStateRestored = true;
        }

        return _isNonConfigStateRestored;
    }

    @Override
    protected void displayData() {
        // The layout is filled before the flag is set, so isDataDisplayed turns true only after
        // the sections are in place.
        setupDetailedLayout();
        _isDataDisplayed = true;
    }

    @Override
    protected boolean isDataDisplayed() {
        return _isDataDisplayed;
    }

    @Override
    protected boolean isDataReady() {
        // Data counts as ready after either a fresh load or a restore of the kept detail.
        return (_isNonConfigStateRestored || _isDataLoaded);
    }

    private void setupDetailedLayout() {
        //Set the UI elements based on whatever is loaded
        _loader.setVisibility(View.GONE);

        // With a null detail, the loader is still hidden but no sections are added.
        populateContentsFromDetail(_testDetail);
    }

    //region Population

    /**
     * Populates the content in the activity from the test result detail
     *
     * @param detail The test result detail
     */
    private void populateContentsFromDetail(TestResultDetail detail) {
        if (detail == null) {
            return;
        }

        // This activity is passed both as the navigation delegate for header taps and as the
        // compose-message delegate.
        _sections = TestResultDisplayManager.getDetailSections(detail, this, this);

        for (TestResultDetailSection section : _sections) {
            addContentSection(section);
        }
    }

    private void addContentSection(TestResultDetailSection section) {
        // A section that yields no view is skipped in the layout, though it stays in _sections.
        View sectionView = section.createSectionView(this);
        if (sectionView == null) {
            return;
        }

        // Spacing goes only between sections: each new section puts 8dp of bottom padding on the
        // one before it, so the last section has none. For example, adding the third section pads
        // the child at index 1.
        int componentViewCount = _contentLinearLayout.getChildCount();

        //Add bottom padding to the previous component in case we are not the first component
        if (componentViewCount > 0) {
            View lastComponentView = _contentLinearLayout.getChildAt(componentViewCount - 1);
            // setPadding also sets the left, top and right padding of that view to zero.
            lastComponentView.setPadding(0, 0, 0, (int) UiUtil.dpToPx(this, 8));
        }

        // Each section fills the width and takes only the height its content needs.
        _contentLinearLayout.addView(sectionView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    //endregion

    //region Interaction

    @Override
    public void composeMessage() {
        // The message is built from the detail currently on screen.
        startActivity(ComposeActivity.makeIntent(this, _testDetail));
    }

    @Override
    public void sectionClicked(View v) {
        // Taps from a view that maps to no section are ignored.
        TestResultDetailSection section = getSectionFromHeader(v);

        if (section == null) {
            return;
        }

        scrollToSection(section);
    }

    private TestResultDetailSection getSectionFromHeader(View headerView) {
        TestResultDetailSection resultSection = null;

        // The sticky header maps to the section it was last filled with. A regular header is
        // matched by searching sections that use headers. Any other view yields null.
        if (headerView instanceof TestResultDetailSectionStickyHeader) {
            //If it is the sticky header then just grab the stored section in the sticky header
            resultSection = _sectionUsingStickyHeader;
        } else if (headerView instanceof TestResultDetailSectionHeader) {
            TestResultDetailSectionHeader header = (TestResultDetailSectionHeader) headerView;

            //Find the section that contains our header.
            for (TestResultDetailSection section : _sections) {
                if (section.needsSectionHeader()) {
                    if (section.containsHeader(header)) {
                        resultSection = section;
                        break;
                    }
                }
            }
        }

        return resultSection;
    }

    private void scrollToSection(TestResultDetailSection section) {
        View sectionView = section.getSectionView();

        // Section tops are measured within the content layout, so scrolling to that top brings the
        // section's start to the top of the viewport.
        _scrollView.smoothScrollTo(0, sectionView.getTop());
    }

    //endregion

    //region Sticky Header

    @Override
    public void onScrollChanged() {
        // Each scroll event finds the section that spans the current scroll offset. The sticky
        // header shows only if that section uses a header.
        int yScroll = _scrollView.getScrollY();

        TestResultDetailSection section = getSectionAtTop(yScroll);
        if (section != null && section.needsSectionHeader()) {
            showStickyHeader(section);
        } else {
            hideStickyHeader();
        }
    }

    private TestResultDetailSection getSectionAtTop(int yScroll) {
        for (TestResultDetailSection section : _sections) {
            View sectionView = section.getSectionView();

            // The interval includes the top and excludes the bottom, so at a boundary only the
            // lower section matches. With section A at 0–300 and B at 300–500, a scroll of 300
            // picks B.
            if ((sectionView.getTop() <= yScroll) && (sectionView.getBottom() > yScroll)) {
                //This is our only interest.
                return section;
            }
        }

        return null;
    }

    private void showStickyHeader(TestResultDetailSection section) {
        //Populate the sticky header
        populateStickyHeader(section);

        //Verify the section header exists
        TestResultDetailSectionHeader sectionHeader = section.getSectionHeader();
        // A section without its own header cannot be mirrored, so the sticky header is hidden.
        if (sectionHeader == null) {
            hideStickyHeader();
            return;
        }

        //Where is the section view?
        View sectionView = section.getSectionView();

        //How much of this section is still visible?
        int cutOffBy = sectionView.getBottom() - _scrollView.getScrollY();

        int stickyHeaderHeight = getStickyHeaderHeight();

        // sectionView.getHeight() - cutOffBy is how far the section has scrolled past the top, so
        // the left side is how much of its own header is still visible. With a 120px header
        // scrolled 10px past and an 80px sticky header, 110 > 80, so the real header stays in view
        // and the sticky one is hidden. At 50px past, 70 ≤ 80, so the sticky header shows.
        if (sectionHeader.getHeight() - (sectionView.getHeight() - cutOffBy) > stickyHeaderHeight) {
            hideStickyHeader();
            return;
        }

        // Near the end of a section the sticky header slides up with it. With an 80px header and
        // 30px of the section left, the offset is 50, so only 30px of the header shows.
        if (cutOffBy < stickyHeaderHeight) {
            moveStickyHeaderToOffset(stickyHeaderHeight - cutOffBy);
        } else {
            moveStickyHeaderToOffset(0);
        }

        _stickyHeader.setVisibility(View.VISIBLE);
    }

    private void hideStickyHeader() {
        // Setting _sectionUsingStickyHeader to null forces the next show to fill the header again.
        _stickyHeader.setVisibility(View.GONE);
        moveStickyHeaderToOffset(_stickyHeader.getHeight());
        _sectionUsingStickyHeader = null;
    }

    private void populateStickyHeader(TestResultDetailSection section) {
        //If we are already populated by this section, don't bother again
        if (section == _sectionUsingStickyHeader) {
            return;
        }

        // HTML component sections also pass their units to the header.
        if (section instanceof TestResultDetailSectionHtmlComponent) {
            TestResultDetailSectionHtmlComponent htmlComponent = (TestResultDetailSectionHtmlComponent) section;
            _stickyHeader.populate(htmlComponent.getTitle(this), htmlComponent.getUnits(), htmlComponent.shouldShowAbnormalIcon());
        } else {
            _stickyHeader.populate(section.getTitle(this), section.shouldShowAbnormalIcon());
        }

        _sectionUsingStickyHeader = section;
    }

    private void moveStickyHeaderToOffset(int offset) {
        // A positive offset becomes a negative top margin, which pulls the header up out of view.
        // Zero or negative offsets leave it at the top.
        int topOffset = (offset > 0) ? -offset : 0;

        // The sticky header's parent must be a FrameLayout, or this cast throws
        // ClassCastException.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) _stickyHeader.getLayoutParams();
        lp.setMargins(0, topOffset, 0, 0);
        _stickyHeader.setLayoutParams(lp);
    }

    private int getStickyHeaderHeight() {
        // This is the measured height, which is zero until the header has been laid out.
        return _stickyHeader.getHeight();
    }

    //endregion
}
