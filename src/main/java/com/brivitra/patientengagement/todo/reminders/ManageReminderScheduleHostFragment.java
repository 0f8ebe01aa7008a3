/*
 * Hosts the reminder-schedule screen. It groups the patient's current to-do items by bucket
 * number, attaches a data fragment and a list fragment as children, and sits between the two. The
 * list fragment asks the host for buckets, load status and bucket items, and the host answers from
 * the data fragment or from its own bucket map. The data fragment's load and save callbacks are
 * relayed back to the list fragment. Time picking goes through a dialog, and the host forwards its
 * results to the listener given with the request. When stopped, the host reports OK or CANCEL to
 * an enclosing to-do host, depending on whether a bucket save was requested.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ITaskItem;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.ToDoDataHolder;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.models.ToDoTasks;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.tasks.IToDoHost;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ManageReminderScheduleHostFragment extends Fragment implements ManageReminderGroupListFragment.IDataProvider, ManageReminderGroupListDataFragment.IDataCallback, ManageReminderGroupListFragment.ITimePickerProvider, TimePickerFragment.ITimePickerListener {
    public static final String TAG = "ToDo.companion.ManageReminderScheduleActivity";

    /**
     * Maps a bucket number, written as a decimal string, to the to-do items in that bucket in
     * input order. It is filled once in onCreate and read by getCurrentToDoItemsForBucket.
     */
    private Map<String, List<ToDoTasks.ToDoTaskItem>> _toDoTasksBucketMap = new HashMap<>();
    private static final String TAG_FRAGMENT_TIMEPICKER = ".companion.ManageReminderScheduleActivity#timePicker";

    private ManageReminderGroupListDataFragment _reminderGroupDataFragment;
    private ManageReminderGroupListFragment _reminderGroupFragment;

    /**
     * Listener from the latest showTimePicker call. Picks and dismissals are forwarded to it, and
     * it is cleared on dismissal.
     */
    private TimePickerFragment.ITimePickerListener _timePickerListener;
    /**
     * Set when any bucket save is requested and never reset. onStop reads it to choose between OK
     * and CANCEL.
     */
    private boolean settingUpdated = false;

    /**
     * Stores the patient context in the arguments so it survives fragment recreation;
     * getPatientContext reads it back from there.
     */
    public static Fragment getInstance(@NonNull PatientContext patientContext) {
        Fragment fr = new ManageReminderScheduleHostFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fr.setArguments(args);
        return fr;
    }

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The task list is looked up by the patient's identifier. If none is held, the bucket map
        // stays empty and every bucket query returns an empty list.
        ToDoTasks toDoTasks = (ToDoTasks) ToDoDataHolder.get("ToDo.ToDoDataHolder#KEY_TO_DO_TASKS", getPatientContext().getPatient().getIdentifier());

        if (toDoTasks != null) {
            setupToDoItemsByBucket(toDoTasks.getCurrentToDoItems());
        }

        // The bucket map is filled before the children are attached, so it is ready by the time
        // they are added.
        addFragment();

        // Needed so that onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

    }

    private void addFragment() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // Each child is looked up by tag first, so that a fragment the child manager restored
        // after recreation is reused instead of duplicated.
        _reminderGroupDataFragment = (ManageReminderGroupListDataFragment) childFragmentManager.findFragmentByTag(".companion.ManageReminderScheduleActivity_groupListDataFragment");
        if (_reminderGroupDataFragment == null) {
            _reminderGroupDataFragment = ManageReminderGroupListDataFragment.newInstance(getPatientContext());
        }

        // Both children share one container, and only those not yet added go into the transaction.
        if (!_reminderGroupDataFragment.isAdded()) {
            transaction.add(R.id.wp_schedule_fragment_container, _reminderGroupDataFragment, ".companion.ManageReminderScheduleActivity_groupListDataFragment");
        }

        _reminderGroupFragment = (ManageReminderGroupListFragment) childFragmentManager.findFragmentByTag(".companion.ManageReminderScheduleActivity_groupListFragment");
        if (_reminderGroupFragment == null) {
            _reminderGroupFragment = ManageReminderGroupListFragment.getInstance(getPatientContext());
        }

        if (!_reminderGroupFragment.isAdded()) {
            transaction.add(R.id.wp_schedule_fragment_container, _reminderGroupFragment, ".companion.ManageReminderScheduleActivity_groupListFragment");
        }

        // Executing pending transactions right after the commit attaches the children before
        // onCreate returns, so the two fields refer to attached fragments from then on.
        if (!transaction.isEmpty()) {
            transaction.commit();
            childFragmentManager.executePendingTransactions();
        }
    }

    /**
     * Groups items by the bucket of their data. TaskInstance, MedsBucketTask and MedsGroupTask
     * each carry a bucket; items of any other type, or with no bucket, are dropped. For example,
     * two TaskInstances and one MedsGroupTask in bucket 2 give the key "2" a list of those three
     * items in the order they came.
     */
    private void setupToDoItemsByBucket(List<ToDoTasks.ToDoTaskItem> toDoItems) {
        for (ToDoTasks.ToDoTaskItem toDoItem : toDoItems) {
            ITaskItem data = toDoItem.getData();
            String bucketNumString;
            if (data instanceof TaskInstance) {
                TaskInstance task = (TaskInstance) data;
                bucketNumString = (task.getBucket() != null) ? String.valueOf(task.getBucket().getNumber()) : null;
            } else if (data instanceof MedsBucketTask) {
                MedsBucketTask task = (MedsBucketTask) data;
                bucketNumString = (task.getBucket() != null) ? String.valueOf(task.getBucket().getNumber()) : null;
            } else if (data instanceof MedsGroupTask) {
                MedsGroupTask task = (MedsGroupTask) data;
                bucketNumString = (task.getBucket() != null) ? String.valueOf(task.getBucket().getNumber()) : null;
            } else {
                bucketNumString = null;
            }

            // Items with no bucket key are skipped, and the first item of a bucket creates that
            // bucket's list.
            if (!StringUtils.isNullOrWhiteSpace(bucketNumString)) {
                List<ToDoTasks.ToDoTaskItem> bucketList = _toDoTasksBucketMap.get(bucketNumString);
                if (bucketList == null) {
                    bucketList = new LinkedList<>();
                    _toDoTasksBucketMap.put(bucketNumString, bucketList);
                }

                bucketList.add(toDoItem);
            }
        }
    }


    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_todo_manage_reminder_schedule_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.wp_todo_personalize_reminder_schedule_act_title);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set again here so the title comes back whenever this fragment resumes, such as after a
        // fragment shown over it is removed.
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_schedule_act_title);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item placed in the menu, so this screen shows an empty options menu.
        menu.clear();
    }


    @Override
    public void onStop() {
        super.onStop();

        // The reminder host is checked first and the to-do host only when the reminder host is
        // absent, so at most one of them gets the result.
        if (getFragmentManager().findFragmentByTag(ManageReminderHostFragment.TAG) != null) {
            Fragment fragment = getFragmentManager().findFragmentByTag(ManageReminderHostFragment.TAG);
            if (fragment != null && fragment instanceof IToDoHost)
            {
                if (settingUpdated) {
                    ((IToDoHost) fragment).onResult(ToDoShared.ToDoHostType.MANAGE_REMINDER_SCHEDULE_HOST, ToDoShared.ToDoHostResultType.OK, null);

                } else {
                    ((IToDoHost) fragment).onResult(ToDoShared.ToDoHostType.MANAGE_REMINDER_SCHEDULE_HOST, ToDoShared.ToDoHostResultType.CANCEL, null);
                }
            }
        } else if (getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment") != null) {
            Fragment fragment = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            if (fragment != null && fragment instanceof IToDoHost)
            {
                if (settingUpdated) {
                    ((IToDoHost) fragment).onResult(ToDoShared.ToDoHostType.MANAGE_REMINDER_SCHEDULE_HOST, ToDoShared.ToDoHostResultType.OK, null);

                } else {
                    ((IToDoHost) fragment).onResult(ToDoShared.ToDoHostType.MANAGE_REMINDER_SCHEDULE_HOST, ToDoShared.ToDoHostResultType.CANCEL, null);
                }
            }
        }
    }


    /**
     * Relays the data fragment's load and save events to the list fragment.
     */
    @Override
    public void onNotificationBucketsLoaded() {
        _reminderGroupFragment.onNotificationBucketsLoaded();
    }

    @Override
    public void onNotificationBucketsLoadFailed() {
        _reminderGroupFragment.onNotificationBucketsLoadFailed();
    }

    @Override
    public void onPersonalizedTimeSaved(String message) {
        _reminderGroupFragment.onPersonalizedTimeSaved(message);
    }

    @Override
    public void onPersonalizedTimeSaveFailed(String errorMessage) {
        _reminderGroupFragment.onPersonalizedTimeSaveFailed(errorMessage);
    }


    /**
     * Status and bucket queries from the list fragment are answered by the data fragment.
     */
    @Override
    public int getDataLoadStatus() {
        return _reminderGroupDataFragment.getDataLoadStatus();
    }


    @Override
    public List<NotificationGroup> getNotificationBuckets() {
        return _reminderGroupDataFragment.getNotificationBuckets();
    }

    @Override
    public void saveNotificationBucket(String bucketVariableName, int bucketIntervalMinutes) {
        // Marked as soon as a save is requested, before its outcome is known.
        settingUpdated = true;
        _reminderGroupDataFragment.saveNotificationBucket(bucketVariableName, bucketIntervalMinutes);
    }

    @Override
    public boolean isSavingNotificationBucket() {
        return _reminderGroupDataFragment.isSavingNotificationBucket();
    }

    @Override
    public List<ToDoTasks.ToDoTaskItem> getCurrentToDoItemsForBucket(String bucketNum) {
        // Returns a fresh list without overdue items. For a bucket with no items, the shared
        // immutable empty list is returned, so callers cannot add to it.
        List<ToDoTasks.ToDoTaskItem> bucketList = _toDoTasksBucketMap.get(bucketNum);
        if (bucketList == null) {
            return Collections.emptyList();
        }

        List<ToDoTasks.ToDoTaskItem> filteredList = new LinkedList<>();
        for (ToDoTasks.ToDoTaskItem toDoTaskItem : bucketList) {
            if (!toDoTaskItem.isOverdue()) {
                filteredList.add(toDoTaskItem);
            }
        }
        return filteredList;
    }


    @Override
    public void showTimePicker(int hourOfDay, int minuteOfHour, TimePickerFragment.ITimePickerListener listener) {
        // The caller's listener is kept while the host itself listens to the dialog, so results
        // reach the caller through onTimePicked and onTimeDismissed.
        _timePickerListener = listener;
        TimePickerFragment timePickerFragment = TimePickerFragment.getInstance(hourOfDay, minuteOfHour, TimePickerFragment.AllowedTimeType.All, null);
        timePickerFragment.setAcceptButton(getString(R.string.wp_generic_ok));
        timePickerFragment.setRejectButton(getString(R.string.wp_todo_personalize_timepicker_cancel));
        timePickerFragment.setListener(this);
        timePickerFragment.show(getFragmentManager(), TAG_FRAGMENT_TIMEPICKER);
    }

    @Override
    public boolean onTimePicked(TimePickerFragment dialog, int hourOfDay, int minuteOfHour) {
        // Forwards the pick and always returns true. The listener is kept until the dialog is
        // dismissed.
        if (_timePickerListener != null) {
            _timePickerListener.onTimePicked(dialog, hourOfDay, minuteOfHour);
        }
        return true;
    }

    @Override
    public void onTimeDismissed(boolean wasCancelled) {
        // Clearing the listener after forwarding keeps a later dialog's events from reaching this
        // caller.
        if (_timePickerListener != null) {
            _timePickerListener.onTimeDismissed(wasCancelled);
            _timePickerListener = null;
        }
    }
}
