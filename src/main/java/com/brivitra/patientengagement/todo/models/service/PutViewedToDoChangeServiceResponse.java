package com.brivitra.patientengagement.todo.models.service;

import com.google.gson.annotations.SerializedName;

/**
 * Response of the putviewedtodochange call: whether the server saved the change.
 */
public class PutViewedToDoChangeServiceResponse
{
    @SerializedName("Success")
    private boolean _success;

    public PutViewedToDoChangeServiceResponse()
    {
    }

    public boolean isSuccess()
    {
        return _success;
    }
}
