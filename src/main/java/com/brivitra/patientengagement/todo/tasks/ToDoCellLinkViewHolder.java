/*
 * Binds a link row in the to-do list that leads to the future or overdue tasks, showing an
 * upper-cased title and an icon. Both are tinted with the bold colour for the current time of day.
 * The overdue and future counts are given once at construction. They decide whether the row is
 * shown and fill the overdue title. A tap on the row passes the holder's adapter position to the
 * cell listener.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ToDoTasks;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

/**
 * A ViewHolder for timeline cell items
 */
public class ToDoCellLinkViewHolder extends ToDoBaseCellViewHolder<ToDoCellLinkItem> implements View.OnClickListener{


    private TextView _title;
    private ImageView _imageView;
    private ToDoCellViewHolder.IToDoCellListener _listener;
    /**
     * Fixed when the holder is built, so new counts need a new holder rather than another
     * setupViewForDisplay call.
     */
    private int _futureCount;
    private int _overdueCount;
    private View _rootView;

    /**
     * Create a new ViewHolder for the provided view.
     *
     * @param itemView The view that will display the event.
     */
    ToDoCellLinkViewHolder(View itemView, ToDoCellViewHolder.IToDoCellListener listener, int overdueCount, int futureCount) {
        super(itemView);
        _listener = listener;
        _futureCount = futureCount;
        _overdueCount = overdueCount;
        _rootView = itemView;
        _rootView.setOnClickListener(this);

        _title = (TextView) itemView.findViewById(R.id.linkTitle);
        _imageView = (ImageView) itemView.findViewById(R.id.linkImage);
    }

    @Override
    public void setupViewForDisplay(ToDoCellLinkItem cellLinkItem, ToDoTasks toDoTasks) {
        // && binds tighter than ||, so the row is hidden when the future link has no future tasks
        // or the overdue link has no overdue tasks; returning early skips the title and icon work.
        if(cellLinkItem.getType() == ToDoCellLinkItem.LinkType.TODAY_TO_FUTURE && _futureCount == 0
            || cellLinkItem.getType() == ToDoCellLinkItem.LinkType.TODAY_TO_OVERDUE && _overdueCount == 0){
            _rootView.setVisibility(View.GONE);
            return;
        }
        _rootView.setVisibility(View.VISIBLE);
        // Any other link type keeps this empty title and null drawable, which hides the icon
        // below.
        String title = "";
        Drawable drawable = null;
        switch (cellLinkItem.getType()){
            case TODAY_TO_FUTURE:
                title = itemView.getContext().getString(R.string.wp_todo_future_task_list_link).toUpperCase();
                drawable = itemView.getContext().getDrawable(R.drawable.future_task_icon);
                break;
            case TODAY_TO_OVERDUE:
                if(_overdueCount == 0){
                    title = itemView.getContext().getString(R.string.wp_todo_overdue_task_list_link).toUpperCase(ToDoUtil.LocaleUtil.getLocale());
                } else {
                    title = itemView.getContext().getString(R.string.wp_todo_overdue_task_list_link_with_actionable_tasks, Integer.toString(_overdueCount)).toUpperCase(ToDoUtil.LocaleUtil.getLocale());
                }
                drawable = itemView.getContext().getDrawable(R.drawable.overdue_task_icon);
                break;
        }
        _title.setText(title);
        // The title and the icon share the bold colour for the current time of day.
        _title.setTextColor(ToDoThemeUtil.getBoldColor(ToDoThemeUtil.getTimeOfDay()));

        if(drawable != null) {
            _imageView.setVisibility(View.VISIBLE);
            UiUtil.colorifyDrawable(drawable, ToDoThemeUtil.getBoldColor(ToDoThemeUtil.getTimeOfDay()));
            _imageView.setImageDrawable(drawable);
        } else {
            _imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int position = super.getAdapterPosition();
        // NO_POSITION means the holder is not bound to an adapter item, for example during
        // removal, so the click is ignored instead of reporting -1.
        if(position == RecyclerView.NO_POSITION){
            return;
        }
        _listener.cellRowClicked(position);
    }
}
