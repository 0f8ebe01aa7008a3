package com.brivitra.patientengagement.todo.tasks;

import com.brivitra.patientengagement.todo.models.ITaskItem;
import com.brivitra.patientengagement.todo.models.ToDoTasks;

import java.util.Date;

public class ToDoListFooterCell extends ToDoTasks.ToDoTaskItem implements ITaskItem {

    private Date _date;
    private String _text;

    private ToDoListFooterCell(Date date, String text) {
        _date = date;
        _text = text;
    }

    @Override
    public Date getDate() {
        return _date;
    }

    public static ToDoListFooterCell getInstance(Date date, String text) {
        return new ToDoListFooterCell(date, text);
    }

    public String getFooterCellText() {
        return _text;
    }

    @Override
    public ITaskItem getData() {
        return this;
    }

    @Override
    public int getWeight() {
        // Integer.MAX_VALUE, so no other item's int weight can be larger than the footer's.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isSameTaskItem(ITaskItem iTaskItem) {
        // Returns false for every argument, even this same instance, so no item is ever treated as
        // a duplicate of the footer.
        return false;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public boolean isSkipped() {
        return false;
    }

    @Override
    public boolean isAlwaysVisible() {
        return true;
    }

    @Override
    public boolean isOverdue() {
        return false;
    }

    @Override
    public boolean isFuture() {
        return false;
    }
}
