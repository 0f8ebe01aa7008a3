package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the logtaskinstances request: what the patient did with a task instance.
 */
public class TaskInstanceLogInfo {

    @SerializedName("TaskID")
    private String _taskID;
    @SerializedName("TaskInstant")
    private String _taskInstant;
    @SerializedName("Action")
    private int _action;

    public TaskInstanceLogInfo(TaskInstance taskInstance, Action action) {
        _taskID = taskInstance.getTaskInfo() != null ? taskInstance.getTaskInfo().getTaskId() : null;
        _taskInstant = taskInstance.getTaskInstant();
        _action = action.getValue();
    }

    /**
     * The actions that can be logged, sent as their int value.
     */
    public enum Action {
        TASK_INSTANCE_VIEWED(1);

        private final int _value;

        Action(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }
}
