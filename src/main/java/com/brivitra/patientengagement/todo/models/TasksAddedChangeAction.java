package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO that represents tasks added to the patient's To Do list.
 */
public class TasksAddedChangeAction extends ToDoChangeAction implements Parcelable {

    private List<Task> _tasksAdded;

    public TasksAddedChangeAction(ChangeActionType type, List<Task> tasksAdded) {
        super(type);
        _tasksAdded = tasksAdded;
    }

    /**
     * Reads in the same order writeToParcel writes: the action type as an int, then the tasks.
     */
    public TasksAddedChangeAction(Parcel src) {
        _changeActionType = ChangeActionType.fromInt(src.readInt());
        _tasksAdded = new ArrayList<>();
        src.readTypedList(_tasksAdded, Task.CREATOR);
    }

    public static final Creator<TasksAddedChangeAction> CREATOR = new Creator<TasksAddedChangeAction>() {
        @Override
        public TasksAddedChangeAction createFromParcel(Parcel src) {
            return new TasksAddedChangeAction(src);
        }

        @Override
        public TasksAddedChangeAction[] newArray(int size) {
            return new TasksAddedChangeAction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_changeActionType.getValue());
        dest.writeTypedList(_tasksAdded);
    }

    /**
     * Gets the tasks added, or null if the change listed none.
     */
    public List<Task> getTasksAdded() {
        return _tasksAdded;
    }
}
