/*
 * Hosts a two-tab to-do screen, with a tasks pane and a changes pane in two frame layouts that a
 * bottom navigation bar switches between. In onCreate it attaches a headless data fragment, the
 * task fragment and, when permitted, the changes fragment as children. The data fragment's load
 * callbacks arrive here and are forwarded to the child fragments, which in turn ask this host for
 * loaded data and menu state kept on the data fragment. Reminder-host results and activity results
 * trigger data refreshes and alert invalidation. A local alerts broadcast recomputes the tab badge
 * counts.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.changes.ToDoChangesFragment;
import com.brivitra.patientengagement.todo.component.GeneratedToDoWebServiceAPI;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.ToDoDataHolder;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.models.ToDoTasks;
import com.brivitra.patientengagement.todo.models.service.GetToDoChangesServiceResponse;
import com.brivitra.patientengagement.todo.models.service.PutViewedToDoChangeServiceResponse;
import com.brivitra.patientengagement.todo.reminders.ManageReminderHostFragment;
import com.brivitra.patientengagement.todo.reminders.ManageReminderScheduleHostFragment;
import epic.mychart.android.library.customviews.BottomNavigationView;
import epic.mychart.android.library.customviews.INavigationItemClickListener;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.ArrayList;
import java.util.List;

public class ToDoHostFragment extends Fragment implements ToDoDataFragment.IToDoDataRetrievalCallback, ToDoTaskFragment.IToDoDataProvider, INavigationItemClickListener, ToDoDataFragment.IToDoChangesDataRetrievalCallback, ToDoChangesFragment.IToDoChangesDataProvider, IToDoHost {
    public static final String TAG = "ToDo.tasks.ToDoHostFragment";
    //Key for whether we should show to do tasks or to do changes
    private static String TO_DO_TAB_KEY = "ToDo.tasks.ToDoComponentHostFragment.ToDoTabKey";

    private ToDoTaskFragment _todoTaskFragment;
    /**
     * Headless fragment that owns the loaded tasks, changes and menu flags. Several methods below
     * use it without a null check, so they rely on addFragment having run in onCreate.
     */
    private ToDoDataFragment _dataFragment;
    /**
     * Stays null when the patient lacks security to view tasks, because addFragment skips creating
     * it in that case.
     */
    private ToDoChangesFragment _todoChangesFragment;
    private BottomNavigationView _bottomNavigationView;
    private FrameLayout _todoFrameLayout;
    private FrameLayout _todoChangesFrameLayout;

    /**
     * UNKNOWN until onCreateView resolves it from the arguments. Because the field outlives the
     * view, the argument is only read while the field is still UNKNOWN, so a tab picked later
     * through onNavItemClicked is kept when the view is recreated.
     */
    private TodoTabs _currentlyShowing = TodoTabs.UNKNOWN;

    /**
     * Registered in onCreateView for the alerts-invalidated action and unregistered in onDestroy.
     * Each broadcast recomputes the tab badges from the patient's alerts.
     */
    private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAlerts();
        }
    };

    /**
     * The int values double as navigation item ids given to BottomNavigationView and as the tab
     * value stored in the arguments bundle.
     */
    public enum TodoTabs {
        UNKNOWN(0),
        TODO_ACTIVITY(1),
        TODO_CHANGES_ACTIVITY(2);

        private final int value;

        private TodoTabs(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static TodoTabs fromInt(int value) {
            for (TodoTabs tabs : TodoTabs.values()) {
                if (tabs.getValue() == value) {
                    return tabs;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Constructs an instance of ToDoHostFragment
     * @param context The current PatientContext
     * @param tab The tab that we should open on
     * @return An instance of this ToDoHostFragment
     */
    public static Fragment getInstance(PatientContext context, TodoTabs tab) {
        Fragment fragment = new ToDoHostFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ToDo_PatientContext", context);
        bundle.putInt(TO_DO_TAB_KEY, tab.getValue());
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Retrieves the PatientContext from the Arguments bundle
     * @return The current PatientContext
     */
    @Nullable
    private PatientContext getPatientContext() {
        // Read fresh from the arguments on each call. Callers that dereference the result without
        // checking rely on getInstance having stored it.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_fragment, container, false);

        // The argument is consulted only when no tab is set yet, so recreating the view does not
        // reset the user's tab choice.
        if (_currentlyShowing == TodoTabs.UNKNOWN) {
            Bundle args = getArguments();
            if (null != args && args.containsKey(TO_DO_TAB_KEY)) {
                // A stored 2 selects the changes tab. A stored 0 or an unknown value yields
                // UNKNOWN, which the switch below turns into the tasks tab.
                _currentlyShowing = TodoTabs.fromInt(args.getInt(TO_DO_TAB_KEY, TodoTabs.TODO_ACTIVITY.getValue()));
            }
        }

        _bottomNavigationView = view.findViewById(R.id.wp_bottom_navigation);
        // Theme colours are applied only when the context, organization and theme are all
        // non-null; otherwise the layout's own colours remain.
        if (getPatientContext() != null && getPatientContext().getOrganization() != null
                && getPatientContext().getOrganization().getTheme() != null) {
            _bottomNavigationView.setTintColor(getPatientContext().getOrganization().getTheme().getTintColor());
            view.findViewById(R.id.wp_main).setBackgroundColor(getPatientContext().getOrganization().getTheme().getBackgroundColor());
        }

        _todoFrameLayout = view.findViewById(R.id.wp_todo_fragment);
        _todoChangesFrameLayout = view.findViewById(R.id.wp_todo_changes_fragment);

        //show the proper view based on the currently showing tab
        switch (_currentlyShowing) {
            case TODO_CHANGES_ACTIVITY:
                _todoFrameLayout.setVisibility(View.INVISIBLE);
                _todoChangesFrameLayout.setVisibility(View.VISIBLE);
                break;
            default:
                _todoFrameLayout.setVisibility(View.VISIBLE);
                _todoChangesFrameLayout.setVisibility(View.INVISIBLE);
                _currentlyShowing = TodoTabs.TODO_ACTIVITY;
        }

        // Tab ids are the enum ints, which lets onNavItemClicked map a clicked id back with
        // fromInt. Badge counts start at 0 until updateAlerts fills them.
        List<BottomNavigationView.NavigationItem> tabs = new ArrayList<>();
        tabs.add(new BottomNavigationView.NavigationItem(TodoTabs.TODO_ACTIVITY.getValue(), getContext().getDrawable(R.drawable.wp_icon_general_task),
                getString(R.string.wp_todo_tasks_title), 0));
        tabs.add(new BottomNavigationView.NavigationItem(TodoTabs.TODO_CHANGES_ACTIVITY.getValue(), getContext().getDrawable(R.drawable.wp_icon_changes_tab_bar),
                getString(R.string.wp_todo_changes_title), 0));
        _bottomNavigationView.initTabs(tabs, _currentlyShowing.getValue());
        // Seeds the badge counts from alerts already on the patient before the receiver starts
        // listening for changes.
        updateAlerts();

        //Receives the broadcast sent when alerts need to be updated
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(_broadcastReceiver, new IntentFilter("WPAPIAlerts.Patient_Alert_Invalidated"));
        _bottomNavigationView.setListener(this);
        // Runs on every view creation, so the ED or admission dialog can appear again when the
        // view is rebuilt.
        checkPatientStatus(view.findViewById(R.id.wp_todo_container));
        // The bar stays hidden until onComplete finds at least one task for a patient allowed to
        // view tasks.
        _bottomNavigationView.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout exists. Because addFragment ends with commitNow, the fragment
        // fields are set as soon as onCreate returns, and later callbacks and provider calls can
        // use them.
        addFragment();
    }

    /**
     * Removes future and overdue fragments from the manager if they exist and adds the
     * data fragment, task fragment and changes fragment to the fragment manager.
     */
    private void addFragment() {
        // Remove the fragments which are no longer used
        FragmentManager fragmentActivityManager = getFragmentManager();
        // Works on the parent manager, not the child manager, to remove stale fragments tagged as
        // future or overdue task fragments.
        if (fragmentActivityManager != null) {
            FragmentTransaction transaction = fragmentActivityManager.beginTransaction();
            //Removes Future Fragment
            Fragment futureFragment = fragmentActivityManager.findFragmentByTag("ToDo.tasks.ToDoFutureTaskFragment");
            if (futureFragment != null) {
                transaction.remove(futureFragment);
            }
            //Removes Overdue Fragment
            futureFragment = fragmentActivityManager.findFragmentByTag("ToDo.tasks.ToDoOverdueTaskFragment");
            if (futureFragment != null) {
                transaction.remove(futureFragment);
            }
            // Only when at least one of them was found is the removal committed and the top back
            // stack entry popped; when neither exists, nothing happens to the parent manager.
            if (!transaction.isEmpty()) {
                transaction.commit();
                fragmentActivityManager.popBackStack();
            }
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        //Adds data fragment to the fragment manager and sets corresponding instance variable
        _dataFragment = (ToDoDataFragment) fragmentManager.findFragmentByTag("ToDo.tasks.ToDoDataFragment");
        if (_dataFragment == null) {
            _dataFragment = ToDoDataFragment.getInstance(getPatientContext());
        }

        // The isAdded check keeps an already-attached instance from being added a second time.
        if (!_dataFragment.isAdded()) {
            // Added with no container id, so this fragment holds data and has no view in the
            // layout.
            transaction.add(_dataFragment, "ToDo.tasks.ToDoDataFragment");
        }

        //Adds todo task fragment to the fragment manager and sets corresponding instance variable
        _todoTaskFragment = (ToDoTaskFragment) fragmentManager.findFragmentByTag("ToDo.tasks.ToDoTaskFragment");
        if (_todoTaskFragment == null) {
            _todoTaskFragment = ToDoTaskFragment.getInstance(getPatientContext());
        }

        if (!_todoTaskFragment.isAdded()) {
            transaction.add(R.id.wp_todo_fragment, _todoTaskFragment, "ToDo.tasks.ToDoTaskFragment");
        }
        //only show changes fragment if patient does have access to view tasks
        if (ToDoUtil.hasSecurityToViewTasks(getPatientContext())) {
            //Adds todo changes fragment to the fragment manager and sets corresponding instance variable
            _todoChangesFragment = (ToDoChangesFragment) fragmentManager.findFragmentByTag("ToDo.tasks.ToDoChangeFragment");
            if (_todoChangesFragment == null) {
                _todoChangesFragment = ToDoChangesFragment.getInstance(getPatientContext());
            }
            if (!_todoChangesFragment.isAdded()) {
                transaction.add(R.id.wp_todo_changes_fragment, _todoChangesFragment, "ToDo.tasks.ToDoChangeFragment");
            }
        }
        // commitNow applies the adds synchronously, which is what makes the fields usable right
        // after onCreate. It is skipped when nothing was queued.
        if (!transaction.isEmpty())
            transaction.commitNow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_broadcastReceiver);
    }

    /**
     * Checks to see if the patient is admitted or in the ED
     * and, if so, shows an alert dialog with the matching message.
     *
     * @param container The container view; nothing is shown if it is null
     */
    private void checkPatientStatus(View container) {
        // A null container means no dialog is shown.
        if (container == null) {
            return;
        }
        // The ED check comes first, so a patient who is both in the ED and admitted sees only the
        // ED message.
        if (getPatientContext() != null && getPatientContext().getPatient() != null
                && getPatientContext().getPatient().isInED()) {
            //In the ED so show the ED message
            showAlertDialog(getContext().getString(R.string.wp_todo_ed_banner));

        } else if (getPatientContext() != null && getPatientContext().getPatient() != null
                && getPatientContext().getPatient().isAdmitted()) {
            //Not in the ED so show the admitted message
            showAlertDialog(getContext().getString(R.string.wp_todo_admission_banner));
        }
    }

    /**
     * Displays an {@link AlertDialog} with a given message
     *
     * @param message The message that should be displayed by the AlertDialog
     */
    private void showAlertDialog(String message) {
        // The OK button has a null listener, so tapping it simply dismisses the dialog; because
        // the dialog is cancelable, back or an outside tap also dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message).setCancelable(true).setPositiveButton(R.string.wp_generic_ok, null).show();
    }

    @Override
    public void onResult(ToDoShared.ToDoHostType hostType, ToDoShared.ToDoHostResultType resultType, Intent intent) {
        // Called when a hosted screen such as a reminder host finishes. It resets the title and
        // re-enables accessibility on this host's views, which openManageReminders had hidden.
        getActivity().setTitle(getString(R.string.wp_todo_title));
        boolean shouldRecheckAlerts = false;
        updateAccessibility(true);
        // The title and accessibility are restored even when this early return is taken.
        if (_todoTaskFragment == null) {
            //no todo task fragment to handle the result
            return;
        }
        switch (hostType) {
            case MEDS_BUCKET_TASK_HOST:
                if (resultType == ToDoShared.ToDoHostResultType.OK) {
                    // On OK, the returned bucket task patches the loaded data in place and the
                    // task fragment is redrawn, with no server refresh.
                    MedsBucketTask bucketTask = MedsBucketTaskHostFragment.getMedsBucketTaskFromResult(intent);
                    if (bucketTask != null && _dataFragment != null && _dataFragment.getLoadedData() != null) {
                        _dataFragment.getLoadedData().tryUpdateListItem(bucketTask);
                        _todoTaskFragment.updateWithNewData(_dataFragment.getLoadedData());
                    }
                }
                break;
            case MANAGE_REMINDER_HOST:
                // intentional fall-through
            case MANAGE_REMINDER_SCHEDULE_HOST:
                // On OK from either reminder host, the tasks are reloaded from the data fragment
                // and the task fragment is marked invalid. Alerts are invalidated once after the
                // switch, even if _dataFragment is null.
                if (resultType == ToDoShared.ToDoHostResultType.OK) {
                    shouldRecheckAlerts = true;
                    if (_dataFragment != null) {
                        _dataFragment.refreshToDoData();
                        _todoTaskFragment.dataInvalidated();
                    }
                }

                break;
            default:
                break;
        }

        if (shouldRecheckAlerts) {
            ToDoUtil.invalidateAlertsForPatient(getContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result handling depends on the request code. Code 1 requires exactly RESULT_OK;
        // codes 3, 1001 and 1002 accept any result except RESULT_CANCELED. For example, a
        // resultCode of 2 refreshes for request 1001 but not for request 1.
        getActivity().setTitle(getString(R.string.wp_todo_title));
        boolean shouldRecheckAlerts = false;
        if (_todoTaskFragment == null) {
            //no todo task fragment to handle the result
            return;
        }

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK && _dataFragment != null) {
                    shouldRecheckAlerts = true;
                    _dataFragment.refreshToDoData();
                    _todoTaskFragment.dataInvalidated();
                }
                break;
            case 3:
                // intentional fall-through
            case 1001:
                // intentional fall-through
            case 1002:
                if (resultCode != Activity.RESULT_CANCELED && _dataFragment != null) {
                    shouldRecheckAlerts = true;
                    _dataFragment.refreshToDoData();
                    _todoTaskFragment.dataInvalidated();
                }
                break;
            case 1003:
                // For request 1003, the task fragment is marked invalid right away. The task and
                // change reloads, and the alert invalidation, run 2000 ms later through the
                // Handler. That invalidation happens inside the Runnable, not through
                // shouldRecheckAlerts.
                if (resultCode != Activity.RESULT_CANCELED && _dataFragment != null) {
                    // Refresh after a delay, on the main thread; alerts are invalidated once the
                    // refresh is requested, with the context of now, as the fragment may be
                    // detached by then
                    final Context context = getContext();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _dataFragment.refreshToDoData();
                            _dataFragment.refreshToDoChangeData();
                            ToDoUtil.invalidateAlertsForPatient(context);
                        }
                    }, 2000);
                    _todoTaskFragment.dataInvalidated();
                }
                break;
            case 1004:
                // Request 1004 reloads both tasks and changes whatever the result code, including
                // RESULT_CANCELED. Request codes not listed fall through the switch and do
                // nothing, not even an alert recheck.
                if (_dataFragment != null) {
                    shouldRecheckAlerts = true;
                    _dataFragment.refreshToDoData();
                    _dataFragment.refreshToDoChangeData();
                    _todoTaskFragment.dataInvalidated();
                }
                break;
        }
        if (shouldRecheckAlerts) {
            ToDoUtil.invalidateAlertsForPatient(getContext());
        }
    }

    @Override
    public GetToDoChangesServiceResponse getToDoChanges() {
        // Delegates to the data fragment; this needs addFragment to have set _dataFragment.
        return _dataFragment.getTodoChanges();
    }

    @Override
    public void setViewFlagOnToDoChange(String changeId, String changeDAT) {
        // Delegates to the data fragment, which records that the change identified by this id and
        // DAT has been viewed.
        _dataFragment.setViewFlagOnToDoChange(changeId, changeDAT);
    }

    @Override
    public void onNavItemClicked(int tabId) {
        // Clicking the tab already showing does nothing. Otherwise the outgoing pane fades out and
        // becomes INVISIBLE when its animation ends. The incoming pane is set VISIBLE first so its
        // fade-in can be seen. An id outside the enum maps to UNKNOWN, so the current pane fades
        // out and none fades in.
        TodoTabs tabInstance = TodoTabs.fromInt(tabId);
        if (_currentlyShowing != tabInstance) {
            if (_currentlyShowing == TodoTabs.TODO_ACTIVITY) {
                animateView(R.anim.wp_2do_fade_out, _todoFrameLayout, View.INVISIBLE);
            } else if (_currentlyShowing == TodoTabs.TODO_CHANGES_ACTIVITY) {
                animateView(R.anim.wp_2do_fade_out, _todoChangesFrameLayout, View.INVISIBLE);
            }

            if (tabInstance == TodoTabs.TODO_ACTIVITY) {
                _todoFrameLayout.setVisibility(View.VISIBLE);
                animateView(R.anim.wp_2do_fade_in, _todoFrameLayout, View.VISIBLE);
            } else if (tabInstance == TodoTabs.TODO_CHANGES_ACTIVITY) {
                _todoChangesFrameLayout.setVisibility(View.VISIBLE);
                animateView(R.anim.wp_2do_fade_in, _todoChangesFrameLayout, View.VISIBLE);
            }

            _currentlyShowing = tabInstance;
            // The task fragment's filter is shown only while the tasks tab is current.
            if (_currentlyShowing == TodoTabs.TODO_ACTIVITY) {
                _todoTaskFragment.setFilterVisible(true);
            } else {
                _todoTaskFragment.setFilterVisible(false);
            }
        }
    }

    /**
     * Animates the @param view with the animation specified by @param animationId.
     * At the end of the animation, the view's visibility will be set to @param finalVisibility.
     */
    private void animateView(int animationId, View view, int finalVisibility) {
        // Visibility is applied in onAnimationEnd rather than immediately, so the fade-out can
        // play before the view is hidden.
        Animation animation = AnimationUtils.loadAnimation(getContext(), animationId);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(finalVisibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Clearing any running animation first keeps a quick second tab switch from layering a new
        // animation on an old one.
        view.clearAnimation();
        view.startAnimation(animation);
    }


    @Override
    public void onToDoChangesLoaded(GetToDoChangesServiceResponse response) {
        // Forwards the loaded changes to the changes fragment, which addFragment creates only when
        // the patient may view tasks.
        _todoChangesFragment.onToDoChangesLoaded(response);
    }

    @Override
    public void onToDoChangesFailed(WebServiceFailedException response) {
        // Forwards the failure to the changes fragment under the same condition.
        _todoChangesFragment.onToDoChangesFailed(response);
    }

    @Override
    public void onComplete(ToDoTasks toDoTasks) {
        // A null result is ignored. The bottom bar is only ever made visible here, never hidden
        // again. The task fragment receives the data only once it is added.
        if (toDoTasks != null) {
            if (ToDoUtil.hasSecurityToViewTasks(getPatientContext()) && toDoTasks.hasToDoTask()) {
                _bottomNavigationView.setVisibility(View.VISIBLE);
            }
            if (_todoTaskFragment != null && _todoTaskFragment.isAdded()) {
                _todoTaskFragment.updateWithNewData(toDoTasks);
            }
        }
    }

    @Override
    public void onFailed() {
        // When the patient lacks view permission, the changes fragment was never added, and a
        // failed task load closes the hosting activity.
        _todoTaskFragment.toDoTaskFailedToLoad();
        if (!ToDoUtil.hasSecurityToViewTasks(getPatientContext())) {
            getActivity().finish();
        }
    }

    @Override
    public boolean getFinishedMenuStatus() {
        // The menu flags live on the data fragment, so the host and the task fragment share one
        // copy. Each getter returns false when the data fragment is missing.
        return _dataFragment != null && _dataFragment.getShowFinishedOption();
    }

    @Override
    public void setFinishedMenuStatus(boolean status) {
        // Does nothing when the data fragment is missing, so the flag is silently dropped.
        if (_dataFragment != null) {
            _dataFragment.setShowFinishedOption(status);
        }
    }

    @Override
    public boolean isOptionsMenuDisplaying() {
        // Reads the options-menu flag from the same shared copy on the data fragment.
        return _dataFragment != null && _dataFragment.getIsShowingOptions();
    }

    @Override
    public void setIsOptionsMenuDisplaying(boolean isDisplaying) {
        // Like setFinishedMenuStatus, this write is dropped when there is no data fragment.
        if (_dataFragment != null) {
            _dataFragment.setIsShowingOptions(isDisplaying);
        }
    }

    @Override
    public ToDoTasks getLoadedData() {
        // Has a side effect. When no request is pending, the current data is pushed through
        // onComplete, which updates the task fragment and may reveal the bottom bar. When a
        // request is pending, its own callback delivers the data later. Null loaded data is
        // ignored by onComplete.
        if (_dataFragment != null && !_dataFragment.hasPendingRequest()) {
            // No request is pending, so deliver the already loaded data manually
            onComplete(_dataFragment.getLoadedData());
        }
        return _dataFragment != null ? _dataFragment.getLoadedData() : null;
    }

    @Override
    public boolean isFilterOptionVisible() {
        //Remove Filter per tasks modal if tasks modal is empty.
        if (_dataFragment != null && _dataFragment.getLoadedData() != null
                && !_dataFragment.getLoadedData().hasToDoTask()) {
            return false;
        }
        //only show filter option if patient has access to any of these
        if (!ToDoUtil.hasSecurityToActOnTask(getPatientContext()) && !ToDoUtil.hasSecurityToViewTasks(getPatientContext()) && !ToDoUtil.hasSecurityToEditReminderSettings(getPatientContext())) {
            return false;
        }
        //if patient is admitted and not in the ED
        if (getPatientContext() != null && getPatientContext().getPatient() != null
                && getPatientContext().getPatient().isAdmitted() && !getPatientContext().getPatient().isInED()) {
            return false;
        }
        // Once all checks pass, the filter shows only on the tasks tab.
        return _currentlyShowing == TodoTabs.TODO_ACTIVITY;
    }

    @Override
    public void logTaskInstancesViewed(List<TaskInstance> taskInstances) {
        // Delegates to the data fragment; this needs _dataFragment to be set.
        _dataFragment.logTaskInstancesViewed(taskInstances);
    }

    @Override
    public void openManageReminders() {
        // Before either reminder host opens, the loaded tasks are stashed under a fixed key and
        // the patient's identifier. This path needs a non-null patient context, patient and
        // organization.
        ToDoDataHolder.add("ToDo.ToDoDataHolder#KEY_TO_DO_TASKS", _dataFragment.getLoadedData(),
                getPatientContext().getPatient().getIdentifier());
        // Hides this host's views from accessibility while the reminder screen covers them;
        // onResult turns them back on.
        updateAccessibility(false);
        // The organization's feature flag chooses which reminder host opens. Either one is added
        // to the parent manager's component frame on the back stack, so back returns to this
        // screen.
        if (getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.MYCVC_NOTIFICATION_SETTINGS)) {
            Fragment fragment = ManageReminderHostFragment.getInstance(getPatientContext());
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.add(R.id.wp_component_frame, fragment, ManageReminderHostFragment.TAG).addToBackStack(null).commit();
        } else {
            Fragment fragment = ManageReminderScheduleHostFragment.getInstance(getPatientContext());
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.add(R.id.wp_component_frame, fragment, "ToDo.companion.ManageReminderScheduleActivity").addToBackStack(null).commit();
        }
    }

    /**
     * Adds up all the to do task alerts and to do changes alerts and updates their tab counts with those values.
     */
    private void updateAlerts() {
        // Task and health reminder alerts add to the tasks badge, task change alerts add to the
        // changes badge, and other types are ignored. For example, a task alert of 2, a health
        // reminder of 1 and a change alert of 3 give badges of 3 and 3.
        int todoCount = 0;
        int todoChangesCount = 0;
        if (getPatientContext() != null && getPatientContext().getPatient() != null
                && getPatientContext().getPatient().getAlerts() != null) {
            for (IPEAlert a : getPatientContext().getPatient().getAlerts()) {
                if (a.getType() == IPEAlert.PEAlertType.ALERT_TYPE_TASK || a.getType()==IPEAlert.PEAlertType.ALERT_TYPE_HEALTH_REMINDER ) {
                    todoCount = todoCount + a.getCount();
                } else if (a.getType() == IPEAlert.PEAlertType.ALERT_TYPE_TASK_CHANGES) {
                    todoChangesCount = todoChangesCount + a.getCount();
                }
            }
            // Badges are updated only when the patient has an alerts list; otherwise the old
            // counts stay.
            _bottomNavigationView.updateTabCount(TodoTabs.TODO_ACTIVITY.getValue(), todoCount);
            _bottomNavigationView.updateTabCount(TodoTabs.TODO_CHANGES_ACTIVITY.getValue(), todoChangesCount);
        }
    }

    /**
     * Passing true makes the two panes and the bar visible to accessibility services again.
     * Passing false hides them along with all their descendants. The null checks let this run
     * before the view exists.
     */
    public void updateAccessibility(boolean accessibilityState) {
        if(accessibilityState) {
            if (_todoFrameLayout != null) {
                _todoFrameLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
            if (_todoChangesFrameLayout != null) {
                _todoChangesFrameLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
            if (_bottomNavigationView != null) {
                _bottomNavigationView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
        }
        else  {
            if (_todoFrameLayout != null) {
                _todoFrameLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            if (_todoChangesFrameLayout != null) {
                _todoChangesFrameLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            if (_bottomNavigationView != null) {
                _bottomNavigationView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    /**
     * Sends the viewed call only when a patient context and patient exist. On a successful
     * response it invalidates the patient's alerts, so the badges can refresh. Errors are ignored.
     */
    public void logToDoChangeViewed(ToDoChange change){
        if(getPatientContext() != null && getPatientContext().getPatient() != null) {
            GeneratedToDoWebServiceAPI.getApi().putViewedToDoChange(getPatientContext(), change.getChangeId(),change.getChangeDAT())
                        .setCompleteListener(new OnWebServiceCompleteListener<PutViewedToDoChangeServiceResponse>() {
                            @Override
                            public void onWebServiceComplete(PutViewedToDoChangeServiceResponse putPromiseViewedServiceResponse) {
                                if(putPromiseViewedServiceResponse.isSuccess()){
                                    ToDoUtil.invalidateAlertsForPatient(getContext());
                                }
                            }
                        })
                        .setErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException webServiceFailedException) {
                            }
                        }).run();
            }
    }

    /**
     * Defaults to true when there is no data fragment; otherwise the data fragment's value is
     * returned.
     */
    public boolean getIsNotifOn() {
        if (_dataFragment == null) {
            return true;
        }
        return _dataFragment.getIsNotifOn();
    }
}
