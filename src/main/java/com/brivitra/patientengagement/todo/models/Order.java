package com.brivitra.patientengagement.todo.models;

/**
 * An upcoming order in the To Do list.
 */
public class Order implements ITaskItem {

    public Order() {
    }

    /**
     * Orders carry no identifier, so only the same object is the same item.
     */
    @Override
    public boolean isSameTaskItem(ITaskItem taskItem) {
        return taskItem == this;
    }
}
