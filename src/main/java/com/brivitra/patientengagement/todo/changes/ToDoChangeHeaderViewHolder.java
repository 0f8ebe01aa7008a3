/*
 * Recycler view holder for a section header row. It finds the text view once and, on bind, sets
 * the header string. When the patient context carries a theme, it also colors the text with the
 * secondary header color.
 */
package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;

public class ToDoChangeHeaderViewHolder extends ToDoChangeViewHolder<String> {

    private TextView _header;
    private PatientContext _patientContext;

    public ToDoChangeHeaderViewHolder(View toDoChangesHeaderView, PatientContext patientContext) {
        super(toDoChangesHeaderView);
        _patientContext = patientContext;
        _header = (TextView) toDoChangesHeaderView.findViewById(R.id.wp_header_text);
    }

    @Override
    public void bindView(String header) {
        _header.setText(header);
        // Without a complete organization and theme chain, the text color is not touched and the
        // layout color stays.
        if (_patientContext != null && _patientContext.getOrganization() != null &&
                _patientContext.getOrganization().getTheme() != null) {
            _header.setTextColor(_patientContext.getOrganization().getTheme().getSecondaryHeaderTextColor());
        }
    }

}
