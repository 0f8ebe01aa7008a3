package com.brivitra.patientengagement.todo.tasks;

import android.content.Intent;

import com.brivitra.patientengagement.todo.models.ToDoShared;

/**
 * A To Do screen that hosts other To Do screens and is told when one of them closes.
 */
public interface IToDoHost {

    /**
     * Called when a hosted screen closes.
     *
     * @param hostType   the kind of screen that closed
     * @param resultType whether the screen changed anything (OK) or not (CANCEL)
     * @param intent     the data returned by the screen, may be null
     */
    void onResult(ToDoShared.ToDoHostType hostType, ToDoShared.ToDoHostResultType resultType, Intent intent);
}
