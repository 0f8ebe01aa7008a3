package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

/**
 * One task instance status to save (puttaskinstances request) and its save result (response).
 */
public class TaskInstanceSaveInfo {

    @SerializedName("TaskID")
    private String _taskID;
    @SerializedName("TaskInstant")
    private String _taskInstant;
    @SerializedName("Status")
    private long _status;
    /**
     * Only set in the response.
     */
    @SerializedName("Success")
    private boolean _success;

    public TaskInstanceSaveInfo() {
    }

    public String getTaskID() {
        return _taskID;
    }

    public void setTaskID(String taskID) {
        _taskID = taskID;
    }

    public String getTaskInstant() {
        return _taskInstant;
    }

    public void setTaskInstant(String taskInstant) {
        _taskInstant = taskInstant;
    }

    /**
     * The status as a {@link Task.TaskStatus} long value; in a response, the status the server
     * holds for the instance.
     */
    public long getStatus() {
        return _status;
    }

    public void setStatus(long status) {
        _status = status;
    }

    /**
     * Whether the server saved the status sent for this instance.
     */
    public boolean isSuccess() {
        return _success;
    }
}
