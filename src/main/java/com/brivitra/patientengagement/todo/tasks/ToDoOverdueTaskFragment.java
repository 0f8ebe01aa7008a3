package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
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

/**
 * Fragment to show overdue tasks
 */
public class ToDoOverdueTaskFragment extends Fragment {

    public static final String TAG = "ToDo.tasks.ToDoOverdueTaskFragment";
    private static final String KEY_PATIENT_CONTEXT = "ToDoOverdueTaskFragment_PatientContext";

    /**
     * Set in onAttach, which throws if the host cannot be found, so every later callback can use
     * it without a null check.
     */
    private ToDoHostFragment _dataProvider;
    private TextView _emptyView;
    private View _loadingView;
    private View _failedToLoad;
    private GrowableRecyclerView _todoOverdueListView;
    private View _overdueContainer;
    private View _showingContainer;
    private boolean _dataLoaded = false;
    private ViewTreeObserver.OnGlobalLayoutListener _layoutListener;
    /**
     * _adapter keeps what setAdapter received, while _todoOverdueAdapter is the adapter in use:
     * copied in onAttach and cleared in onDetach.
     */
    private ToDoRecycleAdapter _adapter;
    private ToDoRecycleAdapter _todoOverdueAdapter;

    /**
     * Get an instance of {@link ToDoOverdueTaskFragment}
     *
     * @param patientContext The patient context for which {@link ToDoOverdueTaskFragment} will
     *            show tasks
     *
     * @return Instance of {@link ToDoOverdueTaskFragment}
     */
    public static ToDoOverdueTaskFragment getInstance(PatientContext patientContext) {
        ToDoOverdueTaskFragment ToDoOverdueTaskFragment = new ToDoOverdueTaskFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        ToDoOverdueTaskFragment.setArguments(arguments);
        return ToDoOverdueTaskFragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This literal must match the tag the host fragment was added under; a missing or wrongly
        // typed fragment stops the attach with an exception.
        Fragment fragment = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        if (fragment == null || !(fragment instanceof ToDoHostFragment)) {
            throw new IllegalArgumentException(this.toString() + " is missing " + ToDoHostFragment.class.getName());
        }
        _dataProvider = (ToDoHostFragment) fragment;
        // If setAdapter was not called before attach, this is null and the fragment can only show
        // its empty view.
        _todoOverdueAdapter = _adapter;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _todoOverdueAdapter = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);
        _failedToLoad = rootView.findViewById(R.id.wp_error_view);
        rootView.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(ToDoThemeUtil.getTimeOfDay()));
        // Needed so onPrepareOptionsMenu runs and clears the parent's menu items.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _loadingView = view.findViewById(R.id.wp_todo_loadingView);
        _emptyView = (TextView) view.findViewById(R.id.wp_todo_emptyView);
        _overdueContainer = view.findViewById(R.id.wp_overdue_container);
        _overdueContainer.bringToFront();
        _todoOverdueListView = (GrowableRecyclerView) view.findViewById(R.id.wp_todo_overdue_recycler_view);
        _todoOverdueListView.setLayoutManager(new LinearLayoutManager(getContext()));
        _todoOverdueListView.setAdapter(_todoOverdueAdapter);
        _todoOverdueListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        logViewedVisibleTasks();
                        break;
                }
            }
        });

        // LOG_TASK arms one-time logging for the next global layout.
        _overdueContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
        _layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Logs only if the container is visible, then sets EMPTY so later layouts do not
                // log again until onConfigurationChanged re-arms the tag.
                if (_overdueContainer.getTag() == ToDoTaskFragment.ViewTag.LOG_TASK) {
                    if (_overdueContainer.getVisibility() == View.VISIBLE) {
                        logViewedVisibleTasks();
                    }
                    _overdueContainer.setTag(ToDoTaskFragment.ViewTag.EMPTY);
                }
            }
        };
        _overdueContainer.getViewTreeObserver().addOnGlobalLayoutListener(_layoutListener);

        // Resetting these means a recreated view picks its container afresh. updateViewsWithData
        // then does nothing because the flag is false, and updateWithNewData performs the refresh.
        _dataLoaded = false;
        _showingContainer = null;
        updateViewsWithData();
        updateWithNewData(_dataProvider.getLoadedData());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clear the menu so the parent's items aren't shown.
        menu.clear();
    }

    @Override
    public void onDestroyView() {
        // Removing the listener stops layout callbacks from touching views after they are
        // destroyed; the null check covers a view that was never created.
        if (_overdueContainer != null && _layoutListener != null) {
            _overdueContainer.getViewTreeObserver().removeOnGlobalLayoutListener(_layoutListener);
            _layoutListener = null;
        }
        super.onDestroyView();
    }

    public void setAdapter(ToDoRecycleAdapter adapter) {
        _adapter = adapter;
    }

    private void updateViewsWithData() {
        // Before data is loaded, the views stay in whatever loading state they already show.
        if (_dataLoaded) {
            refreshViewsWithLoadedData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getString(R.string.wp_todo_overdue_task_list_header));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving restores the general to-do title and asks the host to update accessibility.
        _dataProvider.updateAccessibility(true);
        getActivity().setTitle(getString(R.string.wp_todo_title));
    }

    private void logViewedVisibleTasks(RecyclerView recycleView) {
        List<TaskInstance> instanceList = ToDoUtil.getVisibleTaskInstances(recycleView);
        // A null or empty list of visible instances is not sent to the host.
        if (instanceList != null && instanceList.size() > 0) {
            _dataProvider.logTaskInstancesViewed(instanceList);
        }
    }

    private void logViewedVisibleTasks() {
        logViewedVisibleTasks(_todoOverdueListView);
    }

    public void updateWithNewData(ToDoTasks loadedToDoData) {
        // The refresh reads only the adapter, so loadedToDoData itself is not used here.
        _dataLoaded = true;
        refreshViewsWithLoadedData();
    }

    private void refreshViewsWithLoadedData() {
        if (getActivity() != null) {
            getActivity().setTitle(getContext().getString(R.string.wp_todo_overdue_task_list_header));
        }
        // All four views are hidden first, so exactly one ends up visible: the empty view or the
        // overdue container.
        _loadingView.setVisibility(View.GONE);
        _failedToLoad.setVisibility(View.GONE);
        _overdueContainer.setVisibility(View.GONE);
        _emptyView.setVisibility(View.GONE);

        // For example, an adapter holding three overdue items gets notifyDataSetChanged and the
        // container is shown; a null or empty adapter shows the empty view.
        if (_todoOverdueAdapter == null || _todoOverdueAdapter.isEmpty()) {
            _emptyView.setVisibility(View.VISIBLE);
        } else {
            _todoOverdueAdapter.notifyDataSetChanged();
            // Keeps the container chosen on the first refresh; onViewCreated clears it for each
            // new view.
            if (_showingContainer == null) {
                _showingContainer = _overdueContainer;
            }
            _showingContainer.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-arms the one-time logging so the layout after a rotation logs the tasks then visible.
        _overdueContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
    }

    public void dataInvalidated() {
        _dataLoaded = false;
        // With the flag now false, updateViewsWithData skips the refresh, so the loading view
        // stays until updateWithNewData runs.
        _loadingView.setVisibility(View.VISIBLE);
        _overdueContainer.setVisibility(View.GONE);
        updateViewsWithData();
    }
}
