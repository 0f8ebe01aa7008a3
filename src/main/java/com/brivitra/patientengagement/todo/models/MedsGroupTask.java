package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Medication task instances that belong to the same medication group (the same GroupID) and are
 * due together. They are shown and acted on as one row.
 */
public class MedsGroupTask extends TaskGroup {

    public static final Creator<MedsGroupTask> CREATOR = new Creator<MedsGroupTask>() {
        @Override
        public MedsGroupTask createFromParcel(Parcel in) {
            return new MedsGroupTask(in);
        }

        @Override
        public MedsGroupTask[] newArray(int size) {
            return new MedsGroupTask[size];
        }
    };

    /**
     * Creates a group holding the given instance; add the others with addTaskInstance.
     */
    public MedsGroupTask(TaskInstance taskInstance) {
        super(taskInstance);
    }

    public MedsGroupTask(Parcel in) {
        super(in);
    }

    /**
     * Gets the group title: the display names of the medications, without repeats, in their
     * order.
     *
     * @return the medication names separated by commas
     */
    public String getGroupTitle(Context context) {
        Set<String> names = new LinkedHashSet<>();
        for (TaskInstance taskInstance : _taskInstances) {
            String name = ToDoUtil.getTaskDisplayName(taskInstance, context, taskInstance.getPatientContext());
            if (!StringUtils.isNullOrWhiteSpace(name)) {
                names.add(name);
            }
        }
        return ToDoUtil.StringUtil.combine(names, ", ");
    }

    /**
     * Gets the patient friendly descriptions of the medications, without repeats.
     *
     * @return the descriptions separated by commas, or an empty string if there are none
     */
    public String getGroupDescription(Context context) {
        Set<String> descriptions = new LinkedHashSet<>();
        for (TaskInstance taskInstance : _taskInstances) {
            Medication med = taskInstance.getTaskInfo() != null ? taskInstance.getTaskInfo().getMed() : null;
            String description = ToDoUtil.MedicationDisplayManager.getMedicationDescription(med, context, taskInstance.getPatientContext());
            if (!StringUtils.isNullOrWhiteSpace(description)) {
                descriptions.add(description);
            }
        }
        return ToDoUtil.StringUtil.combine(descriptions, ", ");
    }

    /**
     * Gets the instructions of the medications, without repeats.
     *
     * @return the instructions separated by spaces, or an empty string if there are none
     */
    public String getGroupInstruction(Context context) {
        Set<String> instructions = new LinkedHashSet<>();
        for (TaskInstance taskInstance : _taskInstances) {
            Medication med = taskInstance.getTaskInfo() != null ? taskInstance.getTaskInfo().getMed() : null;
            String instruction = ToDoUtil.MedicationDisplayManager.getMedInstructions(med, context);
            if (!StringUtils.isNullOrWhiteSpace(instruction)) {
                instructions.add(instruction);
            }
        }
        return ToDoUtil.StringUtil.combine(instructions, " ");
    }

    /**
     * Gets the earliest due time of the medications of this group.
     *
     * @return the earliest due time, or null if no instance has one
     */
    public Date getGroupDueTime() {
        Date groupDueTime = null;
        for (TaskInstance taskInstance : _taskInstances) {
            Date dueTime = taskInstance.getDueTime();
            if (dueTime != null && (groupDueTime == null || dueTime.before(groupDueTime))) {
                groupDueTime = dueTime;
            }
        }
        return groupDueTime;
    }

    /**
     * Whether the medications of this group are taken at different frequencies, in which case one
     * time cannot describe the group.
     */
    public boolean hasDifferentFrequencies() {
        String frequencyID = null;
        boolean first = true;
        for (TaskInstance taskInstance : _taskInstances) {
            String instanceFrequencyID = taskInstance.getTaskInfo() != null ? taskInstance.getTaskInfo().getFrequencyID() : null;
            if (first) {
                frequencyID = instanceFrequencyID;
                first = false;
            } else if (frequencyID == null ? instanceFrequencyID != null : !frequencyID.equals(instanceFrequencyID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether this group is shown inside a medication bucket, which already shows its time.
     */
    public boolean isDisplayedInBucket() {
        return !_taskInstances.isEmpty() && _taskInstances.get(0).isDisplayedInBucket();
    }

    /**
     * Gets the medication group ID shared by the instances of this group.
     */
    String getGroupID() {
        return _taskInstances.isEmpty() ? null : _taskInstances.get(0).getGroupID();
    }

    /**
     * Same as for any TaskGroup (due time and bucket), and the medication group must match too, as
     * several groups can be due in the same bucket at the same time.
     */
    @Override
    public boolean isSameTaskItem(ITaskItem taskItem) {
        if (!(taskItem instanceof MedsGroupTask) || !super.isSameTaskItem(taskItem)) {
            return false;
        }
        String groupID = getGroupID();
        return groupID != null && groupID.equals(((MedsGroupTask) taskItem).getGroupID());
    }
}
