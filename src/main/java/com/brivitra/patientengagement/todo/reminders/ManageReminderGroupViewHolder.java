/*
 * Shows one reminder group in a RecyclerView row: its name, its notification time (the
 * personalized time, else the default), either a count or a list of the distinct task names in
 * that bucket, and an icon picked by group number. Tapping the description switches between count
 * and names when the bucket has tasks. Any other tap, if the patient may edit reminder settings
 * and no save is running, asks the time picker provider for a picker seeded with the current time.
 * A picked time goes to the data provider as seconds, and the time stays hidden behind a progress
 * bar until the row is bound again. setupForDisplay must run before any tap, because onClick and
 * onTimePicked read _group.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.ToDoTasks;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class ManageReminderGroupViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener,
        TimePickerFragment.ITimePickerListener {
    private final TextView _groupNameView;
    private final TextView _notificationTimeView;
    private final TextView _description;
    private NotificationGroup _group;
    private ProgressBar _loadIcon;
    private ManageReminderGroupListFragment.IDataProvider _dataProvider;
    private ManageReminderGroupListFragment.ITimePickerProvider _timePickerProvider;
    /**
     * Number of distinct task display names in the bound bucket; at zero, taps on the description
     * go down the time-picker path and the description is drawn grey.
     */
    private int _taskCount;
    private String _taskNames;
    /**
     * Reset to collapsed on every bind, so a recycled holder does not carry another group's
     * expanded state.
     */
    private boolean _isDescriptionExpanded;
    private ImageView _bucketIcon;
    private PatientContext _patientContext;

    public ManageReminderGroupViewHolder(View view,
                                         ManageReminderGroupListFragment.IDataProvider dataProvider,
                                         ManageReminderGroupListFragment.ITimePickerProvider timePickerProvider,
                                         PatientContext patientContext) {
        super(view);
        _groupNameView = (TextView) view.findViewById(R.id.wp_reminder_schedule_bucket_name);
        _notificationTimeView = (TextView) view.findViewById(R.id.wp_reminder_schedule_bucket_time);
        _description = (TextView) view.findViewById(R.id.wp_reminder_schedule_bucket_description);
        _loadIcon = (ProgressBar) view.findViewById(R.id.wp_reminder_schedule_bucket_loading_icon);
        _bucketIcon = (ImageView) view.findViewById(R.id.wp_reminder_schedule_bucket_icon);
        // The row and the description share this listener, and onClick tells them apart by view
        // id.
        view.setOnClickListener(this);
        _description.setOnClickListener(this);
        _dataProvider = dataProvider;
        _timePickerProvider = timePickerProvider;
        _taskCount = 0;
        _taskNames = "";
        _isDescriptionExpanded = false;
        _patientContext = patientContext;
    }

    public void setupForDisplay(NotificationGroup group) {
        IPETheme theme = null;
        // The theme stays null when there is no session context or organization, and the colors
        // below then fall back to black and grey.
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null) {
            theme = ContextProvider.get().getContext().getOrganization().getTheme();
        }
        _groupNameView.setText(ToDoUtil.getDisplayNameForGroup(group, getContext()));
        StringBuilder time = new StringBuilder();
        Date groupNotificationTime = getTime(group);
        if (groupNotificationTime != null) {
            // Follows the device's 12/24-hour setting, so the same time is formatted with the
            // 24-hour flag on one device and without it on another.
            if (DateFormat.is24HourFormat(getContext())) {
                ToDoUtil.getTimeStrings(getTime(group), time, true);
            } else {
                ToDoUtil.getTimeStrings(getTime(group), time, false);
            }
            _notificationTimeView.setText(time);
        } else {
            _notificationTimeView.setText("");
        }

        // The time is tinted to show it can be edited only when the patient has edit rights and a
        // theme exists.
        if (ToDoUtil.hasSecurityToEditReminderSettings(_patientContext) && (theme != null)) {
            _notificationTimeView.setTextColor(theme.getTintColor());
        } else {
            _notificationTimeView.setTextColor(getContext().getResources().getColor(R.color.wp_Black));
        }

        _group = group;
        // Names are rebuilt on every bind of this holder. Duplicate display names count once:
        // tasks "A", "A", "B" give a count of 2 and "A, B".
        if (_dataProvider != null) {
            // The bucket key is the group number as a decimal string, which is the same key
            // onTimePicked uses when saving.
            List<ToDoTasks.ToDoTaskItem> taskItemList = _dataProvider.getCurrentToDoItemsForBucket(Long.toString(_group.getNumber()));
            HashSet<String> displayNames = new HashSet<String>();
            for (ToDoTasks.ToDoTaskItem task : taskItemList) {
                displayNames.add(ToDoUtil.getTaskDisplayName(task, getContext(), _patientContext));
            }
            // With no data provider, the count and names keep whatever the previous bind left in
            // them.
            _taskCount = displayNames.size();
            _taskNames = ToDoUtil.StringUtil.combine(displayNames, ", ");
        }
        _isDescriptionExpanded = false;
        _description.setText(getDescription());
        if (_taskCount > 0 && theme != null) {
            _description.setTextColor(theme.getTintColor());
        } else {
            _description.setTextColor(getContext().getResources().getColor(R.color.wp_Grey));
        }

        // Clears the loading state that onTimePicked sets, so rebinding after a save shows the
        // time again.
        _loadIcon.setVisibility(View.INVISIBLE);
        _notificationTimeView.setVisibility(View.VISIBLE);
        setupBucketIcon();
    }

    private Context getContext() {
        return itemView.getContext();
    }

    @Override
    public void onClick(View view) {
        // A tap on the description with zero tasks falls through to the edit branch, so it opens
        // the picker just like a tap on the row.
        if (view.getId() == _description.getId() && _taskCount > 0) {
            toggleDescription();
        } else if (ToDoUtil.hasSecurityToEditReminderSettings(_patientContext)) {
            // Taps are ignored while a bucket save is in progress, so a second picker cannot be
            // opened on top of a pending save.
            if (!_dataProvider.isSavingNotificationBucket()) {
                Calendar cal = Calendar.getInstance();
                // Hours and minutes are read in GMT, so a stored time of 08:00 GMT seeds the
                // picker with 8:00 whatever the device zone; with no time at all, the current
                // instant's GMT clock is used.
                cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date groupTime = getTime(_group);
                if (groupTime != null) {
                    cal.setTime(groupTime);
                }
                int hours = cal.get(Calendar.HOUR_OF_DAY);
                int minutes = cal.get(Calendar.MINUTE);
                if (_timePickerProvider != null) {
                    _timePickerProvider.showTimePicker(hours, minutes, this);
                }
            }
        }
    }

    @Override
    public boolean onTimePicked(TimePickerFragment dialog, int hours, int minutes) {
        // Only negative values are rejected here, and false is returned for them; there is no
        // upper bound check.
        boolean allowed = hours >= 0 && minutes >= 0;
        if (allowed) {
            // For example, 7:45 gives 7*3600 + 45*60 = 25200 + 2700 = 27900 seconds.
            int timeInSeconds = hours * 3600 + minutes * 60;
            // The progress bar replaces the time until setupForDisplay runs again for this holder.
            _loadIcon.setVisibility(View.VISIBLE);
            _notificationTimeView.setVisibility(View.INVISIBLE);
            if (_dataProvider != null) {
                _dataProvider.saveNotificationBucket(Long.toString(_group.getNumber()), timeInSeconds);
            }
        }

        return allowed;
    }

    private void toggleDescription() {
        _isDescriptionExpanded = !_isDescriptionExpanded;
        _description.setText(getDescription());
        //Notify accessibility services of the changed text
        _description.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        // Reads out the new text itself: either the count phrase or the list of names.
        _description.announceForAccessibility(_description.getText());
    }

    private String getDescription() {
        String description;

        if (_isDescriptionExpanded) {
            description = _taskNames;
        } else {
            // The plural form is chosen by _taskCount, and the count is filled in as a string; for
            // example, 3 picks the plural form and fills in "3".
            description = String.format(getContext().getResources().getQuantityString(R.plurals.wp_todo_personalize_schedule_bucket_description, _taskCount), String.valueOf(_taskCount));
        }

        return description;
    }

    private Date getTime(NotificationGroup group) {
        // A personalized time overrides the default; the result is null only when both are null.
        Date notificationTime = group.getPersonalizedTime();
        if (notificationTime == null) {
            notificationTime = group.getDefaultTime();
        }

        return notificationTime;
    }

    @Override
    public void onTimeDismissed(boolean wasCancelled) {

    }

    private void setupBucketIcon() {
        // A group number that matches none of the released ids leaves the icon as the view already
        // had it.
        if (_group.getNumber() == NotificationGroup.ReleasedGroups.MORNING.getId())
            _bucketIcon.setImageResource(R.drawable.wp_icon_time_morning);
        else if (_group.getNumber() == NotificationGroup.ReleasedGroups.MIDDAY.getId())
            _bucketIcon.setImageResource(R.drawable.wp_icon_time_midday);
        else if (_group.getNumber() == NotificationGroup.ReleasedGroups.EVENING.getId())
            _bucketIcon.setImageResource(R.drawable.wp_icon_time_evening);
        else if (_group.getNumber() == NotificationGroup.ReleasedGroups.BEDTIME.getId())
            _bucketIcon.setImageResource(R.drawable.wp_icon_time_bedtime);
        else if (_group.getNumber() == NotificationGroup.ReleasedGroups.ANYTIME.getId())
            _bucketIcon.setImageResource(R.drawable.wp_icon_time_byendofday);
    }
}
