package com.brivitra.patientengagement.todo.tasks;

import com.brivitra.patientengagement.todo.models.ITaskItem;

/**
 * The "day complete" card of today's list, with the progress of today's tasks.
 */
public class ToDoDayCompletedDataItem implements ITaskItem {

    private final int _totalTasksToday;
    private final int _finishedTasksCount;
    private final int _skippedTasksCount;

    /**
     * Creates an empty card. A list holds at most one card, so this is also the key used to look
     * the card up.
     */
    public ToDoDayCompletedDataItem() {
        this(0, 0, 0);
    }

    /**
     * @param totalTasksToday    the number of tasks due today
     * @param finishedTasksCount how many of them are done or skipped
     * @param skippedTasksCount  how many of them are skipped
     */
    public ToDoDayCompletedDataItem(int totalTasksToday, int finishedTasksCount, int skippedTasksCount) {
        _totalTasksToday = totalTasksToday;
        _finishedTasksCount = finishedTasksCount;
        _skippedTasksCount = skippedTasksCount;
    }

    public int getTotalTasksToday() {
        return _totalTasksToday;
    }

    /**
     * Gets the number of today's tasks that are finished, skipped ones included.
     */
    public int getFinishedTasksCount() {
        return _finishedTasksCount;
    }

    public int getSkippedTasksCount() {
        return _skippedTasksCount;
    }

    /**
     * Any card is the same item, whatever its counts.
     */
    @Override
    public boolean isSameTaskItem(ITaskItem taskItem) {
        return taskItem instanceof ToDoDayCompletedDataItem;
    }
}
