package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The medications due in the same reminder group (bucket) on the same day, shown as one row that
 * opens the medication cabinet.
 *
 * The task instance list holds every medication of the bucket, so the counts and the status of
 * the bucket cover all of them. Medications of the same medication group are also gathered in
 * {@link #getTaskGroups()}.
 */
public class MedsBucketTask extends TaskGroup {

    public static final Creator<MedsBucketTask> CREATOR = new Creator<MedsBucketTask>() {
        @Override
        public MedsBucketTask createFromParcel(Parcel in) {
            return new MedsBucketTask(in);
        }

        @Override
        public MedsBucketTask[] newArray(int size) {
            return new MedsBucketTask[size];
        }
    };

    /**
     * Built from the task instances on first use, and again after an instance is added.
     */
    private List<MedsGroupTask> _taskGroups;

    /**
     * Creates a bucket holding the given instance; add the others with addTaskInstance.
     */
    public MedsBucketTask(TaskInstance taskInstance) {
        super(taskInstance);
    }

    /**
     * The groups are not parcelled; they are built again from the instances.
     */
    public MedsBucketTask(Parcel in) {
        super(in);
    }

    @Override
    public void addTaskInstance(TaskInstance taskInstance) {
        super.addTaskInstance(taskInstance);
        _taskGroups = null;
    }

    /**
     * Gets the medication groups of this bucket: the instances sharing a GroupID, for every
     * GroupID held by at least two instances. The groups hold the same instance objects as
     * {@link #getTaskInstances()}.
     */
    public List<MedsGroupTask> getTaskGroups() {
        if (_taskGroups == null) {
            Map<String, MedsGroupTask> groupsById = new LinkedHashMap<>();
            Map<String, TaskInstance> firstInstanceById = new LinkedHashMap<>();
            for (TaskInstance taskInstance : _taskInstances) {
                String groupID = taskInstance.getGroupID();
                if (StringUtils.isNullOrWhiteSpace(groupID)) {
                    continue;
                }
                MedsGroupTask group = groupsById.get(groupID);
                if (group != null) {
                    group.addTaskInstance(taskInstance);
                } else if (firstInstanceById.containsKey(groupID)) {
                    group = new MedsGroupTask(firstInstanceById.get(groupID));
                    group.addTaskInstance(taskInstance);
                    groupsById.put(groupID, group);
                } else {
                    firstInstanceById.put(groupID, taskInstance);
                }
            }
            _taskGroups = new ArrayList<>(groupsById.values());
        }
        return _taskGroups;
    }

    /**
     * Same as for any TaskGroup (due time and bucket), but only another bucket can match.
     */
    @Override
    public boolean isSameTaskItem(ITaskItem taskItem) {
        return taskItem instanceof MedsBucketTask && super.isSameTaskItem(taskItem);
    }
}
