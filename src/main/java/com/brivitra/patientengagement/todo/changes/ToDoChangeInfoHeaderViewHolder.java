package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.todo.R;

/**
 * The information row at the top of the changes list. The bound element is its text.
 */
public class ToDoChangeInfoHeaderViewHolder extends ToDoChangeViewHolder<String> {

    private TextView _infoText;

    public ToDoChangeInfoHeaderViewHolder(View toDoChangesInfoHeaderView) {
        super(toDoChangesInfoHeaderView);
        _infoText = (TextView) toDoChangesInfoHeaderView.findViewById(R.id.wp_header_text);
    }

    @Override
    public void bindView(String infoText) {
        _infoText.setText(infoText);
    }
}
