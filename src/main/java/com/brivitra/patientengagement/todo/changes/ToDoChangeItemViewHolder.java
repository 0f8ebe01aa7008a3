/*
 * Recycler view holder for one change in the list. bindView clears its container, then adds one
 * summary row for all tasks-added actions together and one row per message-sent action. It also
 * shows an unread marker for changes the user has not viewed. Click listeners go on the container
 * rather than on the item root.
 */
package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.MessageSentChangeAction;
import com.brivitra.patientengagement.todo.models.TasksAddedChangeAction;
import com.brivitra.patientengagement.todo.models.ToDoChange;

import java.util.List;

public class ToDoChangeItemViewHolder extends ToDoChangeViewHolder<ToDoChange> {

    private LinearLayout _container;
    private View _unreadView;
    private PatientContext _patientContext;

    public ToDoChangeItemViewHolder(View view, PatientContext patientContext) {
        super(view);
        this._container = (LinearLayout) view.findViewById(R.id.wp_todo_change_container);
        this._unreadView = view.findViewById(R.id.wp_unread_view);
        this._patientContext = patientContext;
    }

    @Override
    public void bindView(ToDoChange toDoChange) {
        // Holders are recycled, so rows from the change bound earlier must be removed first;
        // without this, rows would accumulate across binds.
        _container.removeAllViews();

        List<TasksAddedChangeAction> tasksAdded = toDoChange.getSubType(TasksAddedChangeAction.class);
        List<MessageSentChangeAction> messages = toDoChange.getSubType(MessageSentChangeAction.class);

        // All tasks-added actions collapse into a single row, while messages get one row each. For
        // example, three task actions and two messages give three rows.
        if (tasksAdded.size() > 0) {
            ToDoChangeActionItemTasksAddedViewHolder taskViewHolder = new ToDoChangeActionItemTasksAddedViewHolder(_container.getContext());
            taskViewHolder.bindView(tasksAdded);
            _container.addView(taskViewHolder.getBaseView());
        }

        for (MessageSentChangeAction messageSent : messages) {
            ToDoChangeActionItemMessageSentViewHolder messageSentViewHolder = new ToDoChangeActionItemMessageSentViewHolder(_container.getContext());
            messageSentViewHolder.bindView(messageSent);
            _container.addView(messageSentViewHolder.getBaseView());
        }

        if (_patientContext != null) {
            if (_patientContext.getOrganization() != null && _patientContext.getOrganization().getTheme() != null) {
                // The marker takes the theme tint only when the organization and theme exist;
                // otherwise its layout background stays.
                _unreadView.setBackgroundColor(_patientContext.getOrganization().getTheme().getTintColor());
            }
        }
        // INVISIBLE keeps the marker's space, so read and unread rows keep the same layout.
        _unreadView.setVisibility(toDoChange.isViewedByUser() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void setOnClickListener(final View.OnClickListener onClickListener) {
        // Only the container receives clicks, so a click outside it, such as on the unread marker,
        // does not reach the listener.
        _container.setOnClickListener(onClickListener);
    }

}
