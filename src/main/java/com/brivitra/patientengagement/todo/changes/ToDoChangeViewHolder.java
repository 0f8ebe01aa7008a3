/*
 * Base recycler view holder for the changes list, with a typed bind hook that subclasses implement
 * and a click hook that does nothing unless overridden.
 */
package com.brivitra.patientengagement.todo.changes;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ToDoChangeViewHolder<T> extends RecyclerView.ViewHolder {
    public ToDoChangeViewHolder(View toDoChangesView) {
        super(toDoChangesView);
    }

    public abstract void bindView(T element);

    public void setOnClickListener(final View.OnClickListener onClickListener) {
    }
}
