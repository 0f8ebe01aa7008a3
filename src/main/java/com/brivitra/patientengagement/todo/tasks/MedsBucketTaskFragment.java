package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.ToDoTasks;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.List;

public class MedsBucketTaskFragment extends Fragment implements ToDoRecycleAdapter.IToDoTaskChangeListener {
    private static final String TAG_FRAGMENT_MEDSBUCKET_FRAGMENT = "ToDo.tasks.MedsBucketTaskFragment";
    /**
     * Argument key for whether the adapter is built with future tasks shown.
     */
    private static final String SHOW_FUTURE = TAG_FRAGMENT_MEDSBUCKET_FRAGMENT + ".showFuture";


    /**
     * What the parent fragment must provide: the shared task list and bucket, view logging, and a
     * hook for data changes.
     */
    interface MedsBucketDataRetrievalCallback {
        ToDoTasks getToDoTasks();

        void logTaskInstancesViewed(List<TaskInstance> toLog);

        MedsBucketTask getMedsBucketTask();

        void onMedsBucketDataChanged();
    }

    private MedsBucketDataRetrievalCallback _callback;
    private ToDoRecycleAdapter _medsBucketAdapter;
    private RecyclerView _medsBucketRecyclerView;
    private BottomButton _markAllAsTakenButton;
    private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener;

    /**
     * Acts through the adapter; the resulting change is expected to reach onToDoDataChanged via
     * the adapter's listener.
     */
    private View.OnClickListener _allTakenButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _medsBucketAdapter.markAllMedsAsComplete();
        }
    };

    public static MedsBucketTaskFragment getInstance(PatientContext patientContext,boolean showFuture) {
        MedsBucketTaskFragment fragment = new MedsBucketTaskFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putBoolean(SHOW_FUTURE,showFuture);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        //The getArguments() will retrieve the Bundle that was send to the fragment when it was created.
        // It will return null if there was no Bundle
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment must be added as a child of a fragment implementing the callback; any other
        // parent makes attach throw ClassCastException.
        Fragment parent = getParentFragment();

        if (parent instanceof MedsBucketDataRetrievalCallback) {
            _callback = (MedsBucketDataRetrievalCallback) parent;
        } else {
            throw new ClassCastException(parent.toString() + " must implement " + MedsBucketDataRetrievalCallback.class.getName());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_medsbuckettask_fragment, container, false);
        view.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(ToDoThemeUtil.getTimeOfDay()));
        //If the callback is null or the MedsBucketTask isnt set then don't create the view because something has gone wrong
        if (_callback == null || _callback.getMedsBucketTask() == null || _callback.getToDoTasks() == null) {
            return null;
        }

        displayHeaderInfo(view);
        setUpAdapterSection(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The layout listener refers to this view's RecyclerView, so it is removed here. The
        // observer is checked first because a ViewTreeObserver that is no longer alive throws when
        // used.
        if (_medsBucketRecyclerView != null && _globalLayoutListener != null) {
            ViewTreeObserver observer = _medsBucketRecyclerView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeGlobalOnLayoutListener(_globalLayoutListener);
            }
            _globalLayoutListener = null;
        }
        super.onDestroyView();
    }

    private void displayHeaderInfo(View view) {
        TextView bucketName = (TextView) view.findViewById(R.id.wp_meds_bucket_name);
        TextView bucketDate = (TextView) view.findViewById(R.id.wp_meds_bucket_date);

        // The header uses the bucket's display name and its due time formatted as a date; both
        // texts use the bold color for the current time of day.
        String name = ToDoUtil.getDisplayNameForGroup(_callback.getMedsBucketTask().getBucket(), getContext());
        String header = getString(R.string.wp_todo_medscoach_medication_title, name);
        String subTitle = getString(R.string.wp_todo_medscoach_medication_subtitle_date,
                ToDoUtil.DateUtil.dateToString(getContext(), _callback.getMedsBucketTask().getDueTime(), ToDoUtil.DateUtil.DateFormatType.DATE));
        bucketName.setText(header);
        bucketDate.setText(subTitle);
        bucketName.setTextColor(ToDoThemeUtil.getBoldColor(ToDoThemeUtil.getTimeOfDay()));
        bucketDate.setTextColor(ToDoThemeUtil.getBoldColor(ToDoThemeUtil.getTimeOfDay()));
    }

    private void setUpAdapterSection(View view) {
        _medsBucketRecyclerView = (RecyclerView) view.findViewById(R.id.wp_meds_bucket_recyclerview);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        _medsBucketRecyclerView.setLayoutManager(llm);

        // Defaults to false when there are no arguments.
        boolean showFuture = getArguments() != null ? getArguments().getBoolean(SHOW_FUTURE) : false;
        // The overdue flag comes from the bucket task and showFuture from the arguments.
        _medsBucketAdapter = new ToDoRecycleAdapter(this, getPatientContext(), true, _callback.getMedsBucketTask().isOverdue(), showFuture, false,false);

        _medsBucketAdapter.setStatusChangeListener(this);
        _medsBucketAdapter.setData(_callback.getToDoTasks());
        _medsBucketRecyclerView.setAdapter(_medsBucketAdapter);
        _markAllAsTakenButton = (BottomButton) view.findViewById(R.id.wp_meds_bucket_markallastaken_button);
        _markAllAsTakenButton.setOnClickListener(_allTakenButtonClickListener);
        _markAllAsTakenButton.setRecyclerView(_medsBucketRecyclerView);
        // Logs the tasks on screen each time scrolling comes to rest.
        _medsBucketRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        logViewedVisibleTasks(_medsBucketRecyclerView);
                        break;
                }
            }
        });
        //Initialize the tag to INVISIBLE so the first layout while VISIBLE logs the visible tasks
        _medsBucketRecyclerView.setTag(View.INVISIBLE);
        // The tag holds the visibility seen on the last layout, so logging fires only on a change
        // to VISIBLE. E.g. tag INVISIBLE then a VISIBLE layout logs and stores VISIBLE; later
        // VISIBLE layouts do not log, but GONE then VISIBLE logs again.
        _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //Log whenever the visibility switches to VISIBLE
                if (_medsBucketRecyclerView.getVisibility() == View.VISIBLE && (
                        ((Integer) _medsBucketRecyclerView.getTag()) != View.VISIBLE)) {
                    logViewedVisibleTasks(_medsBucketRecyclerView);
                }
                _medsBucketRecyclerView.setTag(_medsBucketRecyclerView.getVisibility());
            }
        };
        _medsBucketRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);
        // Together with the INVISIBLE tag above, this makes the first layout log the tasks shown
        // at first.
        _medsBucketRecyclerView.setVisibility(View.VISIBLE);
        refreshTakenButtonStatus();
    }

    @Override
    public void onToDoDataChanged() {
        // The parent is told about changes only while it still holds a bucket task; the button is
        // refreshed either way.
        if (_callback.getMedsBucketTask() != null) {
            _callback.onMedsBucketDataChanged();
        }
        refreshTakenButtonStatus();
    }

    private void refreshTakenButtonStatus() {
        // The button is hidden first and shown only when every check passes: permission to act, a
        // callback and task present, an actionable and unfinished bucket, and at least one
        // actionable med. E.g. with 3 meds not taken, the text is formatted with 3.
        _markAllAsTakenButton.setVisibility(View.GONE);
        if (ToDoUtil.hasSecurityToActOnTask(getPatientContext()) &&
                _callback != null && _callback.getMedsBucketTask() != null) {
            if (_callback.getMedsBucketTask().isActionable() && !_callback.getMedsBucketTask().isFinished()) {
                if (_callback.getMedsBucketTask().getActionableMedsCount() > 0) {
                    int unTakenMeds = _callback.getMedsBucketTask().getNotTakenCount(true);
                    _markAllAsTakenButton.setText(
                            getString(R.string.wp_todo_medscoach_marknumtaken_button, unTakenMeds));
                    _markAllAsTakenButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void logViewedVisibleTasks(RecyclerView taskList) {
        // Only a non-empty list of visible instances is passed to the parent, which handles any
        // de-duplication.
        List<TaskInstance> visibleTaskInstances = ToDoUtil.getVisibleTaskInstances(taskList);
        if (visibleTaskInstances != null && visibleTaskInstances.size() > 0) {
            _callback.logTaskInstancesViewed(visibleTaskInstances);
        }
    }

    /**
     * Tag for finding this fragment in a fragment manager; it is the same string that prefixes the
     * SHOW_FUTURE key.
     */
    public static String getFragmentTag() {
        return TAG_FRAGMENT_MEDSBUCKET_FRAGMENT;
    }
}
