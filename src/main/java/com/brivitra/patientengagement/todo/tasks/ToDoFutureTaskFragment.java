/*
 * Shows the future to-do task list for a patient inside a host fragment, which supplies loaded
 * data and records which tasks were viewed. The adapter is handed in through setAdapter and only
 * takes effect when the fragment attaches. After the view is built, the fragment asks the host for
 * its data and switches between the loading, empty and list views. Visible tasks are reported to
 * the host after each scroll settles, and once after a layout pass that follows view creation or a
 * configuration change.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.ToDoTasks;
import epic.mychart.android.library.customviews.GrowableRecyclerView;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.List;

public class ToDoFutureTaskFragment extends Fragment {
    public static final String TAG = "ToDo.tasks.ToDoFutureTaskFragment";
    private static final String KEY_PATIENT_CONTEXT = "ToDoFutureTaskFragment_PatientContext";
    private GrowableRecyclerView _todoFutureListView;
    private ToDoRecycleAdapter _todoFutureAdapter;
    private TextView _emptyView;
    private View _loadingView;
    private View _futureContainer;
    private View _failedToLoad;
    private ToDoHostFragment _dataProvider;
    private ToDoRecycleAdapter _adapter;
    private View _showingContainer;
    private boolean _dataLoaded = false;
    private ViewTreeObserver.OnGlobalLayoutListener _layoutListener;

    /**
     * Stores the patient context as a parcelable argument so it is restored with the fragment's
     * arguments when the fragment is recreated.
     */
    public static ToDoFutureTaskFragment getInstance(PatientContext patientContext) {
        ToDoFutureTaskFragment toDoInboxTaskFragment = new ToDoFutureTaskFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        toDoInboxTaskFragment.setArguments(arguments);
        return toDoInboxTaskFragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        // Returns null when there are no arguments or the key was never stored, so callers must
        // handle a fragment built without getInstance.
        if (getArguments() == null || !getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return null;
        }
        return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        // The host is looked up by this literal tag in the same fragment manager, and any other
        // fragment under that tag, or none, fails the attach with an exception.
        Fragment parent = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        if (parent instanceof ToDoHostFragment) {
            _dataProvider = (ToDoHostFragment) parent;
        } else {
            throw new IllegalArgumentException(toString() + " is missing " + ToDoHostFragment.class.getName());
        }
        // The adapter passed to setAdapter is copied here, so setAdapter must run before attach or
        // the list stays without an adapter and the empty view is shown.
        _todoFutureAdapter = _adapter;
    }

    @Override public void onDetach() {
        super.onDetach();
        _todoFutureAdapter = null;
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);
        _failedToLoad = view.findViewById(R.id.wp_error_view);
        // The background colour depends on the time of day when the view is built and is not
        // updated while the view stays on screen.
        view.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(ToDoThemeUtil.getTimeOfDay()));
        setHasOptionsMenu(true);
        return view;
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _loadingView = view.findViewById(R.id.wp_todo_loadingView);
        _emptyView = view.findViewById(R.id.wp_todo_emptyView);
        _futureContainer = view.findViewById(R.id.wp_future_container);
        _futureContainer.bringToFront();
        _todoFutureListView = view.findViewById(R.id.wp_todo_future_recycler_view);
        _todoFutureListView.setLayoutManager(new LinearLayoutManager(getContext()));
        _todoFutureListView.setAdapter(_todoFutureAdapter);
        // A settled scroll reports the tasks now on screen, so tasks scrolled into view are logged
        // as well as those shown first.
        _todoFutureListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        //Scrolling has ended, need to log views of remaining list elements
                        logViewedVisibleTasks();
                        break;
                }
            }
        });
        // LOG_TASK marks that the next layout pass should log visible tasks, and the listener
        // swaps it for EMPTY so later layouts do not log again.
        _futureContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
        _layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (_futureContainer.getTag() == ToDoTaskFragment.ViewTag.LOG_TASK) {
                    if (_futureContainer.getVisibility() == View.VISIBLE) {
                        logViewedVisibleTasks();
                    }
                    _futureContainer.setTag(ToDoTaskFragment.ViewTag.EMPTY);
                }
            }
        };
        _futureContainer.getViewTreeObserver().addOnGlobalLayoutListener(_layoutListener);

        // Clearing these before asking the host for data makes each new view start from the
        // default container rather than one held from an earlier view.
        _dataLoaded = false;
        _showingContainer = null;
        updateViewsWithData();
        // This sets the loaded flag and refreshes at once, whatever tasks the host returns.
        updateWithNewData(_dataProvider.getLoadedData());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears any menu items, so this screen shows no options menu entries.
        menu.clear();
    }

    @Override public void onDestroyView() {
        if (_futureContainer != null && _layoutListener != null) {
            // Removes the listener so it does not fire against a container from a destroyed view.
            _futureContainer.getViewTreeObserver().removeOnGlobalLayoutListener(_layoutListener);
            _layoutListener = null;
        }
        super.onDestroyView();
    }

    public void setAdapter(ToDoRecycleAdapter toDoFutureAdapter) {
        _adapter = toDoFutureAdapter;
    }

    private void updateViewsWithData() {
        if(_dataLoaded) {
            refreshViewsWithLoadedData();
        }
    }

    @Override public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getString(R.string.wp_todo_future_task_list_header));
    }

    @Override public void onStop() {
        super.onStop();
        // On stop the host is told to update accessibility and the activity title goes back to the
        // general to-do title.
        _dataProvider.updateAccessibility(true);
        getActivity().setTitle(getString(R.string.wp_todo_title));
    }

    private void logViewedVisibleTasks(RecyclerView recyclerView) {
        List<TaskInstance> taskInstancesToLog = ToDoUtil.getVisibleTaskInstances(recyclerView);
        // Reports only when at least one task is visible, so a null or empty list makes no call to
        // the host.
        if (taskInstancesToLog != null && taskInstancesToLog.size() > 0) {
            _dataProvider.logTaskInstancesViewed(taskInstancesToLog);
        }
    }

    private void logViewedVisibleTasks() {
        logViewedVisibleTasks(_todoFutureListView);
    }

    public void updateWithNewData(ToDoTasks data) {
        // Which view is shown is decided by the adapter's contents, not by the tasks passed in.
        _dataLoaded = true;
        refreshViewsWithLoadedData();
    }

    private void refreshViewsWithLoadedData() {
        if (getActivity() != null) {
            getActivity().setTitle(getContext().getString(R.string.wp_todo_future_task_list_header));
        }
        // Every state view is hidden first so that only one of them ends up visible; for example,
        // an adapter with three tasks shows only the list container, and an empty or missing
        // adapter shows only the empty view.
        _loadingView.setVisibility(View.GONE);
        _failedToLoad.setVisibility(View.GONE);
        _futureContainer.setVisibility(View.GONE);
        _emptyView.setVisibility(View.GONE);
        if (_todoFutureAdapter == null || _todoFutureAdapter.isEmpty()) {
            _emptyView.setVisibility(View.VISIBLE);
        } else {
            _todoFutureAdapter.notifyDataSetChanged();
            if (_showingContainer == null) {
                _showingContainer = _futureContainer;
            }
            _showingContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-arming the tag makes the next layout after rotation log the tasks visible in the new
        // layout.
        _futureContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
    }

    public void dataInvalidated() {
        _dataLoaded = false;
        // Because the loaded flag is cleared first, the call below does not refresh, and the
        // loading view stays until updateWithNewData is called.
        _loadingView.setVisibility(View.VISIBLE);
        _futureContainer.setVisibility(View.GONE);
        updateViewsWithData();
    }
}
