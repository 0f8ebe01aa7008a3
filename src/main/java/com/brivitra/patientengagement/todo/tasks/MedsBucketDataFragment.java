package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.GeneratedToDoWebServiceAPI;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskInstanceLogInfo;
import com.brivitra.patientengagement.todo.models.ToDoTasks;
import com.brivitra.patientengagement.todo.models.service.LogTaskInstancesServiceResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Fragment to manage the task data for the MedsBucketTaskFragment. This fragment does not display information, it is here to
 * contain the data.  And is retained on orientation changes.
 */

public class MedsBucketDataFragment extends Fragment {
    public static final String TAG = ".todo.MedsBucketRetainedFragment";
    /**
     * Instances already logged as viewed; matching relies on TaskInstance equality and hashing.
     * Entries are only ever added, never removed.
     */
    private HashSet<TaskInstance> _viewedTaskInstances = new HashSet<>();
    private MedsBucketTask _medsBucketTask;
    private ToDoTasks _todoTasks;

    public static MedsBucketDataFragment getInstance(PatientContext patientContext) {
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        MedsBucketDataFragment fragment = new MedsBucketDataFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when there are no arguments or the patient context key is absent, as for a
     * fragment not made by getInstance.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the task, the built list and the viewed set across activity
        // recreation.
        setRetainInstance(true);
    }

    /**
     * The task and both of its lists must be non-null. The footer takes its date from the first
     * task instance or, when there are none, from the first group; with both empty no footer is
     * added.
     */
    public void setMedsBucketTask(MedsBucketTask medsBucketTask, Context context) {
        _medsBucketTask = medsBucketTask;
        getToDoTasks().updateWithData(getPatientContext(), null, null, null,
                null, _medsBucketTask.getTaskInstances(), _medsBucketTask.getTaskGroups());
        if (_medsBucketTask.getTaskInstances().size() >= 1) {
            Date bucketDate = _medsBucketTask.getTaskInstances().get(0).getDueDate();
            getToDoTasks().addListItem(bucketDate,
                    ToDoListFooterCell.getInstance(bucketDate,
                            context.getString(R.string.wp_todo_medscoach_footer_warning)));
        } else if (_medsBucketTask.getTaskGroups().size() >= 1) {
            Date bucketDate = _medsBucketTask.getTaskGroups().get(0).getDueDate();
            getToDoTasks().addListItem(bucketDate,
                    ToDoListFooterCell.getInstance(bucketDate,
                            context.getString(R.string.wp_todo_medscoach_footer_warning)));
        }
        // Sorting runs after the footer is added so the footer is placed by the same ordering as
        // the tasks.
        getToDoTasks().sortItemsForMedBucket(context, getPatientContext());
    }

    public ToDoTasks getToDoTasks() {
        // Created on first use so callers never get null, even before setMedsBucketTask has run.
        if (_todoTasks == null) {
            _todoTasks = new ToDoTasks();
        }
        return _todoTasks;
    }

    public MedsBucketTask getMedsBucketTask() {
        return _medsBucketTask;
    }

    public void logTaskInstancesViewed(List<TaskInstance> taskInstances) {
        // Without a patient context and patient nothing is logged, and the viewed set is left
        // unchanged, so those instances can still be logged on a later call.
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            List<TaskInstanceLogInfo> toLogList = new ArrayList<>();

            for (TaskInstance taskInstance : taskInstances) {
                //only create the log entry if this is the first time we have looked at this taskInstance
                if (!_viewedTaskInstances.contains(taskInstance)) {
                    // Marked as viewed before the call is sent, so a failed request is not retried
                    // for these instances.
                    _viewedTaskInstances.add(taskInstance);
                    toLogList.add(new TaskInstanceLogInfo(taskInstance,
                            TaskInstanceLogInfo.Action.TASK_INSTANCE_VIEWED));
                }
            }

            if (toLogList.size() < 1) {
                //no new items to log
                return;
            }

            // Fire-and-forget: both listeners do nothing, and only the newly seen instances are
            // sent.
            GeneratedToDoWebServiceAPI.getApi().logTaskInstances(getPatientContext(), toLogList)
                    .setCompleteListener(new OnWebServiceCompleteListener<LogTaskInstancesServiceResponse>() {
                        @Override
                        public void onWebServiceComplete(LogTaskInstancesServiceResponse result) {
                            // Nothing needs to happen on complete
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException e) {
                            // No op, this is a logging call, not showing any error to the user
                        }
                    })
                    .run();
        }
    }
}
