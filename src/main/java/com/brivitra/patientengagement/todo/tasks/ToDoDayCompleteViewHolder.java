package com.brivitra.patientengagement.todo.tasks;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ToDoTasks;
import com.brivitra.patientengagement.todo.shared.ArcProgress;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;

/**
 * ViewHolder that manages displaying the ToDo-Day Complete card
 */

public class ToDoDayCompleteViewHolder extends ToDoBaseCellViewHolder<ToDoDayCompletedDataItem> {
    private LinearLayout _thumbContainer;
    private ImageView _thumbsUp;
    private TextView _header;
    private TextView _details;
    private TextView _empty;
    private LinearLayout _progressContainer;
    private ArcProgress _progressArc;


    /**
     * Finds the views of the card and themes the progress views for the current time of day
     */
    public ToDoDayCompleteViewHolder(View iv) {
        super(iv);
        _thumbContainer = (LinearLayout) itemView.findViewById(R.id.thumbContainer);
        _header = (TextView) itemView.findViewById(R.id.wp_header_text);
        _details = (TextView) itemView.findViewById(R.id.wp_details_text);
        _empty = (TextView) itemView.findViewById(R.id.wp_no_tasks_text);

        _thumbsUp = (ImageView) itemView.findViewById(R.id.wp_thumbs_up);
        _progressContainer = (LinearLayout) itemView.findViewById(R.id.progressContainer);
        TextView progressTitle = (TextView) itemView.findViewById(R.id.progressTitle);
        // These colours use the time of day when the holder is created and are not reapplied on
        // rebind. Only the header, details, empty text and thumb are re-themed in
        // setupViewForDisplay.
        progressTitle.setTextColor(ToDoThemeUtil.getBoldColor(ToDoThemeUtil.getTimeOfDay()));
        _progressArc = (ArcProgress) itemView.findViewById(R.id.progressArc);
        _progressArc.setTextColor(ToDoThemeUtil.getBoldColor(ToDoThemeUtil.getTimeOfDay()));
        _progressArc.setFinishedStrokeColor(ToDoThemeUtil.getBoldColor(ToDoThemeUtil.getTimeOfDay()));
        _progressArc.setUnfinishedStrokeColor(ToDoThemeUtil.getSoftColor(ToDoThemeUtil.getTimeOfDay()));
        _progressArc.setBottomText(iv.getContext().getString(R.string.wp_todo_complete));
    }

    @Override
    public void setupViewForDisplay(ToDoDayCompletedDataItem data, ToDoTasks dataList) {
        int totalToday = data.getTotalTasksToday();
        int completed = data.getFinishedTasksCount();
        int skipped = data.getSkippedTasksCount();

        // A total of zero or less counts as no tasks today.
        if(totalToday > 0) {
            _empty.setVisibility(View.GONE);
            // Skipped tasks only change which message appears. The thumb shows whenever the
            // finished count equals today's total.
            if(completed == totalToday) {
                // If all of today's items are finished,
                // we will just show the thumbs up
                // alternatively the user could have skipped either 1 or more tasks
                // so we remove the progress and the cards are replaced with messages
                _progressContainer.setVisibility(View.GONE);
                // Holders are recycled, so each branch sets visibility explicitly instead of
                // relying on an earlier bind.
                _thumbContainer.setVisibility(View.VISIBLE);
                _thumbsUp.setVisibility(View.VISIBLE);
                _header.setVisibility(View.VISIBLE);
                _details.setVisibility(View.VISIBLE);
                if(skipped == 0) {
                    _header.setText(R.string.wp_todo_nice_work);
                    _details.setText(R.string.wp_todo_tasks_completed);
                } else {
                    _header.setText(R.string.wp_todo_thanks);
                    _details.setText(R.string.wp_todo_no_more_tasks);
                }
            } else {
                // There are items to still be completed here, so we show the
                // % of completion
                _progressContainer.setVisibility(View.VISIBLE);
                // The value truncates rather than rounds. For example, 2 of 3 done gives 66.67,
                // stored as 66.0. The accessibility text uses the same whole number.
                float progress = (int) (((float)completed/totalToday)*100);
                _progressArc.setProgress(progress);
                _thumbContainer.setVisibility(View.GONE);
                String msgPercentage = itemView.getContext().getString(R.string.wp_todo_progressArc_accessibilityText, String.valueOf((int)progress));
                _progressArc.setContentDescription(msgPercentage);
            }
        } else {
            // There are no tasks for today, we will show some text
            // and we won't show the progress bars
            _progressContainer.setVisibility(View.GONE);
            _thumbContainer.setVisibility(View.GONE);
            _empty.setVisibility(View.VISIBLE);
            _empty.setText(R.string.wp_todo_no_tasks_today);
        }

        // theming the view
        _header.setTextColor(ToDoThemeUtil.getBoldColor(ToDoThemeUtil.getTimeOfDay()));
        _details.setTextColor(ToDoThemeUtil.getBoldColor(ToDoThemeUtil.getTimeOfDay()));
        _empty.setTextColor(ToDoThemeUtil.getBoldColor(ToDoThemeUtil.getTimeOfDay()));
        UiUtil.colorifyDrawable(_thumbsUp.getDrawable(), ToDoThemeUtil.getBoldColor(ToDoThemeUtil.getTimeOfDay()));
    }
}
