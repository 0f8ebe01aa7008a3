package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.service.GetToDoChangesServiceResponse;
import com.brivitra.patientengagement.todo.tasks.ToDoListHeaderCell;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter class for ToDoChanges  recycler view
 */
public class ToDoChangesAdapter extends RecyclerView.Adapter<ToDoChangeViewHolder> {
    private PatientContext _patientContext;
    private List<Object> _data;
    private IToDoChangeClickListener _toDoChangeClickListener;

    /**
     * Enum used to describe the different types of todo change data cells
     */
    public enum ToDoChangeViewType{
        /**
         * These ints are the RecyclerView view types. UNKNOWN is 0, the same value the base
         * adapter's getItemViewType returns.
         */
        UNKNOWN(0), INFORMATION_HEADER(1), HEADER(2), TO_DO_CHANGE_ITEM(3);

        private final int value;

        ToDoChangeViewType(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Convert int value to enum.
         * @param intValue int value of the enum to convert.
         * @return enum of intValue otherwise UNKNOWN.
         */
        public static ToDoChangeViewType fromInt(int intValue) {
            // Values are distinct, so the first match is the only one. Anything unmatched falls
            // back to UNKNOWN.
            for (ToDoChangeViewType t : ToDoChangeViewType.values()) {
                if (t.getValue() == intValue) {
                    return t;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Interface listener used to notify the events from Todo view holders.
     */
    interface IToDoChangeClickListener {
        void onToDoChangeSelected(ToDoChange todo);
    }

    /**
     * Sets the listener to be notified when a todo change is selected
     * @param listener Listener to be notified
     */
    public void setToDoChangeClickListener(IToDoChangeClickListener listener){
        _toDoChangeClickListener = listener;
    }

    public ToDoChangesAdapter(Context context, PatientContext patientContext){
        _patientContext = patientContext;
        _data = new ArrayList<>();
        // Row 0 is seeded here, so the list shows the information header even before any changes
        // arrive.
        _data.add(context.getResources().getString(R.string.wp_todo_changes_header));
    }

    /**
     * Take in ToDo changes and add them to the data list to be used by the adapter to create view
     * holders and populate the recycler view.
     * @param changesServiceResponse  container class model that holds a list of ToDoChange objects.
     */
    public void setData(Context context, GetToDoChangesServiceResponse changesServiceResponse){

        // Without a context the header strings can't be resolved, so the current rows stay as they
        // are and nothing is notified.
        if (context == null) {
            return;
        }

        // Builds a new list rather than clearing the old one, and puts the information header back
        // at index 0.
        _data = new ArrayList<>();
        _data.add(context.getResources().getString(R.string.wp_todo_changes_header));

        if (changesServiceResponse != null && changesServiceResponse.getChanges() != null) {
            // A day header is added whenever an item's day differs from the previous item's, so
            // each day appears once only if the changes arrive grouped by day. Example: Mon 09:00,
            // Mon 14:00, Tue 08:00 gives [info, Mon, c1, c2, Tue, c3], which is 6 rows.
            Date currentDate = null;
            for (int i = 0; i < changesServiceResponse.getChanges().size(); i++) {

                if (currentDate == null ||
                        !ToDoUtil.DateUtil.isSameDay(currentDate, changesServiceResponse.getChanges().get(i).getChangeInstant())) {
                    // Stores the start of the day, so the header text and later same-day checks
                    // use the day rather than the change's time.
                    currentDate = ToDoUtil.DateUtil.getBeginningOfDay(changesServiceResponse.getChanges().get(i).getChangeInstant());
                    // create a day header using the current date
                    String text = ToDoListHeaderCell.getHeaderCellText(context, currentDate);
                    _data.add(text);
                }
                _data.add(changesServiceResponse.getChanges().get(i));
            }
        }

        // The whole list was replaced, so a full refresh is needed instead of per-item
        // notifications.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ToDoChangeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ToDoChangeViewHolder holder = null;
        ToDoChangeViewType vtype = ToDoChangeViewType.fromInt(viewType);
        // create view based on the view type
        switch (vtype){
            case INFORMATION_HEADER:
                View infoHeader = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.wp_todo_changes_info_header, parent,false);
                holder = new ToDoChangeInfoHeaderViewHolder(infoHeader);
                break;
            case HEADER:
                View headerv = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.wp_todo_day_header, parent,false);
                holder = new ToDoChangeHeaderViewHolder(headerv,
                        _patientContext);
                break;
            case TO_DO_CHANGE_ITEM:
                View toDoChangeItemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.wp_todo_change_item, parent, false);
                holder = new ToDoChangeItemViewHolder(toDoChangeItemView, _patientContext);
                break;

        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ToDoChangeViewHolder holder, final int position) {

        holder.bindView(_data.get(position));

        holder.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Every row gets the listener, so header rows must be filtered out here. A click
                // with no listener set does nothing.
                if (_data.get(position) instanceof ToDoChange &&
                        _toDoChangeClickListener != null) {
                    ToDoChange toDoChange = (ToDoChange) _data.get(position);

                    // update ToDo Change Viewed flag to true
                    _toDoChangeClickListener.onToDoChangeSelected(toDoChange);

                    // notify item changed
                    notifyItemChanged(position);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position){
        // Position 0 is a String too, but it must map to the information header, not a day header.
        if (position == 0){
            return ToDoChangeViewType.INFORMATION_HEADER.getValue();
        }

        // Every other String in the list is a day header built by setData.
        if (_data.get(position) instanceof String) {
            return ToDoChangeViewType.HEADER.getValue();
        } else if (_data.get(position) instanceof ToDoChange) {
            return ToDoChangeViewType.TO_DO_CHANGE_ITEM.getValue();
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        //info panel will be in row 0, so there is always at least one row.
        return _data == null ? 1 : _data.size();
    }
}
