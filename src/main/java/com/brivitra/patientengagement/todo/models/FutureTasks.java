package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import com.brivitra.patientengagement.todo.R;

/**
 * Placeholder row standing for the future items that are not shown yet. Tapping it shows them
 * (see {@link ToDoTasks#expandFuturePlaceHolderEntry(FutureTasks)}).
 */
public class FutureTasks implements ITaskItem {

    private final int _hiddenItemCount;

    public FutureTasks(int hiddenItemCount) {
        _hiddenItemCount = hiddenItemCount;
    }

    /**
     * Gets the text of the placeholder row, e.g. "Show 4 more upcoming tasks".
     */
    public String getLabelText(Context context) {
        return context.getResources().getQuantityString(R.plurals.wp_todo_future_tasks_more, _hiddenItemCount, _hiddenItemCount);
    }

    /**
     * A list holds at most one placeholder, so any placeholder is the same item.
     */
    @Override
    public boolean isSameTaskItem(ITaskItem taskItem) {
        return taskItem instanceof FutureTasks;
    }
}
