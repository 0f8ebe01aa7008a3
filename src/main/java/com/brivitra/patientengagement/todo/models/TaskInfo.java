package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;

/**
 * Model object containing information that is common to all TaskInstances.
 */
public class TaskInfo implements Parcelable {
    public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>() {
        @Override
        public TaskInfo createFromParcel(Parcel parcel) {
            return new TaskInfo(parcel);
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };

    private String _taskId;
    private Task.TaskDocType _docType;
    private String _title;
    private String _description;
    private String _frequencyID;
    private String _frequencyDescription;
    private Medication _med;
    private EducationPoint _educationPoint;
    private QuestionnaireSeries _questionnaireSeries;

    /**
     * Creates a new TaskInfo object
     */
    public TaskInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side alone
     * shifts every later read onto the wrong field.
     */
    public TaskInfo(Parcel parcel) {
        _taskId = parcel.readString();
        // The doc type travels as its long category value and is rebuilt here through
        // fromCategoryValue.
        _docType = Task.TaskDocType.fromCategoryValue(parcel.readLong());
        _title = parcel.readString();
        _description = parcel.readString();
        _frequencyID = parcel.readString();
        _frequencyDescription = parcel.readString();
        // The three nested objects may each be null. Each is read with its own class's loader so
        // its CREATOR can be found.
        _med = parcel.readParcelable(Medication.class.getClassLoader());
        _educationPoint = parcel.readParcelable(EducationPoint.class.getClassLoader());
        _questionnaireSeries = parcel.readParcelable(QuestionnaireSeries.class.getClassLoader());

    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_taskId);
        // _docType must be set before parcelling, since getLongValue is called on it
        // unconditionally.
        out.writeLong(_docType.getLongValue());
        out.writeString(_title);
        out.writeString(_description);
        out.writeString(_frequencyID);
        out.writeString(_frequencyDescription);
        // Nested objects follow in the same order the Parcel constructor reads them: medication,
        // education point, questionnaire series.
        out.writeParcelable(_med, flags);
        out.writeParcelable(_educationPoint, flags);
        out.writeParcelable(_questionnaireSeries, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets the taskId of this object.
     */
    public String getTaskId() {
        return _taskId;
    }

    /**
     * Sets the taskId of this object.
     */
    public void setTaskId(String taskId) {
        _taskId = taskId;
    }

    /**
     * Gets the title of this object.
     */
    public String getTitle() {
        return _title;
    }

    /**
     * Sets the title of this object.
     */
    public void setTitle(String title) {
        _title = title;
    }

    /**
     * Gets the description of this object.
     */
    public String getDescription() {
        return _description;
    }

    /**
     * Sets the description of this object.
     */
    public void setDescription(String description) {
        _description = description;
    }

    /**
     * Sets the Frequency ID of this object.
     */
    public void setFrequencyID(String frequencyID) {
        _frequencyID = frequencyID;
    }

    /**
     * Gets the Frequency ID of this object.
     */
    public String getFrequencyID() {
        return _frequencyID;
    }

    /**
     * Sets the Frequency Description of this object.
     */
    public void setFrequencyDescription(String frequencyDescription) {
        _frequencyDescription = frequencyDescription;
    }

    /**
     * Gets the Frequency Description of this object.
     */
    public String getFrequencyDescription() {
        // For MAR tasks that carry a medication, the medication's instructions replace the stored
        // frequency description. Every other case returns the stored value, which may be null.
        String frequencyDesc = _frequencyDescription;
        if (Task.TaskDocType.MAR == _docType && _med != null) {
            frequencyDesc = _med.getInstructions();
        }
        return frequencyDesc;
    }

    /**
     * Sets the TaskDocType of this object, given its Category value.
     */
    public void setTaskDocType(Category value) {
        // value must be non-null. Only its numeric value is kept, converted to the matching doc
        // type.
        _docType = Task.TaskDocType.fromCategoryValue(value.getValue());
    }

    /**
     * Sets the TaskDocType of this object.
     */
    public void setTaskDocType(Task.TaskDocType docType) {
        _docType = docType;
    }

    /**
     * Gets the TaskDocType of this object.
     */
    public Task.TaskDocType getDocTypeEnum() {
        return _docType;
    }

    /**
     * Sets the medication of this object.
     */
    public void setMed(Medication med) {
        _med = med;
    }

    /**
     * Gets the medication of this object.
     */
    public Medication getMed() {
        return _med;
    }

    /**
     * Gets the Education point of this object.
     */
    public EducationPoint getEducationPoint() {
        return _educationPoint;
    }

    /**
     * Sets the education point of this object.
     */
    public void setEducationPoint(EducationPoint educationPoint) {
        _educationPoint = educationPoint;
    }

    /**
     * Gets the Questionnaire Series of this object.
     */
    public QuestionnaireSeries getQuestionnaireSeries() {
        return _questionnaireSeries;
    }

    /**
     * Sets the questionnaire series of this object.
     */
    public void setQuestionnaireSeries(QuestionnaireSeries questionnaireSeries) {
        _questionnaireSeries = questionnaireSeries;
    }


}
