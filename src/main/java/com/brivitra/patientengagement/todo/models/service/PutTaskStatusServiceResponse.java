package com.brivitra.patientengagement.todo.models.service;

import com.google.gson.annotations.SerializedName;

/**
 * Response of the puttaskstatus call: whether the server saved the change.
 */
public class PutTaskStatusServiceResponse
{
    @SerializedName("Success")
    private boolean _success;

    public PutTaskStatusServiceResponse()
    {
    }

    public boolean isSuccess()
    {
        return _success;
    }
}
