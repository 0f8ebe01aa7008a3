/*
 * Shows a time-picker dialog and reports the chosen hour and minute to an ITimePickerListener.
 * getInstance stores the start time, time zone and allowed range in the arguments. onCreate reads
 * them from the arguments, or from saved state once onDestroyView has cleared the arguments, or
 * else from the current clock. onCreateDialog seeds the tracked time, and onTimeChanged keeps it
 * current until a button press reports it. The listener is not saved with the state, so after
 * recreation it stays null until setListener is called again.
 */
package com.brivitra.patientengagement.todo.shared;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import epic.mychart.android.library.dialogs.TimePickerDialogBuilder;

import java.util.Calendar;
import java.util.TimeZone;

public class TimePickerFragment extends DialogFragment implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {

    /**
     * Bundle keys shared by the arguments and the saved state; message, title and button keys are
     * only ever written to saved state.
     */
    private static final String STATE_DEFAULTHOUR =
            "epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour";
    private static final String STATE_DEFAULTMINUTE =
            "epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute";
    private static final String STATE_TZ =
            "epic.mychart.android.library.fragments.WPTimePickerFragment#tz";
    private static final String STATE_MESSAGE =
            "epic.mychart.android.library.fragments.WPTimePickerFragment#message";
    private static final String STATE_ALLOWEDTYPE =
            "epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType";
    private static final String STATE_TITLE =
            "epic.mychart.android.library.fragments.WPTimePickerFragment#title";
    private static final String STATE_REJECTBUTTON =
            "epic.mychart.android.library.fragments.WPTimePickerFragment#rejectButton";
    private static final String STATE_ACCEPTBUTTON =
            "epic.mychart.android.library.fragments.WPTimePickerFragment#acceptButton";

    private int defaultHour;
    private int defaultMinute;
    /**
     * Stays -1 until onCreateDialog seeds it from the default time.
     */
    private int currentHour = -1;
    private int currentMinute = -1;
    private TimeZone tz;
    private CharSequence message;
    private ITimePickerListener listener;
    private AllowedTimeType allowedType;
    private CharSequence title;
    /**
     * Set only by the positive button and passed to onTimeDismissed, so a dismiss without
     * accepting reports false.
     */
    private boolean _didPickTime;
    private CharSequence rejectButton;
    private CharSequence acceptButton;

    /**
     * A negative hour or minute means "use the current time in tz" for that field only; e.g.
     * getInstance(-1, 30, FUTURE, null) at 14:05 in the default zone stores 14 and 30. allowedType
     * must be non-null because its name() is stored, and only the zone's ID is kept.
     */
    public static TimePickerFragment getInstance(int defaultHour, int defaultMinute,
                                                 AllowedTimeType allowedType, TimeZone tz) {
        TimePickerFragment f = new TimePickerFragment();

        Bundle args = new Bundle();
        tz = tz != null ? tz : TimeZone.getDefault();
        args.putString(STATE_TZ, tz.getID());

        // The Calendar is only built when at least one field needs filling from the clock.
        if (defaultHour < 0 || defaultMinute < 0) {
            Calendar cal = Calendar.getInstance(tz, ToDoUtil.LocaleUtil.getLocale());
            defaultHour = defaultHour < 0 ? cal.get(Calendar.HOUR_OF_DAY) : defaultHour;
            defaultMinute = defaultMinute < 0 ? cal.get(Calendar.MINUTE) : defaultMinute;
        }

        args.putInt(STATE_DEFAULTHOUR, defaultHour);
        args.putInt(STATE_DEFAULTMINUTE, defaultMinute);
        args.putString(STATE_ALLOWEDTYPE, allowedType.name());

        f.setArguments(args);
        return f;
    }

    public void setListener(ITimePickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Empty arguments mean either a fresh fragment built without getInstance, or a recreated
        // one whose arguments were cleared in onDestroyView; saved state tells the two apart.
        if (args == null || args.size() <= 0) {
            if (savedInstanceState != null) {
                defaultHour = savedInstanceState.getInt(STATE_DEFAULTHOUR);
                defaultMinute = savedInstanceState.getInt(STATE_DEFAULTMINUTE);
                allowedType = AllowedTimeType.valueOf(savedInstanceState.getString(STATE_ALLOWEDTYPE));
                tz = TimeZone.getTimeZone(savedInstanceState.getString(STATE_TZ));
                message = savedInstanceState.getCharSequence(STATE_MESSAGE);
                title = savedInstanceState.getCharSequence(STATE_TITLE);
                acceptButton = savedInstanceState.getCharSequence(STATE_ACCEPTBUTTON);
                rejectButton = savedInstanceState.getCharSequence(STATE_REJECTBUTTON);
            } else {
                // No arguments and no saved state: start at the current time in the default zone,
                // with no range limit.
                tz = TimeZone.getDefault();
                Calendar cal = Calendar.getInstance(tz, ToDoUtil.LocaleUtil.getLocale());
                defaultHour = cal.get(Calendar.HOUR_OF_DAY);
                defaultMinute = cal.get(Calendar.MINUTE);
                allowedType = AllowedTimeType.All;
            }
        } else {
            defaultHour = args.getInt(STATE_DEFAULTHOUR);
            defaultMinute = args.getInt(STATE_DEFAULTMINUTE);
            tz = TimeZone.getTimeZone(args.getString(STATE_TZ));
            allowedType = AllowedTimeType.valueOf(args.getString(STATE_ALLOWEDTYPE));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the arguments makes a later onCreate take the saved-state branch, so values set
        // after creation (message, title, button texts) come back from onSaveInstanceState rather
        // than being lost.
        Bundle args = this.getArguments();
        if (args != null) {
            args.clear();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // tz and allowedType are dereferenced here, so this relies on onCreate having set them.
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_DEFAULTHOUR, this.defaultHour);
        outState.putInt(STATE_DEFAULTMINUTE, this.defaultMinute);
        outState.putString(STATE_TZ, tz.getID());
        outState.putCharSequence(STATE_MESSAGE, message);
        outState.putString(STATE_ALLOWEDTYPE, allowedType.name());
        outState.putCharSequence(STATE_TITLE, title);
        outState.putCharSequence(STATE_REJECTBUTTON, rejectButton);
        outState.putCharSequence(STATE_ACCEPTBUTTON, acceptButton);
    }

    /**
     * This setter and the other text setters only take effect if called before onCreateDialog
     * builds the dialog.
     */
    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setAcceptButton(CharSequence acceptButton) {
        this.acceptButton = acceptButton;
    }

    public void setRejectButton(CharSequence rejectButton) {
        this.rejectButton = rejectButton;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimePickerDialogBuilder builder = new TimePickerDialogBuilder(this.getActivity());
        builder.setInit(defaultHour, defaultMinute);
        // Seeding the tracked time means accepting without touching the picker reports the default
        // time rather than -1.
        currentHour = defaultHour;
        currentMinute = defaultMinute;
        if (!StringUtils.isNullOrWhiteSpace(message)) {
            builder.setMessage(message);
        }

        CharSequence theAcceptBtnText = acceptButton;
        CharSequence theRejectBtnText = rejectButton;

        // A null or whitespace-only text falls back to the string resources for the accept and
        // cancel buttons.
        if (StringUtils.isNullOrWhiteSpace(theAcceptBtnText)) {
            theAcceptBtnText = getString(R.string.wp_todo_task_done);
        }

        if (StringUtils.isNullOrWhiteSpace(theRejectBtnText)) {
            theRejectBtnText = getString(R.string.wp_todo_personalize_timepicker_cancel);
        }

        builder.setNegativeButton(theRejectBtnText, this);
        builder.setPositiveButton(theAcceptBtnText, this);

        if (!StringUtils.isNullOrWhiteSpace(title)) {
            builder.setTitle(title);
        }
        builder.setOnDismissListener(this);
        builder.setOnTimeChangedListener(this);

        // "Now" in the stored zone bounds the picker: PAST caps it at now and FUTURE starts it at
        // now; e.g. at 09:40, FUTURE sets a minimum of 9:40.
        Calendar cal = Calendar.getInstance(this.tz, ToDoUtil.LocaleUtil.getLocale());
        switch (allowedType) {
            case PAST:
                builder.setMax(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                break;
            case FUTURE:
                builder.setMin(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                break;
            case All:
            default:
                break;
        }
        return builder.create();

    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        currentHour = hourOfDay;
        currentMinute = minute;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel reports -1, -1 as the "no time" signal; accept reports the tracked time and
        // records that a time was picked. Other button codes are ignored, as is the listener's
        // boolean result.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                listener.onTimePicked(this, -1, -1);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                _didPickTime = true;
                listener.onTimePicked(this, currentHour, currentMinute);
                break;
        }
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is dropped after one report, so a repeated dismiss does not call
        // onTimeDismissed twice.
        if (listener != null) {
            listener.onTimeDismissed(_didPickTime);
            listener = null;
        }
    }

    public interface ITimePickerListener {
        /**
         * used when a time is picked
         *
         * @param fragment the calling fragment
         * @param hour     the hour of the time picked, negative number if operation was cancelled
         * @param minute   the minute of the time picked, negative number if operation was cancelled
         */
        boolean onTimePicked(TimePickerFragment fragment, int hour, int minute);

        /**
         * Called once when the dialog closes, with true only if the accept button was pressed
         * first.
         */
        void onTimeDismissed(boolean didPickTime);
    }

    /**
     * Limits which times the picker offers relative to the current time in the fragment's zone.
     */
    public enum AllowedTimeType {
        All,
        PAST,
        FUTURE
    }
}
