package com.brivitra.patientengagement.todo.models;

/**
 * Any item that can be displayed in a To Do list.
 */
public interface ITaskItem {

    /**
     * Get whether the given item stands for the same To Do item as this one, for example the same
     * task instance after it was parcelled or reloaded.
     *
     * @param taskItem the item to compare with, may be null
     * @return true if both represent the same item, false otherwise
     */
    boolean isSameTaskItem(ITaskItem taskItem);
}
