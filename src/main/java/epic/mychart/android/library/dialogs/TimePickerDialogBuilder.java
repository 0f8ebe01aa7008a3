package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * Builds a dialog holding a {@link TimePicker}, with an optional title, message and buttons as on any
 * {@link AlertDialog.Builder}. The picker can be given a starting time and a lowest and highest time of day; a time
 * picked outside those is moved back to the nearest one.
 */
public class TimePickerDialogBuilder extends AlertDialog.Builder
{
    private final TimePicker _timePicker;
    private TimePicker.OnTimeChangedListener _onTimeChangedListener;

    /**
     * Lowest and highest allowed time of day, in minutes after midnight; -1 when not set.
     */
    private int _minMinutes = -1;
    private int _maxMinutes = -1;

    public TimePickerDialogBuilder(Context context)
    {
        super(context);
        _timePicker = new TimePicker(getContext());
        _timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        _timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
            {
                int minutes = hourOfDay * 60 + minute;
                if (_minMinutes >= 0 && minutes < _minMinutes)
                {
                    // Setting the picker calls back here with the allowed time, which is then passed on.
                    setPickerTime(_minMinutes / 60, _minMinutes % 60);
                    return;
                }
                if (_maxMinutes >= 0 && minutes > _maxMinutes)
                {
                    setPickerTime(_maxMinutes / 60, _maxMinutes % 60);
                    return;
                }
                if (_onTimeChangedListener != null)
                {
                    _onTimeChangedListener.onTimeChanged(view, hourOfDay, minute);
                }
            }
        });
        setView(_timePicker);
    }

    /**
     * Sets the time the picker starts at.
     * @param hourOfDay The hour, 0 to 23.
     * @param minute The minute, 0 to 59.
     */
    public TimePickerDialogBuilder setInit(int hourOfDay, int minute)
    {
        setPickerTime(hourOfDay, minute);
        return this;
    }

    /**
     * Sets the lowest time of day that can be picked.
     */
    public TimePickerDialogBuilder setMin(int hourOfDay, int minute)
    {
        _minMinutes = hourOfDay * 60 + minute;
        return this;
    }

    /**
     * Sets the highest time of day that can be picked.
     */
    public TimePickerDialogBuilder setMax(int hourOfDay, int minute)
    {
        _maxMinutes = hourOfDay * 60 + minute;
        return this;
    }

    /**
     * Sets the listener told of each (allowed) time the picker moves to.
     */
    public TimePickerDialogBuilder setOnTimeChangedListener(TimePicker.OnTimeChangedListener listener)
    {
        _onTimeChangedListener = listener;
        return this;
    }

    private void setPickerTime(int hourOfDay, int minute)
    {
        _timePicker.setCurrentHour(hourOfDay);
        _timePicker.setCurrentMinute(minute);
    }
}
