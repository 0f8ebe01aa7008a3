package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the information required to construct the current state of a task.
 */
public class Task implements Parcelable {

    @SerializedName("TaskInstances")
    private List<TaskInstance> _taskInstances;
    @SerializedName("TaskID")
    private String _taskID;
    @SerializedName("DocType")
    private Category _docType;
    @SerializedName("Title")
    private String _title;
    @SerializedName("TaskDescription")
    private String _description;
    @SerializedName("FrequencyID")
    private String _frequencyID;
    @SerializedName("FrequencyDescription")
    private String _frequencyDescription;
    @SerializedName("Medication")
    private Medication _med;
    @SerializedName("EducationPoint")
    private EducationPoint _educationPoint;
    @SerializedName("QuestionnaireSeries")
    private QuestionnaireSeries _questionnaireSeries;

    /**
     * Not mapped from JSON; built on demand by getTaskInfo and carried through a Parcel so it
     * survives unparceling.
     */
    private TaskInfo _taskInfo;

    public Task(){
        _taskInstances = new ArrayList<>();
    }

    /**
     * Read order must mirror writeToParcel exactly; the typed instance list is written and read
     * last.
     */
    public Task(Parcel in){
        _taskID = in.readString();
        _docType = in.readParcelable(Category.class.getClassLoader());
        _title = in.readString();
        _description = in.readString();
        _frequencyID = in.readString();
        _frequencyDescription = in.readString();
        _med = in.readParcelable(Medication.class.getClassLoader());
        _educationPoint = in.readParcelable(EducationPoint.class.getClassLoader());
        _questionnaireSeries = in.readParcelable(QuestionnaireSeries.class.getClassLoader());
        _taskInfo = in.readParcelable(TaskInfo.class.getClassLoader());

        _taskInstances = new ArrayList<>();
        in.readTypedList(_taskInstances, TaskInstance.CREATOR);
    }

    /**
     * Gets all of the task instances related to the task.
     *
     * @return A list with all of the task instances related to the task.
     */
    public List<TaskInstance> getTaskInstances(){
        return _taskInstances;
    }

    /**
     * Sets the task instances related to the task. Use with care: this does not do verification.
     *
     * @param instances the list of task instances to set.
     */
    public void setTaskInstances(List<TaskInstance> instances){
        // Stores the caller's list itself, so later changes the caller makes to that list show up
        // here.
        _taskInstances = instances;
    }

    /**
     * Gets the task detail information for this task.
     *
     * @return The task detail information for this task.
     */
    public TaskInfo getTaskInfo(){
        // Built once from the current fields and cached. Field values read after this point do not
        // reach it. A TaskInfo restored from a Parcel is reused instead of rebuilt.
        if(_taskInfo == null) {
            _taskInfo = new TaskInfo();
            _taskInfo.setTaskId(_taskID);
            _taskInfo.setTaskDocType(getDocTypeEnum());
            _taskInfo.setTitle(_title);
            _taskInfo.setDescription(_description);
            _taskInfo.setFrequencyDescription(_frequencyDescription);
            _taskInfo.setQuestionnaireSeries(_questionnaireSeries);
            _taskInfo.setEducationPoint(_educationPoint);
            _taskInfo.setMed(_med);
            _taskInfo.setFrequencyID(_frequencyID);
        }
        return _taskInfo;
    }

    /**
     * Gets the ID for the task.
     *
     * @return The ID of the task.
     */
    public String getTaskId(){
        return _taskID;
    }

    /**
     * Gets the title for this task.
     *
     * @return The title for this task.
     */
    public String getTitle(){
        return _title;
    }

    /**
     * Gets the description for this task.
     *
     * @return The description for this task.
     */
    public String getDescription(){
        return _description;
    }

    /**
     * Gets the frequency description for this task.
     *
     * @return The frequency description for this task.
     */
    public String getFrequencyDescription(){
        return _frequencyDescription;
    }

    /**
     * Gets the frequency ID for this task.
     *
     * @return The frequency ID for this task.
     */
    public String getFrequencyID(){
        return _frequencyID;
    }

    /**
     * Maps the value of the doc type category to a TaskDocType enum.
     *
     * @return The TaskDocType enum corresponding to this task, or TaskDocType.GENERIC if it cannot be determined.
     */
    public TaskDocType getDocTypeEnum(){
        final TaskDocType type;
        // A missing doc type maps to GENERIC, as does any category value with no matching enum
        // constant.
        if(_docType == null){
            type = TaskDocType.GENERIC;
        }else{
            type = TaskDocType.fromCategoryValue(_docType.getValue());
        }
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_taskID);
        dest.writeParcelable(_docType, flags);
        dest.writeString(_title);
        dest.writeString(_description);
        dest.writeString(_frequencyID);
        dest.writeString(_frequencyDescription);
        dest.writeParcelable(_med, flags);
        dest.writeParcelable(_educationPoint, flags);
        dest.writeParcelable(_questionnaireSeries, flags);
        dest.writeParcelable(_taskInfo, flags);

        dest.writeTypedList(_taskInstances);
    }

    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    /**
     * Constants carry the numeric category values compared in fromCategoryValue. Example: 22 gives
     * QUESTIONNAIRE, 3 gives GENERIC.
     */
    public enum TaskDocType{
        MAR(1),
        FLOWSHEET(5),
        EDUCATION(6),
        QUESTIONNAIRE(22),
        GENERIC(0);

        private final long _val;

        TaskDocType(long val){
            this._val = val;
        }

        public long getLongValue(){
            return _val;
        }

        /**
         * Linear scan over all constants; the first match wins, and no match leaves GENERIC, so
         * this never returns null.
         */
        public static TaskDocType fromCategoryValue(long val){
            TaskDocType toReturn = TaskDocType.GENERIC;
            for(TaskDocType status : TaskDocType.values()){
                if(status.getLongValue() == val){
                    toReturn = status;
                    break;
                }
            }
            return toReturn;
        }
    }

    /**
     * An enum to represent the status to a task instance. It is recommended to use the enum instead of the value for
     * ease of reading and maintenance.
     */
    public enum TaskStatus{
        INCOMPLETE(0),
        COMPLETED(1),
        SKIPPED(5),
        UNKNOWN(-1);

        private final long _val;

        TaskStatus(long val){
            this._val = val;
        }

        /**
         * Gets the long value corresponding to this enum.
         *
         * @return The long value coresponding to this enum.
         */
        public long getLongValue(){
            return _val;
        }

        /**
         * Gets the TaskStatus enum corresponding to the given long value.
         *
         * @param val The long value to convert.
         * @return The corresponding enum value, or TaskStatus.UNKNOWN if the value cannot be mapped.
         */
        public static TaskStatus fromLongValue(long val){
            // Unmatched values give UNKNOWN. Example: 5 gives SKIPPED, 2 gives UNKNOWN; -1 also
            // gives UNKNOWN by a direct match.
            final TaskStatus field = TaskStatus.UNKNOWN;
            for(TaskStatus status : TaskStatus.values()){
                if(status.getLongValue() == val){
                    return status;
                }
            }
            return field;
        }
    }
}
