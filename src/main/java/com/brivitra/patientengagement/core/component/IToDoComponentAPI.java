package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for accessing the API of the ToDo component.
 */
public interface IToDoComponentAPI extends IComponentAPI {

    /**
     * Checks whether the PatientContext has access to the ToDo component.
     * @param patientContext The PatientContext to check
     * @return the access result for the ToDo component
     */
    ComponentAccessResult hasAccessForToDo(@Nullable PatientContext patientContext);

    /**
     * Returns an instance of a ToDoFragment for the given PatientContext
     * @param patientContext The PatientContext to use to create the ToDoFragment
     * @param isEmbedded true if the ToDoFragment will be used inline with another view. Pass false if the ToDoFragment
     *                   will be used in a container taking up the full view space.
     */
    Fragment getToDoFragment(PatientContext patientContext, boolean isEmbedded);

    /**
     * Updates the status of a To Do task
     * @param patientContext The PatientContext of the task
     * @param context The Context to use in this method
     * @param rowInstanceId The InstanceId associated with the To Do task
     * @param taskText The text of the To Do task
     * @param newStatusId The new status of the task
     * @param oldStatusId The old status of the task
     */
    void updateTaskStatus(PatientContext patientContext, Context context, String rowInstanceId, String taskText,
                          int newStatusId, int oldStatusId);
}
