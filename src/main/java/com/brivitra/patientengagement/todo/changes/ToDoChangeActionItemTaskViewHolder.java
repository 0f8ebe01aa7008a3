package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInfo;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

/**
 * Row for one task added by a change: its name, how often it is due, and the icon of its kind.
 */
public class ToDoChangeActionItemTaskViewHolder extends ToDoChangeActionItemViewHolder<Task> {

    public ToDoChangeActionItemTaskViewHolder(Context context) {
        super(context);
    }

    @Override
    public String getTitleText(Context context, Task task) {
        return getTaskName(context, task);
    }

    /**
     * Medication tasks are named after their medication, other tasks by their title.
     */
    static String getTaskName(Context context, Task task) {
        TaskInfo taskInfo = task.getTaskInfo();
        if (taskInfo.getDocTypeEnum() == Task.TaskDocType.MAR && taskInfo.getMed() != null) {
            return ToDoUtil.MedicationDisplayManager.getDisplayName(taskInfo.getMed(), context, null);
        }
        return task.getTitle();
    }

    @Override
    public String getDetailsText(Context context, Task task) {
        return task.getTaskInfo().getFrequencyDescription();
    }

    @Override
    public Drawable getIcon(Context context, Task task) {
        return context.getDrawable(TaskInstance.getWatermarkImage(task.getDocTypeEnum()));
    }
}
