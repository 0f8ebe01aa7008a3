package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.todo.models.TaskInstanceSaveInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the puttaskinstances call: one save result per task instance sent, each with the
 * status the server holds for that instance.
 */
public class PutTaskInstancesServiceResponse
{
    /**
     * Starts empty, so a response without this key still gives a non-null list.
     */
    @SerializedName("TaskInstances")
    private List<TaskInstanceSaveInfo> _taskInstanceSaveInfoList = new ArrayList<>();

    public PutTaskInstancesServiceResponse()
    {
    }

    public List<TaskInstanceSaveInfo> getTaskInstanceSaveInfoList()
    {
        return _taskInstanceSaveInfoList;
    }
}
