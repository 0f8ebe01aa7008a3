/*
 * Loads the patient's medication list and shows it in a ViewPager, with one page and optionally
 * one tab per organization. onCreateInitialize reads the feature flags, and doLoad uses them to
 * send exactly one request, through the 2017, 2016, 2014 or 2012 service. Each success callback
 * stores the response, sets _dataLoaded, fills _communityMedicationList and calls displayData.
 * displayData then builds the tabs before the pager, because setupTabs may reverse the shared list
 * for right-to-left layouts and the pager is created from that list afterwards. Tabs appear only
 * when the 2017 multi-organization feature is on and more than one organization is listed.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.customobjects.PortraitBitmapDrawable;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.images.IImageLoaderListener;
import epic.mychart.android.library.images.IImageSource;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.WebServiceResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class which represents the Medications Activity.
 */
public class MedicationsActivity extends TitledMyChartActivity {
    public static final String MED_COMMUNITY_TAB_SIZE = "MED_COMMUNITY_TAB_SIZE";
    public static final String MED_LIST = "MED_LIST";

    /**
     * Set once in onCreateInitialize. Selects the 2014 object request when neither newer branch in
     * doLoad applies.
     */
    private boolean _medications2014Available;
    /**
     * Holds the last parsed response. Each successful load replaces it.
     */
    private MedicationListResponse _medListResponse;
    /**
     * Set only in the success callbacks. isDataReady returns it, so displayData builds the tabs
     * and pager only after a load has finished.
     */
    private boolean _dataLoaded;
    /**
     * Selects the 2017 multi-organization request in doLoad, and setupTabs requires it before
     * showing any tabs.
     */
    private boolean _h2gEnabled;

    /**
     * Holds one entry per organization, in display order. setupTabs and the pager adapter both use
     * this order, so tab i and page i refer to the same organization.
     */
    private List<CommunityMedication> _communityMedicationList;
    /**
     * Starts empty so that refreshH2GErrorIcon and the pager adapter get a list on the older load
     * paths. Only the 2017 success callback overwrites it.
     */
    private List<OrganizationInfo> _failedOrgsForMedications = new ArrayList<>();

    private TabLayout _tabLayout;
    private ViewPager _viewPager;

    // The minimum width for the community tabs
    private static final float TAB_MIN_WIDTH = 104.0f;
    /**
     * Read from a resource in onCreateInitialize. When true, setupTabs reverses the organization
     * list and both the tabs and the pager start at the last index.
     */
    private boolean _rightToLeft;

    @Override
    public void onCreateInitialize(Bundle savedInstanceState) {
        super.onCreateInitialize(savedInstanceState);
        _rightToLeft = getResources().getBoolean(R.bool.wp_is_right_to_left);
        _communityMedicationList = new ArrayList<>();

        _medications2014Available = Session.isFeatureAvailable2014(AuthenticateResponse.Available2014Features.GetMedications);
        _h2gEnabled = Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_med_medications_viewpager;
    }

    @Override
    public void doLoad() {
        // Branches are checked from the newest service to the oldest, and only the first one that
        // applies sends a request.
        if(_h2gEnabled) {
            CustomAsyncTask<WebServiceResponse> task = new CustomAsyncTask<>(this, new IAsyncListener<WebServiceResponse>() {
                @Override
                public void onTaskCompleted(WebServiceResponse result) {
                    // The payload sits inside the generic WebServiceResponse, so it is parsed here
                    // with the MedicationListResponse root tag. The failed organizations come from
                    // the wrapper itself.
                    _medListResponse = XmlUtil.parseObject(result.getData(), "MedicationListResponse", MedicationListResponse.class);
                    _failedOrgsForMedications = result.getFailedOrgs();
                    _dataLoaded = true;
                    // Clearing before adding keeps a repeated load from duplicating organizations.
                    _communityMedicationList.clear();
                    _communityMedicationList.addAll(_medListResponse.getCommunityMedications());
                    // Failed organizations are appended after the successful ones, so each of them
                    // still gets a tab and a page.
                    populateShellCommunityMedicationForFailedOrgs();
                    displayData();
                }

                @Override
                public void onTaskFailed(CallInformation info) {
                    handleFailedTask(info, true);
                }
            });
            // Request setup and posting sit in a try block, so an IOException from building the
            // XML follows the same handleFailedTask path as a server failure.
            try {
                task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
                task.setShowDialog(false);
                task.setTaskType(WebServiceResponse.class);

                // Posts the 2017 request body with showExternal set to true for the current
                // patient index.
                task.post("ClinicalInfo/medications", xmlForGetMedications(true), Session.getPatientIndex());
            } catch (Exception ex) {
                CallInformation info = new CallInformation();
                info.setException(ex);
                handleFailedTask(info, true);
            }
        } else if (Session.isFeatureAvailable2016(AuthenticateResponse.Available2016Features.PATIENT_FRIENDLY_NAME)) {
            CustomAsyncTask<String> task = new CustomAsyncTask<>(this, new IAsyncListener<String>() {
                @Override
                public void onTaskCompleted(String result) {
                    _medListResponse = XmlUtil.parseObject(result, "MedicationListResponse", MedicationListResponse.class);
                    _dataLoaded = true;
                    // The 2016 response covers a single organization, so it is wrapped as one
                    // local entry.
                    convertOldResponse(_communityMedicationList, _medListResponse);
                    displayData();
                }

                @Override
                public void onTaskFailed(CallInformation info) {
                    handleFailedTask(info, true);
                }
            });
            try {
                task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
                task.setShowDialog(false);

                task.post("ClinicalInfo/medications", xmlForGetMedications(), Session.getPatientIndex());
            } catch (Exception ex) {
                CallInformation info = new CallInformation();
                info.setException(ex);
                handleFailedTask(info, true);
            }
        } else if (_medications2014Available) {
            CustomAsyncTask<MedicationListResponse> task = new CustomAsyncTask<>(this, new IAsyncListener<MedicationListResponse>() {
                @Override
                public void onTaskCompleted(MedicationListResponse result) {
                    _medListResponse = result;
                    _dataLoaded = true;
                    convertOldResponse(_communityMedicationList, _medListResponse);
                    displayData();
                }

                @Override
                public void onTaskFailed(CallInformation info) {
                    handleFailedTask(info, true);
                }
            });
            // No XML body is built here, so this branch has no try block. getObject parses the
            // reply directly into MedicationListResponse.
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
            task.setShowDialog(false);
            task.getObject("medications", null, MedicationListResponse.class,
                    "MedicationListResponse");
        } else {
            CustomAsyncTask<ObjectList<Medication>> task = new CustomAsyncTask<>(this, new IAsyncListener<ObjectList<Medication>>() {
                @Override
                public void onTaskCompleted(ObjectList<Medication> result) {
                    // The 2012 service returns a bare medication list, so a response object is
                    // built around it and marked as not filtered.
                    _medListResponse = new MedicationListResponse();
                    _medListResponse.setMedications(result);
                    _medListResponse.setIsFiltered(false);
                    _dataLoaded = true;
                    convertOldResponse(_communityMedicationList, _medListResponse);
                    displayData();
                }

                @Override
                public void onTaskFailed(CallInformation info) {
                    handleFailedTask(info, true);
                }
            });
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
            task.setShowDialog(false);
            task.getList("medications", null, Medication.class, "Medication");
        }
    }

    /**
     * Replaces the contents of the list with a single local community medication built from the older response model.
     *
     * @param response Older model version with its information to be converted
     */
    private void convertOldResponse(List<CommunityMedication> list, MedicationListResponse response) {
        // Clears the list, then adds exactly one entry that holds all medications under a new
        // OrganizationInfo marked as not external. Every medication is pointed at that same
        // OrganizationInfo object. For example, a response with 3 medications leaves a list of
        // size 1 whose entry has 3 medications, all sharing one organization. With size 1,
        // setupTabs hides the tab strip.
        list.clear();
        CommunityMedication community = new CommunityMedication(response.getMedications().getObjectList(), response.isFiltered(), new OrganizationInfo());
        community.getOrgInfo().setIsExternal("false");

        for(Medication medication : response.getMedications().getObjectList()) {
            medication.setOrganization(community.getOrgInfo());
        }

        list.add(community);
    }

    /**
     * Builds the 2016 request body, which contains only addPatientEntered set to "0".
     */
    private static String xmlForGetMedications() throws IOException {
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2016_Service);

        serializer.startDocument();
        serializer.startTag("GetMedicationsRequest");
        serializer.writeTag("addPatientEntered", "0");
        serializer.endTag("GetMedicationsRequest");
        serializer.endDocument();

        return serializer.toString();
    }

    /**
     * Builds the 2017 request body, which adds the showExternal flag. doLoad always passes true.
     */
    private static String xmlForGetMedications(boolean showExternal) throws IOException {
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);

        serializer.startDocument();
        serializer.startTag("GetMedicationsRequest");
        serializer.writeTag("addPatientEntered", "0");
        serializer.writeTag("showExternal", Boolean.toString(showExternal));
        serializer.endTag("GetMedicationsRequest");
        serializer.endDocument();

        return serializer.toString();
    }


    /**
     * Completes any initial layout that doesn't need to know about resumed state.
     */
    @Override
    protected void setupBasicLayout() {
        // The loading indicator stays visible until displayData hides it, whether or not any data
        // arrives.
        setTitle(BaseFeatureType.MEDICATIONS_LIST.getName(this));
        findViewById(R.id.Medications_Loading).setVisibility(View.VISIBLE);
    }

    private void setupTabs(){
        _tabLayout = (TabLayout) findViewById(R.id.wp_medications_tab_layout);

        // With a single organization, or on any load path other than 2017, the tab strip is hidden
        // and the pager shows its pages without tabs.
        if (_h2gEnabled && _communityMedicationList.size() > 1) {
            _tabLayout.removeAllTabs();
            _tabLayout.setBackground(UiUtil.getToolbarBackgroundLightDrawable(this));
            _tabLayout.setSelectedTabIndicatorColor(Session.getTabBarSelectedItemColor());

            int initialIndex = 0;
            if (_rightToLeft) {
                // Reverses the shared list in place. setupViewPager runs afterwards, so the pages
                // follow the reversed order too. For example, [A, B, C] becomes [C, B, A] and
                // initialIndex becomes 2, so A, the first organization, starts selected at the
                // right-hand end.
                Collections.reverse(_communityMedicationList);
                // In RTL mode initial tab is the last because of the reversed tabLayout
                initialIndex = _communityMedicationList.size() - 1;
            }

            for (int i = 0; i < _communityMedicationList.size(); i++) {
                // Add new TabLayout tab
                TabLayout.Tab initialTab = _tabLayout.newTab();

                // Create tab's custom view and fill in its content
                LinearLayout customTab = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.wp_med_medications_tab, _tabLayout, false);
                TextView customTabTextView = (TextView) customTab.findViewById(R.id.wp_medications_tabbar_text);
                ImageView tabIcon = (ImageView) customTab.findViewById(R.id.wp_medications_tabbar_icon);
                ImageView errorIcon = (ImageView) customTab.findViewById(R.id.wp_medications_tabbar_h2g_error);

                CommunityMedication communityMedication = _communityMedicationList.get(i);
                customTabTextView.setText(communityMedication.getOrgInfo().getOrganizationName());
                displayOrganizationLogo(communityMedication.getOrgInfo(), tabIcon);
                refreshH2GErrorIcon(communityMedication.getOrgInfo(), errorIcon);
                initialTab.setCustomView(customTab);

                _tabLayout.addTab(initialTab);
            }

            // Update initial TabLayout tab text color
            ((TextView)_tabLayout.getTabAt(initialIndex).getCustomView().findViewById(R.id.wp_medications_tabbar_text))
                    .setTextColor(Session.getTabBarSelectedItemColor());

            // Fixing tab mode
            adjustTabMode();

            // The pager may still be null here because setupViewPager runs after setupTabs, which
            // is why onTabSelected checks it before changing pages.
            _tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Change text color to active tab
                    ((TextView) tab.getCustomView().findViewById(R.id.wp_medications_tabbar_text)).setTextColor(Session.getTabBarSelectedItemColor());

                    // Select VieWPager item
                    int position = tab.getPosition();
                    if (_viewPager != null) _viewPager.setCurrentItem(position);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    // Change text color to inactive tab
                    ((TextView) tab.getCustomView().findViewById(R.id.wp_medications_tabbar_text))
                            .setTextColor(AndroidApi.getColor(MedicationsActivity.this, R.color.wp_button_disable));
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

        } else {
            _tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes every tab from the screen width. It also runs on configuration changes, which can come
     * before setupTabs has run, hence the null check.
     */
    private void adjustTabMode() {
        if(_tabLayout != null) {
            // Posted to the tab layout's message queue, so the custom views exist and have layout
            // params by the time widths are set.
            _tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    int tabWidth;

                    float minWidth = UiUtil.dpToPx(MedicationsActivity.this, TAB_MIN_WIDTH);
                    float itemSize = UiUtil.getItemSize(getResources().getDisplayMetrics().widthPixels, minWidth, _communityMedicationList.size(), true);

                    tabWidth = Math.round(itemSize);

                    for (int i = 0; i < _tabLayout.getTabCount(); i++) {
                        View v = _tabLayout.getTabAt(i).getCustomView();
                        v.getLayoutParams().width = tabWidth;
                    }
                    // Uses fixed mode when all tabs fit across the screen, otherwise scrollable
                    // mode. For example, 3 tabs of 360 px on a 1080 px screen total 1080 and fit,
                    // so the mode is fixed.
                    if (_tabLayout.getTabCount()*tabWidth <= getResources().getDisplayMetrics().widthPixels)
                        _tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    else _tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                }
            });
        }
    }

    private void setupViewPager() {
        MedicationsPagerAdapter medicationsPagerAdapter = new MedicationsPagerAdapter(getSupportFragmentManager(), _communityMedicationList, _failedOrgsForMedications);

        _viewPager = (ViewPager)findViewById(R.id.wp_medications_viewpager);
        _viewPager.setAdapter(medicationsPagerAdapter);
        // Keeps two pages on each side of the current page alive instead of recreating them.
        _viewPager.setOffscreenPageLimit(2);
        _viewPager.setBackgroundColor(Session.getBackgroundColor());
        _viewPager.setVisibility(View.VISIBLE);
        // Swiping between pages selects the matching tab, which fires onTabSelected and recolors
        // the tab text.
        _viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(_tabLayout));

        int index = 0;
        // In right-to-left layouts the pager starts at the last page, matching initialIndex in
        // setupTabs.
        if (_rightToLeft) {
            index = medicationsPagerAdapter.getCount() - 1;
        }
        _viewPager.setCurrentItem(index);
    }

    /**
     * Hides the loading indicator and, once data is loaded, sets up the tabs and pager.
     */
    @Override
    protected void displayData() {
        findViewById(R.id.Medications_Loading).setVisibility(View.GONE);

        // The null check on _viewPager means the tabs and pager are built only once. An empty list
        // builds nothing, so only the hidden loading indicator changes.
        if (_communityMedicationList.size() > 0 && isDataReady() && _viewPager == null) {
            setupTabs();
            setupViewPager();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen width changes on rotation, so the tab widths and tab mode are computed again.
        adjustTabMode();
    }

    @Override
    protected boolean isDataReady() {
        return _dataLoaded;
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object data) {
        return false;
    }

    @Override
    protected void packInstanceState(Bundle outState) {
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onBackPressed() {
        // While the framework fragment manager has back stack entries, back pops one. Otherwise
        // the activity handles back normally and clears the medication list stored in Session.
        if(getFragmentManager().getBackStackEntryCount()==0) {
            super.onBackPressed();

            Session.removeMedicationsList();
        }
        else {
            getFragmentManager().popBackStack();
        }
    }

    public static Intent makeIntent(Context context, Alert alert){
        // Uses the alert's patient index for the feature check.
        return makeIntent(context, alert.getPatientIndex());
    }

    public static Intent makeIntent(Context context, int patientIndex){
        // Returns null when MEDSREVIEW is not enabled for that patient, so callers must check the
        // result before starting it.
        if(!Session.isFeatureEnabled("MEDSREVIEW", patientIndex)){
            return null;
        }
        return new Intent(context, MedicationsActivity.class);
    }

    /**
     * On success, the logo is shown inside a PortraitBitmapDrawable using the default portrait
     * background color. On failure, only external organizations get the generic external-data
     * image, and others keep the image the layout supplies.
     */
    private void displayOrganizationLogo(final OrganizationInfo organization, final ImageView imageView) {
        final int color = AndroidApi.getColor(this, R.color.wp_portrait_default_background);
        ImageLoader.loadCacheableImage(this, organization, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable bitmap, IImageSource source) {
                PortraitBitmapDrawable portrait = new PortraitBitmapDrawable(MedicationsActivity.this, color, color);
                portrait.setBitmap(bitmap.getBitmap());

                imageView.setImageDrawable(portrait);
            }

            @Override
            public void onImageLoadFailed(IImageSource source) {
                if (organization.isExternal()) {
                    imageView.setImageResource(R.drawable.wp_external_data);
                }
            }
        });
    }

    /**
     * Shows the tinted error icon when the organization's ID matches any failed organization,
     * ignoring case. If there is no match, the icon is left as the layout sets it.
     */
    private void refreshH2GErrorIcon(OrganizationInfo organization, ImageView imageView) {
        for (OrganizationInfo org : _failedOrgsForMedications){
            if (org.getOrganizationID().equalsIgnoreCase(organization.getOrganizationID())){
                imageView.setVisibility(View.VISIBLE);
                imageView.setColorFilter(Session.getTabBarSelectedItemColor());
                break;
            }
        }
    }

    /**
     * Each shell entry carries only the organization info, so the organization gets a tab and a
     * page even though its medications could not be loaded.
     */
    private void populateShellCommunityMedicationForFailedOrgs() {
        for (OrganizationInfo orgInfo : _failedOrgsForMedications) {
            CommunityMedication communityMedication = new CommunityMedication();
            communityMedication.setOrgInfo(orgInfo);

            _communityMedicationList.add(communityMedication);
        }
    }
}
