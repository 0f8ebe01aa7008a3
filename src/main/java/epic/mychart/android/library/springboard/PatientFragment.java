/*
 * Builds one patient's Springboard page out of child fragments: an optional MyChart Now card,
 * goals, care team, activities and campaigns, each in its own container in the layout. Data
 * loading starts only when the fragment is both visible and resumed. If the patient has a now
 * context id, loadData first fetches filtered activity descriptors from the MyChart Now component;
 * it then calls addSections, which either asks PatientDataSourceService for the clinical lists or
 * adds the activities alone. Returned lists go through onClinicalDataForSpringboardLoaded into
 * fillTransaction, which queues every add, remove and replace in a single transaction. Child
 * fragments are kept in fields, and after recreation are found again by tags that end in the
 * patient index.
 */
package epic.mychart.android.library.springboard;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.campaigns.CampaignsService;
import epic.mychart.android.library.campaigns.PatientCampaignsFragment;
import epic.mychart.android.library.clinical.ClinicalService;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;

/**
 * The fragment that contains the MyChart Now, Goals, Care Team, Activities and Campaigns sections for the Springboard.
 */
public class PatientFragment extends MyChartFragment implements PatientCampaignsFragment.ICampaignsListener {

    /**
     * Bundle key under which newInstance stores the parcelable patient, which onCreate reads back.
     */
    private static final String ARG_PATIENT = ".springboard.WPPatientFragment#_patient";

    /**
     * Each tag prefix is joined with the patient index, so patient index 2 gives a goals tag
     * ending in "_goalsFragment2", and findFragmentByTag returns the child this manager already
     * holds for that patient.
     */
    private static final String TAG_FRAGMENT_ACTIVITIES = ".springboard.WPPatientFragment#_activitiesFragment";
    private static final String TAG_FRAGMENT_CAMPAIGNS = ".springboard.WPPatientFragment#_campaignsFragment";
    private static final String TAG_FRAGMENT_CARETEAM = ".springboard.WPPatientFragment#_careTeamFragment";
    private static final String TAG_FRAGMENT_GOALS = ".springboard.WPPatientFragment#_goalsFragment";
    private static final String TAG_FRAGMENT_MYCHART_NOW = ".springboard.WPPatientFragment#_myChartNowFragment";
    private PatientAccess _patient;
    private LinearLayout _containerView;
    private View _loadingView;

    /**
     * Contains MyChart Now Card if it exists
     */
    private Fragment _myChartNowFragment;

    /**
     * Fragment with the current list of Activities.
     */
    private PatientActivityFragment _activityFragment;

    /**
     * Fragment that contains the Care Team for this PatientAccess.
     */
    private PatientCareTeamFragment _careTeamFragment;

    /**
     * Fragment that contains the Goals for this PatientAccess.
     */
    private PatientGoalsFragment _goalsFragment;

    /**
     * Fragment that contains any Campaigns for this PatientAccess.
     */
    private PatientCampaignsFragment _campaignsFragment;
    private ScrollView _scrollView;
    private ViewGroup _rootView;
    /**
     * Holds the exact listener instance added in onCreateView, so that onDestroyView can remove
     * that same instance.
     */
    private ViewTreeObserver.OnScrollChangedListener _scrollChangedListener;

    /**
     * Creates a new instance of PatientFragment with the given PatientAccess provided.
     */
    public static PatientFragment newInstance(PatientAccess patient) {
        PatientFragment fragment = new PatientFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_PATIENT, patient);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the arguments set by newInstance; on a fragment made with the bare constructor,
        // getArguments returns null and this line throws.
        _patient = getArguments().getParcelable(ARG_PATIENT);
        setHasOptionsMenu(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Loading needs both conditions, and onResume checks the other half, so whichever becomes
        // true last starts loadData. It runs again each time both hold, for example on every
        // resume while visible.
        if (isVisibleToUser && isResumed()) {
            loadData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Removal is only tried on a live observer, because calling methods on a dead
        // ViewTreeObserver throws IllegalStateException.
        if (_scrollView != null && _scrollChangedListener != null && _scrollView.getViewTreeObserver().isAlive()) {
            _scrollView.getViewTreeObserver().removeOnScrollChangedListener(_scrollChangedListener);
        }
        _scrollChangedListener = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the view is returned here, and
        // handleActivitiesNotKeptSetting may add it to the container later.
        _rootView = (ViewGroup) inflater.inflate(R.layout.wp_spr_patient_fragment, container, false);
        _rootView.setBackgroundColor(Session.getBackgroundColor());
        _containerView = (LinearLayout) _rootView.findViewById(R.id.wp_fragment_pt_linearlayout);
        _loadingView = _rootView.findViewById(R.id.Loading_Container);
        _scrollView = (ScrollView) _rootView.findViewById(R.id.wp_fragment_pt_scrollview);
        // The assignment inside the call stores the listener in the field at the same moment it is
        // registered.
        _scrollView.getViewTreeObserver().addOnScrollChangedListener(_scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            /**
             * Whenever the {@link PatientFragment#_scrollView} is scrolled, call
             * {@link #auditCampaignsInView()}.
             */
            @Override
            public void onScrollChanged() {
                auditCampaignsInView();
            }
        });
        // Content starts visible with the spinner hidden, and loadData switches this while data is
        // fetched. This call relies on _containerView and _loadingView being assigned above.
        hideLoadingIndicator();
        final ViewGroup finalContainer = container;
        handleActivitiesNotKeptSetting(finalContainer);

        return _rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            loadData();
        }

    }

    private void loadData() {
        // _containerView is null until onCreateView runs, so a visibility change that comes before
        // the view exists loads nothing.
        if (_containerView != null) {
            if (!StringUtils.isNullOrWhiteSpace(_patient.getNowContextId())) {
                loadMyChartNowActivities(_containerView);
            } else {
                addSections(_containerView, null);
            }
        }
    }

    private void loadMyChartNowActivities(final LinearLayout container) {
        IMyChartNowComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // Without a registered MyChart Now component, sections are built with a null descriptor
        // list, which means nothing is filtered. Otherwise the spinner stays up until the
        // component's callback supplies the descriptors.
        if (api == null) {
            addSections(container, null);
        } else {
            showLoadingIndicator();
            api.getMyChartNowActivities(ContextProvider.get().getContext(Session.getServer(), Session.getUser(), _patient), new IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded() {
                @Override
                public void onMyChartNowActivitiesLoaded(List<String> filteredActivityDescriptors) {
                    addSections(container, filteredActivityDescriptors);
                }
            });
        }
    }

    /**
     * Activities are always queued. Goals and care team are queued only when both lists are
     * non-null, and campaigns only when their list is non-null.
     */
    private void fillTransaction(List<Goal> goalList, List<Provider> careTeam, List<CampaignCard> campaignsList, List<OrganizationInfo> failedOrgsForCareTeam, FragmentManager manager, FragmentTransaction trans, LinearLayout container, List<String> filteredActivityDescriptors, boolean isUpdate) {
        //Order of operations here is important in how they are displayed to the patient.
        //We want the following:
        //      *MyChart Now
        //      *Goal List
        //      *Care Team
        //      *Activities
        //      *Campaigns

        if (Session.shouldShowNonProductionWarning()) {
            displayNonProductionWarning();
        }
        if (!StringUtil.isNullOrEmpty(_patient.getNowContextId())) {
            addMyChartNow(manager, trans);
        }

        // On an update with a non-empty goal list, the shown goals fragment is removed in this
        // transaction and a new instance is built from the new goals. addGoals then finds that
        // instance not yet added and adds it. An empty update list leaves the old goals fragment
        // in place.
        if (goalList != null && careTeam != null) {
            if (isUpdate && _goalsFragment != null && goalList.size() > 0) {
                if (_goalsFragment.isAdded()) {
                    trans.remove(_goalsFragment);
                }
                _goalsFragment = PatientGoalsFragment.newInstance(goalList);
            }
            addGoals(goalList, container, manager, trans);
            addCareTeam(careTeam, failedOrgsForCareTeam, container, manager, trans, isUpdate, filteredActivityDescriptors);
        }

        addActivities(container, manager, trans, filteredActivityDescriptors);

        if (campaignsList != null) {
            addCampaignsFragment(campaignsList, container, manager, trans, isUpdate);
        }

        // Commits only when something was queued. commitAllowingStateLoss still commits after
        // state is saved, and executePendingTransactions applies the changes at once, so later
        // isAdded checks see them.
        if (!trans.isEmpty()) {
            trans.commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
    }

    private void addSections(LinearLayout container, List<String> filteredActivityDescriptors) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();

        //If we are able to make web service calls, need to delay adding the fragments until we have the data
        if (ClinicalService.isClinicalServerAvailable() || CampaignsService.isCampaignsServerAvailable()) {
            showLoadingIndicator();
            // The service either answers at once from its cache with isUpdate false, or holds this
            // listener until care team, goals and campaigns are all cached and then calls it with
            // isUpdate true.
            PatientDataSourceService.loadClinicalDataForSpringboard(_patient.getPatientIndex(), new PatientFragmentDataSourceListener(this, filteredActivityDescriptors));
        } else {
            // Without either server, only the activities section is added, and the spinner is
            // hidden because no callback will follow.
            hideLoadingIndicator();
            addActivities(container, manager, trans, filteredActivityDescriptors);
            trans.commit();
        }
    }

    public void displayNonProductionWarning() {
        // getView is null before onCreateView and after onDestroyView, so the warning is then
        // skipped.
        if (getView() == null) {
            return;
        }
        View prdWarning = getView().findViewById(R.id.wp_spr_non_prd_warning);
        if (prdWarning != null) {
            prdWarning.setVisibility(View.VISIBLE);
        }
    }

    private void handleActivitiesNotKeptSetting(final ViewGroup finalContainer) {
        final View finalView = _rootView;
        // The Handler uses the looper of the calling thread. After 100 ms it adds the root view to
        // the original container only if the container is non-null and does not already hold that
        // view, so the view is never added twice.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finalContainer != null && finalContainer.indexOfChild(finalView) < 0) {
                    finalContainer.addView(finalView);
                }
            }
        }, 100);
    }


    private void addMyChartNow(FragmentManager manager, FragmentTransaction trans) {
        // Lookup order is field, then tag in the child manager, then a new fragment from the
        // MyChart Now component. If the component is missing, the card is not added.
        if (_myChartNowFragment == null) {
            _myChartNowFragment = manager.findFragmentByTag(TAG_FRAGMENT_MYCHART_NOW + _patient.getPatientIndex());
        }

        if (_myChartNowFragment == null) {
            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (myChartNowComponentAPI != null) {
                _myChartNowFragment = myChartNowComponentAPI.getMyChartNowFragment(ContextProvider.get().getContext(Session.getServer(), Session.getUser(), _patient));
            }
        }

        if (_myChartNowFragment != null && !_myChartNowFragment.isAdded()) {
            trans.add(R.id.wp_fragment_mychart_now, _myChartNowFragment, TAG_FRAGMENT_MYCHART_NOW + _patient.getPatientIndex());
        }
    }

    private void addGoals(Collection<Goal> goalList, LinearLayout container, FragmentManager manager, FragmentTransaction trans) {
        // An empty list adds nothing and removes nothing, so a goals fragment that is already
        // shown stays.
        if (goalList.size() > 0) {
            if (_goalsFragment == null) {
                _goalsFragment = (PatientGoalsFragment) manager.findFragmentByTag(TAG_FRAGMENT_GOALS + _patient.getPatientIndex());
            }
            if (_goalsFragment == null) {
                // Built from the list on first use. On an update, fillTransaction swaps in a new
                // instance built from the new goals.
                _goalsFragment = PatientGoalsFragment.newInstance(goalList);
            }
            if (!_goalsFragment.isAdded()) {
                trans.add(R.id.wp_fragment_pt_goals, _goalsFragment, TAG_FRAGMENT_GOALS + _patient.getPatientIndex());
            }
        }
    }

    private void addCareTeam(Collection<Provider> careTeam, List<OrganizationInfo> failedOrgsForCareTeam, LinearLayout container, FragmentManager manager, FragmentTransaction trans, boolean isUpdate, List<String> filteredActivityDescriptors) {
        if (_careTeamFragment == null) {
            _careTeamFragment = (PatientCareTeamFragment) manager.findFragmentByTag(TAG_FRAGMENT_CARETEAM + _patient.getPatientIndex());
        }

        // A team is shown when it is non-empty and the care team feature is not filtered out by
        // the descriptors. On an initial load, or when no fragment exists yet, the fragment is
        // reused or created and added if needed. On an update with an existing fragment, a new
        // instance replaces it in the container. An empty team removes an existing fragment, while
        // a non-empty but filtered team leaves things as they are.
        if (careTeam.size() > 0 && !BaseFeatureType.isFeatureFiltered(BaseFeatureType.CARE_TEAM, filteredActivityDescriptors)) {
            if (_careTeamFragment == null || !isUpdate) {
                if (_careTeamFragment == null) {
                    _careTeamFragment = PatientCareTeamFragment.newInstance(careTeam, failedOrgsForCareTeam);
                }

                if (!_careTeamFragment.isAdded()) {
                    trans.add(R.id.wp_fragment_pt_careteam, _careTeamFragment, TAG_FRAGMENT_CARETEAM + _patient.getPatientIndex());
                }
            } else {
                _careTeamFragment = PatientCareTeamFragment.newInstance(careTeam, failedOrgsForCareTeam);
                trans.replace(R.id.wp_fragment_pt_careteam, _careTeamFragment, TAG_FRAGMENT_CARETEAM + _patient.getPatientIndex());
            }
        } else if (careTeam.isEmpty() && _careTeamFragment != null) {
            trans.remove(_careTeamFragment);
        }
    }

    private void addActivities(LinearLayout container, FragmentManager manager, FragmentTransaction trans, List<String> filteredActivityDescriptors) {
        // The activities fragment is built once, from the descriptors of the first call. Later
        // calls reuse that instance even when they pass different descriptors.
        if (_activityFragment == null) {
            _activityFragment = (PatientActivityFragment) manager.findFragmentByTag(TAG_FRAGMENT_ACTIVITIES + _patient.getPatientIndex());
        }
        if (_activityFragment == null) {
            _activityFragment = PatientActivityFragment.newInstance(_patient, filteredActivityDescriptors);
        }

        if (!_activityFragment.isAdded()) {
            trans.add(R.id.wp_fragment_pt_activities, _activityFragment, TAG_FRAGMENT_ACTIVITIES + _patient.getPatientIndex());
        }
    }

    private void addCampaignsFragment(List<CampaignCard> campaignsList, LinearLayout container, FragmentManager manager, FragmentTransaction trans, boolean isUpdate) {

        // An empty list returns before any lookup, so a campaigns fragment that is already shown
        // stays in its container.
        if (campaignsList.isEmpty()) {
            return;
        }
        String campaignsFragmentTag = TAG_FRAGMENT_CAMPAIGNS + _patient.getPatientIndex();
        if (_campaignsFragment == null) {
            _campaignsFragment = (PatientCampaignsFragment) manager.findFragmentByTag(campaignsFragmentTag);
            if (_campaignsFragment != null) {
                // A fragment found by tag has its listener set here, so that
                // onAllCampaignsDismissed reaches this fragment.
                _campaignsFragment.setListener(this);
            }
        }

        // On an update, a new instance is built from the new list and the field moves to it. Being
        // new, it is not yet added, so it replaces the one shown before.
        if (_campaignsFragment == null || isUpdate) {
            _campaignsFragment = PatientCampaignsFragment.newInstance(_patient, campaignsList);
            _campaignsFragment.setListener(this);
        }

        if (!_campaignsFragment.isAdded()) {
            // Replace swaps out whatever fragment is in the campaigns container, which on an
            // update is the previous instance.
            trans.replace(R.id.wp_fragment_pt_campaigns, _campaignsFragment, campaignsFragmentTag);
        }
    }

    private void hideLoadingIndicator() {
        // Content and spinner are always set to opposite visibilities, both here and in
        // showLoadingIndicator.
        _containerView.setVisibility(View.VISIBLE);
        _loadingView.setVisibility(View.GONE);
    }

    private void showLoadingIndicator() {
        _containerView.setVisibility(View.GONE);
        _loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAllCampaignsDismissed() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Removes the current campaigns fragment with a plain commit; the cached campaigns in the
        // data source service are left as they are.
        transaction.remove(_campaignsFragment);
        transaction.commit();
    }

    /**
     * An implementation of {@link PatientDataSourceService.IPatientDataSourceListener} used by this fragment to get the
     * callback only if this fragment still exists while the call is occurring.
     */
    private static class PatientFragmentDataSourceListener implements PatientDataSourceService.IPatientDataSourceListener{
        /**
         * A weak reference keeps a request that is waiting in the service's static listener map
         * from holding a destroyed fragment in memory.
         */
        final private WeakReference<PatientFragment> _patientFragment;
        private final List<String> _filteredActivityDescriptors;

        PatientFragmentDataSourceListener(PatientFragment fragment, List<String> filteredActivityDescriptors){
            _patientFragment = new WeakReference<>(fragment);
            // The descriptors are captured when the request is made and passed on unchanged to
            // fillTransaction when the data arrives.
            _filteredActivityDescriptors = filteredActivityDescriptors;
        }

        @Override
        public void onClinicalDataForSpringboardLoaded(List<Goal> goalList, List<Provider> careTeam, List<CampaignCard> campaignsList, List<OrganizationInfo> failedOrgsForCareTeam, boolean isUpdate) {
            PatientFragment fragment = _patientFragment.get();
            // The callback is dropped when the fragment has been collected, is detached, or has no
            // view, because fillTransaction needs the child manager and the containers.
            if (fragment != null && fragment.isAdded() && fragment.getView() != null){
                fragment.onClinicalDataForSpringboardLoaded(goalList, careTeam, campaignsList, failedOrgsForCareTeam, _filteredActivityDescriptors, isUpdate);
            }
        }
    }

    /**
     * Called by the data source listener when the Care Team, Goal List, and Campaigns data has been loaded.
     *
     * @param goalList The new Goal List.
     * @param careTeam The new Care Team.
     * @param campaignsList The new Campaigns List.
     * @param failedOrgsForCareTeam The organizations for which the Care Team could not be loaded.
     * @param filteredActivityDescriptors The filtered activities for the {@link #_patient}, or null if none.
     * @param isUpdate True if this is an "update" call (replace the prior View). False if this is an "initial load" call.
     */
    public void onClinicalDataForSpringboardLoaded(List<Goal> goalList, List<Provider> careTeam, List<CampaignCard> campaignsList, List<OrganizationInfo> failedOrgsForCareTeam, List<String> filteredActivityDescriptors, boolean isUpdate) {
        // Hidden first, so the content is visible even if the transaction ends up with nothing to
        // commit.
        hideLoadingIndicator();
        FragmentManager manager = getChildFragmentManager();
        fillTransaction(goalList, careTeam, campaignsList, failedOrgsForCareTeam, manager, manager.beginTransaction(), _containerView, filteredActivityDescriptors, isUpdate);
    }

    /**
     * Lets the campaigns fragment check which campaigns are in view in the {@link PatientFragment#_scrollView}.
     */
    private void auditCampaignsInView() {
        // Scroll events reach the campaigns fragment only once it is added, so a new instance that
        // is still waiting in a transaction is skipped.
        if (_campaignsFragment != null && _campaignsFragment.isAdded()) {
            _campaignsFragment.auditCampaignsInView();
        }
    }
}
