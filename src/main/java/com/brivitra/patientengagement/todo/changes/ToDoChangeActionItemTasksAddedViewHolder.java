/*
 * Sums up a list of TasksAddedChangeAction in one row. getTasks flattens the added tasks of every
 * action into a single list. Both the count in the title and the names in the details come from
 * that list, so the two agree.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TasksAddedChangeAction;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary row for all the tasks-added actions of a change: how many tasks were added, and their
 * names.
 */
public class ToDoChangeActionItemTasksAddedViewHolder extends ToDoChangeActionItemViewHolder<List<TasksAddedChangeAction>> {

    public ToDoChangeActionItemTasksAddedViewHolder(Context context) {
        super(context);
    }

    @Override
    public String getTitleText(Context context, List<TasksAddedChangeAction> actions) {
        int count = getTasks(actions).size();
        // The count is passed twice: once to choose the plural form and once as the format
        // argument. For example, 3 picks the form for 3 and fills it with 3.
        return context.getResources().getQuantityString(R.plurals.wp_todo_change_tasks_added, count, count);
    }

    /**
     * Gets the names of the tasks added, separated by commas.
     */
    @Override
    public String getDetailsText(Context context, List<TasksAddedChangeAction> actions) {
        List<String> names = new ArrayList<>();
        for (Task task : getTasks(actions)) {
            // This uses the shared getTaskName, so medication tasks show their medication name, as
            // in the single-task row.
            names.add(ToDoChangeActionItemTaskViewHolder.getTaskName(context, task));
        }
        return ToDoUtil.StringUtil.combine(names, ", ");
    }

    @Override
    public Drawable getIcon(Context context, List<TasksAddedChangeAction> actions) {
        // One general task icon is used, not the per-kind icon of the single-task row.
        return context.getDrawable(R.drawable.wp_icon_general_task);
    }

    private static List<Task> getTasks(List<TasksAddedChangeAction> actions) {
        List<Task> tasks = new ArrayList<>();
        // Actions with a null task list are skipped. Duplicates are kept, so a task listed in two
        // actions is counted and named twice.
        for (TasksAddedChangeAction action : actions) {
            if (action.getTasksAdded() != null) {
                tasks.addAll(action.getTasksAdded());
            }
        }
        return tasks;
    }
}
