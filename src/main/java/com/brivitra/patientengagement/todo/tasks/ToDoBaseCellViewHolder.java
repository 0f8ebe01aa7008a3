package com.brivitra.patientengagement.todo.tasks;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivitra.patientengagement.todo.models.ToDoTasks;

/**
 * A ViewHolder for timeline cell items
 */
public abstract class ToDoBaseCellViewHolder<T> extends RecyclerView.ViewHolder
{

    /**
     * Create a new ViewHolder for the provided view.
     *
     * @param itemView The view that will display the event.
     */
    public ToDoBaseCellViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void setupViewForDisplay(T object, ToDoTasks toDoTasks);
}
