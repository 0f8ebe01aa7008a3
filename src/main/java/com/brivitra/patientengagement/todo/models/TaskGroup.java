package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class contains a list of Task instances
 * The TaskGroup model is used to represent a list of tasks which are grouped together due to being due at the same time or in the same ToDo bucket
 */
public class TaskGroup implements ITaskItem, Parcelable {


    public static final Creator<TaskGroup> CREATOR = new Creator<TaskGroup>() {
        @Override
        public TaskGroup createFromParcel(Parcel in) {
            return new TaskGroup(in);
        }

        @Override
        public TaskGroup[] newArray(int size) {
            return new TaskGroup[size];
        }
    };
    protected List<TaskInstance> _taskInstances;
    protected boolean _isActionable;
    protected boolean _isExpandable;
    protected NotificationGroup _bucket;
    protected Date _dueTime;
    protected TaskInfo _taskInfo;

    public TaskGroup() {
        this._taskInstances = new ArrayList<>();
        this._isActionable = false;
        this._isExpandable = false;
        this._bucket = null;
        this._dueTime = null;
        this._taskInfo = null;
    }

    /**
     * Read order must mirror writeToParcel: bucket, task info, due time, flags, then the instance
     * list.
     */
    public TaskGroup(Parcel in) {
        _bucket = in.readParcelable(NotificationGroup.class.getClassLoader());
        _taskInfo = in.readParcelable(TaskInfo.class.getClassLoader());
        _dueTime = ToDoUtil.readDateFromParcel(in);
        // Length must stay 2 to match the array written in writeToParcel; readBooleanArray throws
        // when the lengths differ.
        boolean[] boolArray = new boolean[2];
        in.readBooleanArray(boolArray);
        _isActionable = boolArray[0];
        _isExpandable = boolArray[1];
        _taskInstances = new ArrayList<>();
        in.readTypedList(_taskInstances, TaskInstance.CREATOR);
    }

    /**
     * Starts from the same empty state as the no-arg constructor, so the given instance seeds
     * bucket, due time and task info.
     */
    public TaskGroup(TaskInstance taskInstance) {
        this._taskInstances = new ArrayList<>();
        this._isActionable = false;
        this._isExpandable = false;
        this._bucket = null;
        this._dueTime = null;
        this._taskInfo = null;
        addTaskInstance(taskInstance);
    }

    /**
     * Adds one taskInstance object to the list of taskInstances
     * Also sets the isActionable, bucket, dueTime and TaskInfo fields to the appropriate values
     *
     * @param taskInstance the task instance to add to this group
     */
    public void addTaskInstance(TaskInstance taskInstance) {
        // taskInstance must be non-null; its fields are read right after it is added.
        this._taskInstances.add(taskInstance);

        // The actionable flag only ever turns on here. One actionable instance marks the whole
        // group actionable, and adding more never clears it.
        if (taskInstance.isActionable()) {
            this._isActionable = true;
        }
        // The first instance with a non-null value sets bucket, due time and task info. Later
        // instances with different values leave the group unchanged.
        if (this._bucket == null) {
            this._bucket = taskInstance.getBucket();
        }
        if (this._dueTime == null) {
            this._dueTime = taskInstance.getDueTime();
        }
        if (this._taskInfo == null) {
            this._taskInfo = taskInstance.getTaskInfo();
        }
    }

    /**
     * Returns list of medication TaskInstance objects
     *
     * @return List of TaskInstance objects
     */
    public List<TaskInstance> getTaskInstances() {
        // Returns the live list; changes to it alter every count and status derived from this
        // group.
        return this._taskInstances;
    }

    /**
     * Set the time for when this notification group should be due
     */
    public void setDueTime(Date dueTime) {
        this._dueTime = dueTime;
    }

    /**
     * Returns the date and time of the grouping of medication at this taskgroup instance
     *
     * @return Date  for this notification group
     */
    public Date getDueTime() {
        return this._dueTime;
    }

    /**
     * Sets the task info for this notification group
     *
     * @param taskInfo TaskInfo for the notification group to be set with
     */
    public void setTaskInfo(TaskInfo taskInfo) {
        this._taskInfo = taskInfo;
    }

    /**
     * Returns the task info from the notification  group
     *
     * @return TaskInfo object
     */
    public TaskInfo getTaskInfo() {
        return this._taskInfo;
    }

    /**
     * Returns the due date for when this task should be taken
     * This method computes the date from the dueTime and the bucket of this group
     *
     * @return Date for this activity
     */
    public Date getDueDate() {
        return ToDoUtil.getTimeFromNotificationTime(getDueTime(), getBucket());
    }

    /**
     * Returns the due date for when this task should be taken
     * This method converts the dueTime to the beginning of its day
     *
     * @return Date for the beginning of the due day for this activity
     */
    public Date getDueDateLocal() {
        return ToDoUtil.DateUtil.getBeginningOfDay(this._dueTime);
    }

    /**
     * Returns this notification group instance's bucket grouping
     */
    public NotificationGroup getBucket() {
        return _bucket;
    }

    /**
     * Set this notification group instance's bucket grouping
     *
     * @param bucket Notification bucket instance
     */
    public void setBucket(NotificationGroup bucket) {
        this._bucket = bucket;
    }

    /**
     * Returns the status icon for the status of this task group
     *
     * @return image resource id for the task status
     */
    public int getStatusIcon() {
        // GENERIC is passed so the icon reflects only the combined group status, not any one
        // task's doc type.
        return TaskInstance.getStatusIcon(Task.TaskDocType.GENERIC, getGroupStatus());
    }

    /**
     * Returns the status text for the status of this task group
     *
     * @return status text for this task group
     */
    public String getStatusText(Context context) {
        return TaskInstance.getStatusText(context, Task.TaskDocType.GENERIC, getGroupStatus());
    }

    /**
     * Whether any task instance in this group is actionable
     */
    public boolean isActionable() {
        return this._isActionable;
    }

    /**
     * Whether or not the bucket grouping is expandable or not
     */
    public boolean isExpandable() {
        return this._isExpandable;
    }

    /**
     * Return patientContext attached to this bucket of notifications
     * Since all tasks should be the same, return the first non-null task instance patient context
     *
     * @return Patient Context, or null if none is found
     */
    public PatientContext getPatientContext() {
        // Returns the first instance's non-null patient context, so instance order decides which
        // one is used; empty or all-null gives null.
        for (TaskInstance task : this._taskInstances) {
            if (task.getPatientContext() != null) {
                return task.getPatientContext();
            }
        }
        return null;
    }

    /**
     * Returns the status of the bucket as a string
     * The returned string is the bucket process status in the group
     * 1. All 5 meds taken
     * 2. 5 meds skipped
     * 3. 3 meds taken and 2 remaining
     * 4. 1 meds skipped and 4 remaining
     * 5. 2 meds taken, 1 skipped and 2 remaining
     * 6. 5 meds remain
     *
     * @return bucketStatusString for this notification group bucket
     */
    public String getBucketProcessString(Context context) {
        // Remaining is total minus taken and skipped; instances with any other status count as
        // remaining. Example: 5 meds, 2 taken, 1 skipped gives 2 remaining and the final branch.
        // The all-remaining check runs first, so an empty group gets that message with "0".
        String bucketStatusString;
        int takenMedsCount = this.getTakenMedCount();
        int skippedMedsCount = this.getSkippedMedCount();
        int notTakenMedsCount = this.getMedsCount() - (skippedMedsCount + takenMedsCount);

        if (notTakenMedsCount == this.getMedsCount()) {
            bucketStatusString = context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_remains, Integer.toString(notTakenMedsCount));
        } else if (notTakenMedsCount == 0) {
            // Nothing remains and nothing was taken, so every instance was skipped.
            if (takenMedsCount == 0) {
                bucketStatusString = context.getString(R.string.wp_todo_medscoach_bucket_status_no_med_taken);
            } else if (skippedMedsCount == 0) {
                bucketStatusString = context.getString(R.string.wp_todo_medscoach_bucket_status_all_med_taken);
            } else {
                bucketStatusString = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_nottaken, Integer.toString(takenMedsCount), Integer.toString(skippedMedsCount));
            }
        } else if (takenMedsCount == 0) {
            bucketStatusString = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_nottaken_and_remaining, Integer.toString(skippedMedsCount), Integer.toString(notTakenMedsCount));
        } else if (skippedMedsCount == 0) {
            bucketStatusString = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_and_remaining, Integer.toString(takenMedsCount), Integer.toString(notTakenMedsCount));
        } else {
            bucketStatusString = context.getString(R.string.wp_todo_medscoach_bucket_status_all_meds_taken_nottaken_and_remaining, Integer.toString(takenMedsCount), Integer.toString(skippedMedsCount), Integer.toString(notTakenMedsCount));
        }

        return bucketStatusString;
    }

    /**
     * Returns the counted status of the medication group to be taskStatus INCOMPLETE, COMPLETED or SKIPPED
     * Note: Default returns INCOMPLETE
     *
     * @return Task Status
     */
    public Task.TaskStatus getGroupStatus() {
        // Starts at INCOMPLETE and changes only when nothing remains. Example: 3 completed and 1
        // skipped gives SKIPPED. Any incomplete or UNKNOWN instance keeps INCOMPLETE. An empty
        // group has nothing remaining and nothing skipped, so it reports COMPLETED.
        Task.TaskStatus toReturn = Task.TaskStatus.INCOMPLETE;

        //count the journal task status
        int takenMedsCount = this.getTakenMedCount();
        int skippedMedsCount = this.getSkippedMedCount();
        int notTakenMedsCount = this.getMedsCount() - (skippedMedsCount + takenMedsCount);

        if (notTakenMedsCount == 0) {
            //when all of the medications have been taken, return COMPLETED, else return SKIPPED
            toReturn = skippedMedsCount > 0 ? Task.TaskStatus.SKIPPED : Task.TaskStatus.COMPLETED;
        }

        return toReturn;
    }

    /**
     * Checks whether the dueDate for this TaskGroup is in the past
     *
     * @return boolean whether TaskGroup is overdue or not based on due date passed
     */
    public boolean isOverdue() {
        // Uses the start of the due day, so the time of day within that day does not affect the
        // result.
        return ToDoUtil.DateUtil.isDateInPast(ToDoUtil.DateUtil.getBeginningOfDay(getDueTime()));
    }

    /**
     * Returns boolean if the task group is complete or not (all medication have been taken)
     *
     * @return task group complete or not
     */
    public boolean isComplete() {
        return getGroupStatus() == Task.TaskStatus.COMPLETED;
    }

    /**
     * Returns boolean if the task group is finished or not (all medication have been taken or skipped)
     *
     * @return task group finished or not
     */
    public boolean isFinished() {
        // True for both COMPLETED and SKIPPED, i.e. nothing remains; a skipped instance does not
        // prevent a finished group.
        return getGroupStatus() == Task.TaskStatus.COMPLETED || getGroupStatus() == Task.TaskStatus.SKIPPED;
    }

    /**
     * Returns boolean if the task group is finished with at least one skipped activity
     *
     * @return task group is skipped or not
     */
    public boolean isSkipped() {
        return this.getGroupStatus() == Task.TaskStatus.SKIPPED;
    }

    /**
     * Returns a boolean to identify if the task group to the future or not
     *
     * @return task group in future or not
     */
    public boolean isFuture() {
        // Based on the bucket-adjusted due date, while isOverdue uses the raw due time.
        return !ToDoUtil.DateUtil.isDateBeforeTomorrow(getDueDate());
    }

    /**
     * Returns the number of medications in this group instance
     *
     * @return int for the number of medications
     */
    public int getMedsCount() {
        return this._taskInstances.size();
    }

    /**
     * Returns the number of actionable tasks waiting to be taken
     *
     * @return int for the number of actionable incomplete tasks
     */
    public int getActionableMedsCount() {
        // Counts only instances that are both actionable and INCOMPLETE.
        int actionableTasks = 0;
        for (TaskInstance task : this._taskInstances) {
            if (task.isActionable() && task.getTaskStatusEnum() == Task.TaskStatus.INCOMPLETE) {
                actionableTasks++;
            }
        }

        return actionableTasks;
    }

    /**
     * Returns the number of incomplete tasks, counting only actionable ones if skipFutureTasks is set
     *
     * @return int for the number of incomplete tasks
     */
    public int getNotTakenCount(boolean skipFutureTasks) {
        // With skipFutureTasks false every INCOMPLETE instance counts; with true only actionable
        // ones do. Example: 4 incomplete, 1 actionable gives 4 or 1. UNKNOWN instances are never
        // counted here.
        int notTakenCount = 0;
        for (TaskInstance task : this._taskInstances) {
            switch (task.getTaskStatusEnum()) {
                case INCOMPLETE:
                    if (!skipFutureTasks || task.isActionable()) {
                        notTakenCount++;
                    }
                    break;
                default:
                    break;
            }
        }

        return notTakenCount;
    }

    /**
     * Returns the number of skipped medications in this task group
     *
     * @return int for the number of skipped medications
     */
    public int getSkippedMedCount() {
        int skippedMedsCount = 0;

        for (TaskInstance task : this._taskInstances) {
            switch (task.getTaskStatusEnum()) {
                case SKIPPED:
                    skippedMedsCount++;
                    break;
                default:
            }
        }

        return skippedMedsCount;
    }

    /**
     * Returns the number of taken (completed) tasks
     *
     * @return int for the number completed meds
     */
    public int getTakenMedCount() {
        int takenMedsCount = 0;
        for (TaskInstance task : this._taskInstances) {
            switch (task.getTaskStatusEnum()) {
                case COMPLETED:
                    takenMedsCount++;
                    break;
                default:
            }
        }
        return takenMedsCount;
    }

    /**
     * Get whether this is the same taskItem as passed in.
     *
     * @see ITaskItem#isSameTaskItem(ITaskItem)
     */
    @Override
    public boolean isSameTaskItem(ITaskItem taskItem) {
        // Matches on due time and bucket only; instances are not compared. Both buckets must be
        // non-null, and this group's due time must be non-null because equals is called on it.
        if (taskItem instanceof TaskGroup) {
            TaskGroup taskGroup = (TaskGroup) taskItem;
            return (getDueTime().equals(taskGroup.getDueTime()) &&
                    getBucket() != null &&
                    taskGroup.getBucket() != null &&
                    getBucket().equals(taskGroup.getBucket()));
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor: bucket, task info, due time, flags, then
        // the instance list.
        dest.writeParcelable(_bucket, flags);
        dest.writeParcelable(_taskInfo, flags);
        ToDoUtil.writeDateInParcel(dest, _dueTime);

        boolean[] boolArray = new boolean[2];
        boolArray[0] = _isActionable;
        boolArray[1] = _isExpandable;
        dest.writeBooleanArray(boolArray);

        dest.writeTypedList(_taskInstances);
    }

    /**
     * Replaces the task instances of this group with those of the group passed in
     *
     * @param baseTaskGroup TaskGroup whose task instances are copied to this TaskGroup
     */
    public void updateTaskInstances(TaskGroup baseTaskGroup) {
        // Shares the other group's list instead of copying it, so later edits through either group
        // affect both. The actionable flag, bucket, due time and task info are not recomputed.
        this._taskInstances = baseTaskGroup._taskInstances;
    }
}
