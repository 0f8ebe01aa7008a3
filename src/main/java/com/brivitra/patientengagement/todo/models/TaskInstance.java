package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.model.Category;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Model object containing information on tasks specific to a dueTime. TaskInstance has a
 * reference to TaskInfo, which contains the generic task info.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class TaskInstance implements ITaskItem, Parcelable {

    public static final Parcelable.Creator<TaskInstance> CREATOR = new Parcelable.Creator<TaskInstance>() {
        @Override
        public TaskInstance createFromParcel(Parcel parcel) {
            return new TaskInstance(parcel);
        }

        @Override
        public TaskInstance[] newArray(int size) {
            return new TaskInstance[size];
        }
    };

    @SerializedName("TaskInstant")
    private String _taskInstant;
    @SerializedName("DueTime")
    private Date _dueTime;
    @SerializedName("IsActionable")
    private boolean _actionable;
    @SerializedName("TaskStatus")
    private Category _taskStatus;
    @SerializedName("GroupID")
    private String _groupID;
    private boolean _displayedInBucket;
    @SerializedName("Bucket")
    private NotificationGroup _bucket;
    private boolean _statusSaving;
    private PatientContext _patientContext;

    private TaskInfo _taskInfo;

    /**
     * Creates a new TaskInstance object
     */
    public TaskInstance() {
    }

    // Order must mirror writeToParcel: task info, due time, instant, group ID, the two flags,
    // bucket, status. _statusSaving and _patientContext are not parcelled. After unparcelling,
    // isActionable returns false until setPatientContext is called again.
    public TaskInstance(Parcel parcel) {
        _taskInfo = parcel.readParcelable(TaskInfo.class.getClassLoader());
        setDueTime(ToDoUtil.readDateFromParcel(parcel));
        _taskInstant = parcel.readString();
        _groupID = parcel.readString();
        // The array length must equal the two flags written in writeToParcel, in the same order.
        boolean[] booleans = new boolean[2];
        parcel.readBooleanArray(booleans);
        _actionable = booleans[0];
        _displayedInBucket = booleans[1];
        _bucket = parcel.readParcelable(NotificationGroup.class.getClassLoader());
        // The status is rebuilt as a fresh Category holding only its numeric value.
        _taskStatus = new Category();
        _taskStatus.setValue(parcel.readInt());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(_taskInfo, flags);
        ToDoUtil.writeDateInParcel(out, getDueTime());
        out.writeString(_taskInstant);
        out.writeString(_groupID);
        // The flags are packed into one array; the Parcel constructor unpacks index 0 as
        // actionable and index 1 as displayed-in-bucket.
        out.writeBooleanArray(new boolean[]{ _actionable, _displayedInBucket});
        out.writeParcelable(_bucket, flags);
        // The status is narrowed to int, matching readInt in the Parcel constructor. _taskStatus
        // must be non-null here.
        out.writeInt((int) _taskStatus.getValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @param context Activity context
     * @return Always null.
     */
    public static String getStatusText(Context context, Task.TaskDocType docType, Task.TaskStatus status) {
        return null;
    }

    /**
     * @param docType Document Type
     * @param status  The Status to be displayed
     * @return The status icon Resource Id, 0 if no icon is to be displayed
     */
    public static int getStatusIcon(Task.TaskDocType docType, Task.TaskStatus status) {
        return getStatusIcon(docType, status, null);
    }

    /**
     * @param docType Document Type
     * @return The watermark image Resource Id
     */
    public static int getWatermarkImage(Task.TaskDocType docType) {
        // GENERIC and any doc type not listed below keep the generic watermark.
        int watermarkImageID = R.drawable.generic_task_watermark;

        switch (docType) {
            case FLOWSHEET:
                watermarkImageID = R.drawable.flowsheet_task_watermark;
                break;
            case EDUCATION:
                watermarkImageID = R.drawable.education_task_watermark;
                break;
            case QUESTIONNAIRE:
                watermarkImageID = R.drawable.questionnaire_task_watermark;
                break;
            case MAR:
                watermarkImageID = R.drawable.medication_task_watermark;
                break;
            default:
        }

        return watermarkImageID;
    }

    /**
     * @param docType Document Type
     * @param status  The Status to be displayed
     * @return The status icon Resource Id, 0 if no icon is to be displayed
     */
    public static int getStatusIcon(Task.TaskDocType docType, Task.TaskStatus status,
                                    @Nullable EducationPoint.EducationPointStatus educationPointStatus) {
        int statusIconID = 0;

        // The icon depends only on doc type and status. SKIPPED and INCOMPLETE both get the
        // not-done icon; only COMPLETED gets the completed icon.
        switch (docType) {
            case FLOWSHEET:
            case EDUCATION:
            case QUESTIONNAIRE:
            case MAR:
            case GENERIC:
                if (status == Task.TaskStatus.COMPLETED) {
                    statusIconID = R.drawable.wp_icon_completed_task;
                } else {
                    statusIconID = R.drawable.wp_icon_not_done;
                }
                break;
            default:
        }
        return statusIconID;
    }

    /**
     * @param docType Document Type
     * @param status  The Status to be displayed
     * @return The status icon color Resource Id, always transparent
     */
    static public int getStatusIconColor(Task.TaskDocType docType, Task.TaskStatus status,
                                         @Nullable EducationPoint.EducationPointStatus educationPointStatus) {
        int iconColor = R.color.wp_Transparent;
        switch (docType) {
            case EDUCATION:
            case FLOWSHEET:
            case QUESTIONNAIRE:
            case GENERIC:
            case MAR:
            default:
                break;
        }

        return iconColor;
    }

    static public int getStatusColor(Task.TaskStatus status) {
        // INCOMPLETE and any unlisted status return 0.
        int taskColor = 0;
        switch (status) {
            case COMPLETED:
                taskColor = R.color.wp_todo_completed_task_color;
                break;
            case SKIPPED:
                taskColor = R.color.wp_todo_skipped_task_color;
                break;
            case INCOMPLETE:
            default:
        }
        return taskColor;
    }

    static public int getStatusTextColor(Task.TaskStatus status) {
        // As in getStatusColor, INCOMPLETE and unlisted statuses return 0.
        int textColor = 0;
        switch (status) {
            case COMPLETED:
                textColor = R.color.wp_todo_completed_task_text_color;
                break;
            case SKIPPED:
                textColor = R.color.wp_todo_skipped_task_text_color;
                break;
            case INCOMPLETE:
            default:
        }
        return textColor;
    }

    /**
     * Returns the first action text.
     *
     * @param context The activity context
     * @return Always null.
     */
    public String getFirstActionText(Context context) {
        return null;
    }

    /**
     * Returns the first action button icon image resource
     *
     * @param docType Document Type
     * @return 0 if the resource id is invalid. (In which case button is not shown)
     */
    public static int getFirstActionIcon(Task.TaskDocType docType) {
        int firstActionIconID = 0;
        // Only GENERIC and MAR tasks have a confirm action; all other types return 0.
        if (docType == Task.TaskDocType.GENERIC || docType == Task.TaskDocType.MAR) {
            firstActionIconID = R.drawable.wp_icon_confirm;
        }
        return firstActionIconID;
    }

    /**
     * Returns the tint of the first action (mark as done) button
     *
     * @param status The current status of the task
     * @return The color resource id of the button tint
     */
    public static int getFirstActionColor(Task.TaskStatus status) {
        return R.color.wp_button_positive;
    }

    /**
     * Returns the tint of the second action button: grey for skipping an open task, the positive
     * color for undoing a finished one.
     *
     * @param status The current status of the task
     * @return The color resource id of the button tint
     */
    public static int getSecondActionColor(Task.TaskStatus status) {
        return status == Task.TaskStatus.INCOMPLETE ? R.color.wp_Grey : R.color.wp_button_positive;
    }

    /**
     * Returns the second action text for the given context.
     *
     * @param context The activity context
     * @return Always null.
     */
    public String getSecondActionText(Context context) {
        return null;
    }

    /**
     * Returns the second action button icon image resource
     *
     * @param enableCancel if the cancel task status is cancellable
     * @return 0 if the resource id is invalid. (In which case button is not shown)
     */
    public static int getSecondActionIcon(boolean enableCancel, Task.TaskStatus taskStatusEnum, Task.TaskDocType docType) {
        int docSecondIconID = 0;

        // Finished tasks (completed or skipped) get undo for MAR and GENERIC whatever enableCancel
        // is. Unfinished tasks get cancel only when enableCancel is true.
        if (taskStatusEnum == Task.TaskStatus.COMPLETED || taskStatusEnum == Task.TaskStatus.SKIPPED) {
            switch (docType) {
                case MAR:
                case GENERIC:
                    docSecondIconID = R.drawable.wp_icon_undo;
                    break;
                default:
                    break;
            }
        } else if (enableCancel) {
            switch (docType) {
                case MAR:
                case GENERIC:
                    docSecondIconID = R.drawable.wp_icon_cancel;
                    break;
                default:
            }
        }

        return docSecondIconID;
    }

    public PatientContext getPatientContext() {
        return _patientContext;
    }

    public void setPatientContext(PatientContext patientContext) {
        _patientContext = patientContext;
    }

    //region Tasks related Getters/ Setters

    public boolean shouldShowFirstAction() {
        // Both conditions must hold: the viewer may act on the task, and its type is GENERIC or
        // MAR, the types getFirstActionIcon gives an icon.
        return isActionable() && (getTaskDocTypeEnum() == Task.TaskDocType.GENERIC
                || getTaskDocTypeEnum() == Task.TaskDocType.MAR);
    }

    public boolean shouldShowSecondAction() {
        boolean showSecondAction = false;
        // Finished tasks show the second (undo) action even when not actionable. Unfinished tasks
        // need isActionable to show it, and only for GENERIC or MAR.
        if (getTaskStatusEnum() == Task.TaskStatus.COMPLETED ||
                getTaskStatusEnum() == Task.TaskStatus.SKIPPED) {
            showSecondAction = getTaskDocTypeEnum() == Task.TaskDocType.GENERIC
                    || getTaskDocTypeEnum() == Task.TaskDocType.MAR;
        } else if (isActionable()) {
            showSecondAction = getTaskDocTypeEnum() == Task.TaskDocType.GENERIC
                    || getTaskDocTypeEnum() == Task.TaskDocType.MAR;
        }
        return showSecondAction;
    }

    public boolean shouldShowStatus() {
        return getTaskStatusEnum() == Task.TaskStatus.COMPLETED
                || getTaskStatusEnum() == Task.TaskStatus.SKIPPED;
    }

    public String getDescription(Context context) {
        String description = null;

        Task.TaskDocType docType = getTaskDocTypeEnum();

        // Completed education tasks show the patient's understanding response instead of the task
        // description. A GENERIC point status yields null here, with no fallback to the stored
        // description.
        if (docType == Task.TaskDocType.EDUCATION &&
                getTaskStatusEnum() == Task.TaskStatus.COMPLETED) {
            EducationPoint.EducationPointStatus educationPointStatus = getEducationPointStatus();
            if (educationPointStatus == EducationPoint.EducationPointStatus.QUESTIONS) {
                description = context.getString(R.string.wp_todo_education_status_questions);
            } else if (educationPointStatus == EducationPoint.EducationPointStatus.UNDERSTAND) {
                description = context.getString(R.string.wp_todo_education_status_understanding);
            }
        } else {
            // _taskInfo must be non-null on this path.
            description = _taskInfo.getDescription();
        }

        return description;
    }

    //endregion Getters/ Setters

    //region Task Info related Getters/ Setters

    /**
     * Gets the task info object which contains data common to all task instances
     */
    public TaskInfo getTaskInfo() {
        return _taskInfo;
    }

    /**
     * Gets the time at which this TaskInstance falls due.
     *
     * @return the dueTime
     */
    public Date getDueTime() {
        return _dueTime;
    }

    /**
     * Sets the time at which this TaskInstance falls due.
     *
     * @param dueTime the dueTime to set
     */
    public void setDueTime(Date dueTime) {
        this._dueTime = dueTime;
    }

    /**
     * Gets the date (just Day, Month, Year) at which this TaskInstance falls due based on group
     *
     * @return the due date
     */
    public Date getDueDate() {
        return ToDoUtil.getTimeFromNotificationTime(getDueTime(), getBucket());
    }

    /**
     * Gets the date, month, year, time in hours and minutes at which this TaskInstance falls due.
     *
     * @return the task instant
     */
    public String getTaskInstant() {
        return _taskInstant;
    }

    /**
     * Sets the date, month, year,time in hours and minutes at which this TaskInstance falls due.
     */
    public void setTaskInstant(String taskInstant) {
        this._taskInstant = taskInstant;
    }

    /**
     * Gets the group to which this TaskInstance belongs
     */
    public String getGroupID() {
        return _groupID;
    }

    /**
     * Gets if this TaskInstance is actionable
     *
     * @return the actionable
     */
    public boolean isActionable() {
        // Check if the patient proxy can actually update tasks
        if (_patientContext == null) {
            return false;
        }

        if (ToDoUtil.hasSecurityToActOnTask(_patientContext)) {
            return _actionable;
        }

        return false;
    }

    /**
     * Sets if this TaskInstance is actionable
     */
    public void setActionable(boolean actionable) {
        this._actionable = actionable;
    }

    /**
     * Gets if this TaskInstance is displayed in bucket
     */
    public boolean isDisplayedInBucket() {
        return _displayedInBucket;
    }

    /**
     * Sets if this TaskInstance is displayed in bucket.
     */
    public void setIsDisplayedInBucket(boolean isDisplayedInBucket) {
        _displayedInBucket = isDisplayedInBucket;
    }

    /**
     * Gets the Bucket to which this TaskInstance belongs
     */
    public NotificationGroup getBucket() {
        return _bucket;
    }

    /**
     * Sets the group to which this TaskInstance belongs
     */
    public void setBucket(NotificationGroup bucket) {
        this._bucket = bucket;
    }

    /**
     * Gets the status of the task instance.
     *
     * @return the _taskStatus
     */
    public Task.TaskStatus getTaskStatusEnum() {
        // _taskStatus must already be set by Gson, the Parcel constructor or setTaskStatusEnum. A
        // default-constructed instance fails here.
        return Task.TaskStatus.fromLongValue(_taskStatus.getValue());
    }

    /**
     * Sets the status of the task instance. A null status is stored as incomplete.
     */
    public void setTaskStatusEnum(Task.TaskStatus status) {
        // A new Category is created on every call rather than mutating the current one, so a
        // Category shared elsewhere is left unchanged.
        if (status == null) {
            this._taskStatus = new Category();
            this._taskStatus.setValue((int) Task.TaskStatus.INCOMPLETE.getLongValue());
        } else {
            this._taskStatus = new Category();
            this._taskStatus.setValue((int) status.getLongValue());
        }
    }

    //endregion Getters/ Setters

    //region Tasks related Getters/ Setters

    /**
     * Set whether the status of the instance is saving
     */
    public void setStatusIsSaving(boolean isStatusSaving) {
        _statusSaving = isStatusSaving;
    }

    /**
     * Whether the status of the instance is saving
     */
    public boolean isStatusSaving() {
        return _statusSaving;
    }

    /**
     * Gets the document type of the task instance
     */
    public Task.TaskDocType getTaskDocTypeEnum() {
        // Requires _taskInfo to be set.
        return _taskInfo.getDocTypeEnum();
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this._taskInfo = taskInfo;
    }

    /**
     * Gets the ID of the questionnaire that should be displayed on the webview, picked from the
     * questionnaire series of this task instance.
     *
     * @return The selected questionnaire ID followed by "_" and the series answer ID,
     * or an empty string if the questionnaire series data is missing.
     */
    public String getWebViewQuestionnaireID() {
        String selectedQnrIDToOpenInWebView = "";
        // All three series values must be present; otherwise the empty string is returned.
        if (_taskInfo.getQuestionnaireSeries() != null &&
                _taskInfo.getQuestionnaireSeries().getQuestionnaireIDs() != null &&
                _taskInfo.getQuestionnaireSeries().getSeriesAnswerID() != null) {
            List<String> wpnuidList = _taskInfo.getQuestionnaireSeries().getQuestionnaireIDs();
            String seriesAnswerId = _taskInfo.getQuestionnaireSeries().getSeriesAnswerID();
            // seeded per task instance so the same instance always picks the same questionnaire
            String instanceUniqueIdentifier = _taskInfo.getTaskId() + getTaskInstant() + seriesAnswerId;
            // Random with a fixed seed yields the same sequence every time. The same task ID,
            // instant and answer ID therefore always pick the same index. A null task ID or
            // instant concatenates as the text "null".
            Random rand = new Random(instanceUniqueIdentifier.hashCode());
            // nextInt throws IllegalArgumentException if the questionnaire ID list is empty.
            int qnrIdPreselectedIndex = rand.nextInt(wpnuidList.size());
            String selectedQnrID = wpnuidList.get(qnrIdPreselectedIndex);
            // For example, a picked ID "Q1" with answer ID "A7" gives "Q1_A7".
            selectedQnrIDToOpenInWebView = selectedQnrID + "_" + seriesAnswerId;
        }
        return selectedQnrIDToOpenInWebView;
    }

    /**
     * Test to check if the task instance is overdue or not
     *
     * @return overdue status
     */
    public boolean isOverdue() {
        // using the beginning of the due day as overdue occurs in date not time
        Date beginningOfToday = ToDoUtil.DateUtil.getBeginningOfDay(getDueTime());
        return ToDoUtil.DateUtil.isDateInPast(beginningOfToday);
    }

    /**
     * Test to check if a task instance is finished or not
     *
     * @return status, to see if it is complete or not
     */
    public boolean isFinished() {
        // Skipped counts as finished, alongside completed.
        return this.isSkipped() || this.getTaskStatusEnum() == Task.TaskStatus.COMPLETED;
    }

    /**
     * Test to check if a task is skipped
     *
     * @return true if it was skipped, false otherwise
     */
    public boolean isSkipped() {
        return this.getTaskStatusEnum() == Task.TaskStatus.SKIPPED;
    }

    /**
     * Whether the task is set to be due after today
     *
     * @return status, to see if it is in the future
     */
    public boolean isFuture() {
        // using the tomorrow instead of current as due occurs in date not time
        return !ToDoUtil.DateUtil.isDateBeforeTomorrow(getDueDate());
    }

    @Nullable
    public String getEducationPointID() {
        // Null-safe: returns null when either the task info or its education point is missing.
        return _taskInfo != null && _taskInfo.getEducationPoint() != null ?
                _taskInfo.getEducationPoint().getEducationPointID() :
                null;
    }

    public EducationPoint.EducationPointStatus getEducationPointStatus() {
        // Falls back to GENERIC when there is no education point. getDescription then returns null
        // for a completed education task.
        return _taskInfo != null && _taskInfo.getEducationPoint() != null ?
                _taskInfo.getEducationPoint().getEducationPointStatus() :
                EducationPoint.EducationPointStatus.GENERIC;
    }

    //endregion Getters/ Setters

    @Override
    public boolean isSameTaskItem(ITaskItem otherTaskItem) {
        // Identity is due time plus task instant plus task ID. This instance's due time and
        // instant must be non-null; the other's may be null and then compare unequal.
        boolean isSameTaskItem = false;

        if (otherTaskItem instanceof TaskInstance) {
            TaskInstance ti = (TaskInstance) otherTaskItem;

            if (this.getDueTime().equals(ti.getDueTime()) &&
                    this._taskInstant.equals(ti._taskInstant)) {
                // Two instances both lacking task info are never the same item.
                isSameTaskItem = this._taskInfo != null && ti._taskInfo != null &&
                        this._taskInfo.getTaskId().equals(ti._taskInfo.getTaskId());
            }
        }

        return isSameTaskItem;
    }

    @Override
    public boolean equals(Object o) {
        // A null or non-ITaskItem argument is passed on as null, so equality is false.
        ITaskItem taskItem = null;
        if (o instanceof ITaskItem) {
            taskItem = (ITaskItem) o;
        }

        return isSameTaskItem(taskItem);
    }

    @Override
    public int hashCode() {
        // Built from the task ID and instant, which equal instances share, so sets of instances
        // (e.g. the ones already logged as viewed) find an equal instance from a later load.
        String taskId = _taskInfo != null ? _taskInfo.getTaskId() : null;
        return (taskId != null ? taskId.hashCode() : 0) * 31 + (_taskInstant != null ? _taskInstant.hashCode() : 0);
    }
}
