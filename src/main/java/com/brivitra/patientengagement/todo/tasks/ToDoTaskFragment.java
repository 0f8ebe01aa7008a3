package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.ToDoTasks;
import epic.mychart.android.library.graphics.GifView;
import epic.mychart.android.library.customviews.GrowableRecyclerView;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.List;

/**
 * Fragment that contains the to do tasks workflow
 */

public class ToDoTaskFragment extends Fragment implements ToDoMenuPopupWindow.IToDoMenuListener, ToDoRecycleAdapter.IToDoTaskChangeListener, ToDoRecycleAdapter.IToDoNavigationListener {
    /**
     * Lists host-side operations for loading data, opening reminder management, holding the
     * finished-task filter flag and the options-menu display flag, and logging viewed task
     * instances.
     */
    interface IToDoDataProvider {
        ToDoTasks getLoadedData();
        void openManageReminders();
        boolean getFinishedMenuStatus();
        void setFinishedMenuStatus(boolean status);
        void setIsOptionsMenuDisplaying(boolean isDisplaying);
        boolean isOptionsMenuDisplaying();
        boolean isFilterOptionVisible();
        void logTaskInstancesViewed(List<TaskInstance> taskInstances);
    }

    public ToDoTaskFragment() {
        // _dataLoaded starts false, so the filter item is disabled and updateViewsWithData does
        // nothing until updateWithNewData supplies tasks.
        _dataLoaded = false;
    }

    private boolean _dataLoaded;
    /**
     * Arguments key under which getInstance stores the PatientContext parcelable that
     * getPatientContext reads back.
     */
    private static final String KEY_PATIENT_CONTEXT = "ToDoFragment_PatientContext";

    public static final String TAG = "ToDo.tasks.ToDoTaskFragment";

    private GrowableRecyclerView _todoListView;
    private View _recyclerContainerView;
    private ToDoRecycleAdapter _todoAdapter;
    /**
     * The overdue and future adapters are handed to the child fragments, but this fragment keeps
     * them so data and filter changes still reach them while a child page is showing.
     */
    private ToDoRecycleAdapter _todoOverdueAdapter;
    private ToDoRecycleAdapter _todoFutureAdapter;
    private View _failedToLoad;
    private View _loadingView;
    private TextView _emptyView;
    private GifView _headerBase;
    private GifView _headerFeature;
    private ImageView _footer;
    private GifView _footerFeature;
    private MenuItem _todoFilter;
    private ToDoMenuPopupWindow _menu;
    private IComponentHost _componentHost;
    /**
     * The parent fragment, assigned in onAttach, which throws for any other parent type, so most
     * later calls use it without a null check.
     */
    private ToDoHostFragment _dataProvider;
    private View _overdueContainer;
    private View _futureContainer;
    /**
     * Child pages pushed by showFuture and showOverdue; kept so updateWithNewData can update or
     * pop them and dataInvalidated can pass itself on to them.
     */
    private ToDoFutureTaskFragment _futureTaskFragment;
    private ToDoOverdueTaskFragment _overdueTaskFragment;

    /**
     * Use this factory rather than the constructor: without arguments getPatientContext returns
     * null, and that null flows into the adapters and the security checks.
     */
    public static ToDoTaskFragment getInstance(PatientContext patientContext) {
        ToDoTaskFragment obj = new ToDoTaskFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        obj.setArguments(args);
        return obj;
    }

    @Nullable
    private PatientContext getPatientContext() {
        PatientContext patientContext = null;
        // Returns null when the arguments are missing or lack the key; showPopupWindow checks for
        // null before reading the organization.
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return patientContext;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Create the to do recycler adapter
        _todoAdapter = new ToDoRecycleAdapter(this, getPatientContext(), false, false, false, false, true);
        _todoAdapter.setStatusChangeListener(this);
        _todoAdapter.setNavigationListener(this);
        // Each adapter registers this fragment as both status-change and navigation listener, so
        // actions in any list, including lists shown by the child fragments, come back to the
        // overridden callbacks below, such as onToDoDataChanged, showFuture and showOverdue.
        _todoOverdueAdapter = new ToDoRecycleAdapter(this, getPatientContext(), true, true, false, true, false);
        _todoOverdueAdapter.setStatusChangeListener(this);
        _todoOverdueAdapter.setNavigationListener(this);
        _todoFutureAdapter = new ToDoRecycleAdapter(this, getPatientContext(), true, false, true, true, false);
        _todoFutureAdapter.setStatusChangeListener(this);
        _todoFutureAdapter.setNavigationListener(this);

        // Get a reference to our parent fragment for data updates
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ToDoHostFragment) {
            _dataProvider = (ToDoHostFragment)parentFragment;
        } else {
            throw new IllegalArgumentException(parentFragment.toString() + " must implement " + ToDoHostFragment.class.getName());
        }

        // Get a reference to the component host for error messages
        if(context instanceof IComponentHost) {
            _componentHost = (IComponentHost)context;
        }
        // Call for garbage collection to attempt to increase available memory
        System.runFinalization();
        System.gc();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The adapters are dropped on detach and rebuilt by the next onAttach; onToDoDataChanged
        // null-checks the main adapter for this reason.
        _todoAdapter = null;
        _todoOverdueAdapter = null;
        _todoFutureAdapter = null;
        // A popup left open would outlive the fragment. Dismissing it and clearing the host flag
        // lets showPopupWindow open a new one later, since it returns early while the flag is
        // true.
        if (_menu != null && _menu.isShowing()) {
            _menu.dismiss();
            if (_dataProvider != null)
                _dataProvider.setIsOptionsMenuDisplaying(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release the gif views
        if (_headerBase != null) {
            _headerBase.release();
        }
        if (_headerFeature != null) {
            _headerFeature.release();
        }
        if (_footerFeature != null) {
            _footerFeature.release();
        }

        // Call for garbage collection to attempt to increase available memory
        System.runFinalization();
        System.gc();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View thisView = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);

        // Get the failed load view for later; we'll hide if not load failed
        _failedToLoad = thisView.findViewById(R.id.wp_error_view);
        thisView.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(ToDoThemeUtil.getTimeOfDay()));
        // Only show the options menu if the user has security to view tasks
        if (ToDoUtil.hasSecurityToViewTasks(getPatientContext())) {
            setHasOptionsMenu(true);
        }
        return thisView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup the header base animation
        _headerBase = (GifView) view.findViewById(R.id.headerBaseAnimation);
        _headerBase.preloadGifResources(new int[]{ToDoThemeUtil.getHeaderBaseAnimation(ToDoThemeUtil.getTimeOfDay())});
        // The base header animation starts playing at once. The header and footer feature GIFs are
        // only preloaded here and are started by updateFirework.
        _headerBase.playGifResource(ToDoThemeUtil.getHeaderBaseAnimation(ToDoThemeUtil.getTimeOfDay()), -1);

        // Setup the  header feature animation
        _headerFeature = (GifView) view.findViewById(R.id.headerFeatureAnimation);
        _headerFeature.preloadGifResources(new int[]{ToDoThemeUtil.getHeaderFeatureAnimation(ToDoThemeUtil.getTimeOfDay())});

        // Setup the footer feature animation
        _footerFeature = (GifView)view.findViewById(R.id.footerFeatureAnimation);
        _footerFeature.preloadGifResources(new int[]{ToDoThemeUtil.getFooterFeatureAnimation(ToDoThemeUtil.getTimeOfDay())});
        _footerFeature.alignBottom = true; //align to bottom

        // Setup the footer basic image
        _footer = (ImageView)view.findViewById(R.id.footerImage);
        if(ToDoThemeUtil.getFooterBasicImage(ToDoThemeUtil.getTimeOfDay()) != 0) {
            _footer.setImageDrawable(getContext().getDrawable(ToDoThemeUtil.getFooterBasicImage(ToDoThemeUtil.getTimeOfDay())));
        }

        // Get the loading view and keep a reference for later; use to hide when results loaded
        _loadingView = view.findViewById(R.id.wp_todo_loadingView);

        // Keep a reference to the empty view
        _emptyView = (TextView)view.findViewById(R.id.wp_todo_emptyView);
        _emptyView.setTextColor(ToDoThemeUtil.getBoldColor(ToDoThemeUtil.getTimeOfDay()));

        // Keep reference to the recycler container and bring it to the front
        _recyclerContainerView = view.findViewById(R.id.wp_todo_recycler_container);
        _recyclerContainerView.bringToFront();
        _overdueContainer = view.findViewById(R.id.wp_future_container);
        _futureContainer = view.findViewById(R.id.wp_overdue_container);

        // Hook up the recycler view
        _todoListView = (GrowableRecyclerView)view.findViewById(R.id.wp_todo_recycler_view);
        _todoListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // _todoAdapter was created in onAttach, which runs before the view is created, so the list
        // is bound to an existing adapter that may still hold no data.
        _todoListView.setAdapter(_todoAdapter);

        //listen for scrolling
        _todoListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Logging happens only when scrolling settles to idle, so rows that merely flick
                // past during a drag or fling are not logged.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                logViewedVisibleTasks();
            }
        });

        // The tag works as a one-shot flag: the next global layout logs the visible tasks and then
        // resets the tag to EMPTY. Later layout passes log nothing until onToDoDataChanged or
        // onConfigurationChanged sets LOG_TASK again.
        _recyclerContainerView.setTag(ViewTag.LOG_TASK);
        ViewTreeObserver vto = _recyclerContainerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Comparing with == works because enum constants are single instances. If the
                // container is hidden (loading, empty or error), nothing is logged, but the flag
                // is still cleared.
                if (_recyclerContainerView.getTag() == ViewTag.LOG_TASK) {
                    if (_recyclerContainerView.getVisibility() == View.VISIBLE) {
                        logViewedVisibleTasks();
                    }
                    _recyclerContainerView.setTag(ViewTag.EMPTY);
                }
            }
        });

        // Reset here because a rebuilt view starts in its loading state even if this fragment
        // instance had data before; the views are only filled again once updateWithNewData
        // delivers tasks.
        _dataLoaded = false;

        updateViewsWithData();
        // Get the loaded data
        _dataProvider.getLoadedData();
    }

    private void updateViewsWithData() {
        if (_dataLoaded) { // If we've already loaded the data, just refresh with it
            refreshViewsWithLoadedData();
            // If the host still records the filter popup as open, the popup is dismissed and the
            // flag cleared, so the filter button can open a fresh popup.
            if (_dataProvider.isOptionsMenuDisplaying()) {
                if (_menu != null && _menu.isShowing()) {
                    _menu.dismiss();
                }
                _dataProvider.setIsOptionsMenuDisplaying(false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add the filter button
        if(menu.findItem(R.id.wp_menu_todo_filter) == null) {
            // Inflation is skipped when the item already exists, so rebuilding the menu does not
            // add a second filter button.
            inflater.inflate(R.menu.wp_todo_filter, menu);
        }
        _todoFilter = menu.findItem(R.id.wp_menu_todo_filter);
        if (_dataProvider.isFilterOptionVisible()) {
            _todoFilter.setVisible(true);
            // The filter stays disabled until data has loaded; refreshViewsWithLoadedData calls
            // invalidateOptionsMenu, so this method runs again with _dataLoaded true.
            _todoFilter.setEnabled(_dataLoaded);
        } else {
            _todoFilter.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.wp_menu_todo_filter) {
            showPopupWindow();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);
        getActivity().setTitle(getString(R.string.wp_todo_title));
    }

    // Show the popup menu
    private void showPopupWindow() {
        // Prevents stacking popups. The flag is cleared by menuPopupDismissed, onDetach or
        // updateViewsWithData.
        if (_dataProvider.isOptionsMenuDisplaying()) {
            return;
        }
        _dataProvider.setIsOptionsMenuDisplaying(true);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The reminder entry needs all of the following: a patient context with an organization,
        // the MYCVC_PERSONALIZATION feature, reminder-edit security and notifications on.
        // getIsNotifOn treats a missing host as on.
        boolean myCVCAvailable = getPatientContext() != null && getPatientContext().getOrganization() != null
                && getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.MYCVC_PERSONALIZATION)
                && ToDoUtil.hasSecurityToEditReminderSettings(getPatientContext())
                && getIsNotifOn();
        _menu = ToDoMenuPopupWindow.newInstance(inflater, (getView() instanceof ViewGroup) ? (ViewGroup) getView() : null, this, myCVCAvailable);

        //anchor to filter button, else the action bar's custom view, else this fragment's view
        View anchorView = getActivity().findViewById(R.id.wp_menu_todo_filter);
        if (anchorView == null) {
            anchorView = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        }
        if (anchorView == null) {
            anchorView = getView();
        }

        final View finalAnchorView=anchorView;
        // Showing is posted to the anchor's message queue, so the popup appears only after the
        // current UI work finishes rather than during the menu click.
        anchorView.post(new Runnable() {
            @Override
            public void run() {
                _menu.show(finalAnchorView);
            }
        });
    }

    // Need to communicate filter update with results fragment
    private void showFinished(boolean show) {
        // Nothing happens when the requested state already matches the host's stored flag.
        // Otherwise all three adapters are updated, so the main list and both child lists filter
        // the same way.
        if(getFinishedState() != show) {
            // Update the adapter
            _todoAdapter.setShowFinishedTasks(show);
            _todoOverdueAdapter.setShowFinishedTasks(show);
            _todoFutureAdapter.setShowFinishedTasks(show);
            _dataProvider.setFinishedMenuStatus(show);

            // Refresh data
            refreshViewsWithLoadedData();
        }
    }

    // Log all visible task instances as viewed
    private void logViewedVisibleTasks(RecyclerView theRecycler) {
        List<TaskInstance> visibleInstances = ToDoUtil.getVisibleTaskInstances(theRecycler);
        // An empty result is not sent, so the host is never asked to log zero instances.
        if (visibleInstances.size() > 0)
        {
            _dataProvider.logTaskInstancesViewed(visibleInstances);
        }
    }
    // Log all visible task instances of the main list as viewed
    private void logViewedVisibleTasks() {
       logViewedVisibleTasks(_todoListView);
    }

    private boolean getIsNotifOn() {
        // Without a host this returns true, so the reminder option then depends only on the other
        // conditions in showPopupWindow.
        return _dataProvider == null ? true : _dataProvider.getIsNotifOn();
    }

    // Got the data we need; refresh our views with it
    public void updateWithNewData(ToDoTasks tasks) {
        // Null tasks are ignored entirely: _dataLoaded and the views stay as they were, so the
        // loading view stays up.
        if (tasks != null) {
            _dataLoaded = true;

            // Update the adapters
            _todoAdapter.setData(tasks);
            _todoOverdueAdapter.setData(tasks);
            _todoFutureAdapter.setData(tasks);

            //if there are no more items in the future/overdue tasks, pop the fragment off the stack
            if (_futureTaskFragment != null && _futureTaskFragment.isAdded()) {
                if (tasks.getFutureTaskCount() == 0) {
                    getParentFragment().getFragmentManager().popBackStack();
                } else {
                    _futureTaskFragment.updateWithNewData(tasks);
                }
            }

            if (_overdueTaskFragment != null && _overdueTaskFragment.isAdded()) {
                if (tasks.getOverdueTaskCount() == 0) {
                    getParentFragment().getFragmentManager().popBackStack();
                } else {
                    _overdueTaskFragment.updateWithNewData(tasks);
                }
            }

             // With no to-do tasks, the main adapter shows all tasks and the filter is hidden and
             // disabled. The later invalidateOptionsMenu reruns onCreateOptionsMenu, which sets
             // the visibility again from isFilterOptionVisible.
             if(tasks.hasToDoTask() == false){
                //no to do tasks; show all tasks and hide the filter
                 _todoAdapter.setShowAllTasks();
                 if (_todoFilter != null) {
                     _todoFilter.setVisible(false);
                     _todoFilter.setEnabled(false);
                 }
            }

            // Refresh the view
            refreshViewsWithLoadedData();
        }
    }

    // If loading the task list failed for some reason, show an error so the user isn't stuck on spinner
    public void toDoTaskFailedToLoad() {
        // The host error message is optional. Each view is null-checked because the views are only
        // assigned in onCreateView and onViewCreated.
        if(_componentHost != null) {
            _componentHost.handleWebServiceTaskFailed(null);
        }
        if (_failedToLoad != null) {
            _failedToLoad.setVisibility(View.VISIBLE);
        }
        if (_loadingView != null) {
            _loadingView.setVisibility(View.GONE);
        }
        if (_emptyView != null) {
            _emptyView.setVisibility(View.GONE);
        }
        if (_recyclerContainerView != null) {
            _recyclerContainerView.setVisibility(View.GONE);
        }
    }

    private void refreshViewsWithLoadedData() {
        // Only set the title if the host fragment is the top fragment
        if(_dataProvider.getFragmentManager() != null) {
            List<Fragment> fragments = _dataProvider.getFragmentManager().getFragments();
            // The title is set only when the host is the last entry in its manager's fragment
            // list. For example, [other, host] gives index 1 == size-1, so the title is set;
            // [host, child] gives index 0 != 1, so the child's title stays.
            if(fragments.indexOf(_dataProvider) == fragments.size()-1) {
                // This is the top fragment; set the title
                getActivity().setTitle(getString(R.string.wp_todo_title));
            }
        }

        //Hide loading
        _loadingView.setVisibility(View.GONE);
        // Every state view and container is hidden first, so exactly one of the empty view or the
        // recycler container ends up visible below.
        _failedToLoad.setVisibility(View.GONE);

        //Hide recycler
        _recyclerContainerView.setVisibility(View.GONE);
        _futureContainer.setVisibility(View.GONE);
        _overdueContainer.setVisibility(View.GONE);

        //Hide empty view in case it is showing from a previous time
        _emptyView.setVisibility(View.GONE);

        // refresh recycler view
        if (_todoAdapter.isEmpty()) { // no tasks; show empty view
            // Emptiness is judged by the main adapter alone; the overdue and future adapters are
            // notified only when the main list has rows.
            _emptyView.setVisibility(View.VISIBLE);
        } else { // we have tasks; refresh the to do recycler view
            _todoAdapter.notifyDataSetChanged();
            _todoOverdueAdapter.notifyDataSetChanged();
            _todoFutureAdapter.notifyDataSetChanged();
            _recyclerContainerView.setVisibility(View.VISIBLE);
        }

        // Rebuilding the options menu reruns onCreateOptionsMenu, so the filter's enabled state
        // picks up the current _dataLoaded.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
        // Update the firework
        onToDoDataChanged();
    }

    public void dataInvalidated() {
        // Shows the loading view, hides the list and passes the invalidation on to any child
        // pages. With _dataLoaded false, the updateViewsWithData call leaves the popup state alone
        // until new data arrives.
        _dataLoaded = false;
        _loadingView.setVisibility(View.VISIBLE);
        _recyclerContainerView.setVisibility(View.GONE);
        if (_futureTaskFragment != null) {
            _futureTaskFragment.dataInvalidated();
        }
        if (_overdueTaskFragment != null) {
            _overdueTaskFragment.dataInvalidated();
        }
        updateViewsWithData();
    }

    @Override
    public void showFinishedClicked(boolean isFinishedShowing) {
        // Called by the popup when its finished-task toggle changes; showFinished ignores a value
        // equal to the current host flag.
        showFinished(isFinishedShowing);
    }

    @Override
    public boolean getFinishedState() {
        // The filter state lives in the host rather than in this fragment, so showFinished
        // compares against the host's value.
        return _dataProvider.getFinishedMenuStatus();
    }

    @Override
    public void manageReminderClicked() {
        _dataProvider.openManageReminders();
    }

    @Override
    public void menuPopupDismissed() {
        _dataProvider.setIsOptionsMenuDisplaying(false);
    }

    public void setFilterVisible(boolean isVisible) {
        if(_todoFilter != null) {
            _todoFilter.setVisible(isVisible);
        }
    }

    //refresh the day completed item and the firework, and log visible tasks again on the next layout
    @Override
    public void onToDoDataChanged(){
        // Null-checked because onDetach clears the adapters. The firework visibility follows the
        // main adapter's shouldShowFirework result.
        if(_todoAdapter!=null){
            _todoAdapter.refreshToDoDayCompletedDataItem();
            updateFirework(_todoAdapter.shouldShowFirework());
        }
        // Sets the one-shot logging flag again, so the next global layout logs the tasks visible
        // after the change.
        _recyclerContainerView.setTag(ViewTag.LOG_TASK);
    }

    @Override
    public void showFuture() {
        _dataProvider.updateAccessibility(false);
        _futureTaskFragment = ToDoFutureTaskFragment.getInstance(getPatientContext());
        // The child page is given this fragment's own adapter instance, so the setData and notify
        // calls made here also update its list. Adding it to the parent manager's back stack lets
        // Back, or the pop in updateWithNewData, remove it.
        _futureTaskFragment.setAdapter(_todoFutureAdapter);
        FragmentTransaction transaction = getParentFragment().getFragmentManager().beginTransaction();
        transaction.add(R.id.wp_component_frame, _futureTaskFragment, "ToDo.tasks.ToDoFutureTaskFragment").addToBackStack(null).commit();
    }

    @Override
    public void showOverdue() {
        _dataProvider.updateAccessibility(false);
        _overdueTaskFragment = ToDoOverdueTaskFragment.getInstance(getPatientContext());
        // Same flow as showFuture, using the overdue adapter and the overdue child fragment.
        _overdueTaskFragment.setAdapter(_todoOverdueAdapter);
        FragmentTransaction transaction = getParentFragment().getFragmentManager().beginTransaction();
        transaction.add(R.id.wp_component_frame, _overdueTaskFragment, "ToDo.tasks.ToDoFutureTaskFragment").addToBackStack(null).commit();
    }

    @Override
    public int getActionableFutureTasksCount() {
        // Both counts are read from the adapters, which are only set up while the fragment is
        // attached.
        return _todoFutureAdapter.getActionableFutureTaskCount();
    }
    @Override
    public int getActionableOverdueTasksCount() {
        return _todoOverdueAdapter.getActionableOverdueTaskCount();
    }

    @Override
    public void updateAccessibility(boolean isHiddenFromAccessibility) {
        _dataProvider.updateAccessibility(isHiddenFromAccessibility);
    }

    //show firework if shouldShow is true, else hide it
    private void updateFirework(boolean shouldShow){
        // Each time it is shown, both feature GIFs are made visible and their time-of-day
        // animation is played again; when hidden, both are set to GONE.
        if(shouldShow){
            // Configure the footer feature
            _footerFeature.setVisibility(View.VISIBLE);
            _footerFeature.playGifResource(ToDoThemeUtil.getFooterFeatureAnimation(ToDoThemeUtil.getTimeOfDay()), -1);
            // Configure the firework in header
            _headerFeature.setVisibility(View.VISIBLE);
            _headerFeature.playGifResource(ToDoThemeUtil.getHeaderFeatureAnimation(ToDoThemeUtil.getTimeOfDay()), -1);
        }else{
            _footerFeature.setVisibility(View.GONE);
            _headerFeature.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change triggers a fresh layout, so logging is armed again and the rows
        // visible afterwards get logged once.
        _recyclerContainerView.setTag(ViewTag.LOG_TASK);
    }

    /**
     * View tags for the recycler container: LOG_TASK arms one-shot logging on the next layout and
     * EMPTY marks it as done. Each constant also carries an integer exposed through getValue.
     */
    public enum ViewTag {
        EMPTY(0),
        LOG_TASK(1);

        private final int value;

        ViewTag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
