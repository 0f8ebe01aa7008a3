package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent changes to the patient's To Do list, newest first. The public constructor gives an
 * empty response, which is what callers use when the request fails.
 */
public class GetToDoChangesServiceResponse
{
    /**
     * Starts empty, so a response without this key still gives a non-null list.
     */
    @SerializedName("Changes")
    private List<ToDoChange> _changes = new ArrayList<>();

    public GetToDoChangesServiceResponse()
    {
    }

    public List<ToDoChange> getChanges()
    {
        return _changes;
    }
}
