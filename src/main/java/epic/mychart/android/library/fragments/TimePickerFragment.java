/*
 * Shows a time-picker dialog and reports the chosen time to the host activity, which must
 * implement ITimePickerListener. getInstance packs the starting hour, minute, allowed range and
 * time zone into the arguments. onCreate reads them back, or reads saved state when the arguments
 * are empty. onCreateDialog builds the dialog from those fields plus the optional message, title
 * and button labels set through the setters. While the user moves the picker, onTimeChanged keeps
 * currentHour and currentMinute up to date, the buttons pass them (or -1, -1) to onTimePicked, and
 * onDismiss reports whether a time was picked.
 */
package epic.mychart.android.library.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.TimePickerDialogBuilder;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * DialogFragment for selecting a Time.
 *
 */
public class TimePickerFragment extends DialogFragment implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {

    /**
     * Bundle keys shared by the arguments written in getInstance and the state written in
     * onSaveInstanceState, so onCreate can read either source with the same keys.
     */
    private static final String STATE_DEFAULTHOUR = "epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour";
    private static final String STATE_DEFAULTMINUTE = "epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute";
    private static final String STATE_ALLOWEDTYPE = "epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType";
    private static final String STATE_MESSAGE = "epic.mychart.android.library.fragments.WPTimePickerFragment#message";
    private static final String STATE_TZ = "epic.mychart.android.library.fragments.WPTimePickerFragment#tz";
    private static final String STATE_ACCEPTBUTTON = "epic.mychart.android.library.fragments.WPTimePickerFragment#acceptButton";
    private static final String STATE_REJECTBUTTON = "epic.mychart.android.library.fragments.WPTimePickerFragment#rejectButton";
    private static final String STATE_TITLE = "epic.mychart.android.library.fragments.WPTimePickerFragment#title";

    /**
     * A value stating what times are allowed in this picker.  By default is All.
     */
    public enum AllowedTimeType
    {
        /**
         * All times.
         */
        All,
        /**
         * Only times before the current time (per the time zone).
         */
        Past,
        /**
         * Only times after the current time (per the time zone).
         */
        Future
    }

    // Have we selected a time, or dismissed it?
    private boolean _didPickTime;
    // Set while the framework tears down the view, so that its dismiss is not reported.
    private boolean _viewDestroyed;

    private int defaultHour;
    private int defaultMinute;
    /**
     * Track the picker's shown value: onCreateDialog resets them to the defaults and onTimeChanged
     * updates them, so the positive button reports the latest shown time.
     */
    private int currentHour = -1;
    private int currentMinute = -1;

    /**
     * The zone used to work out the current time, both for missing defaults and for the Past and
     * Future limits.
     */
    private TimeZone tz;
    private AllowedTimeType allowedType;
    private CharSequence message;
    private CharSequence title;
    private CharSequence acceptButton;
    private CharSequence rejectButton;

    /**
     * onTimePicked gets -1 for both hour and minute when the negative button is pressed.
     * onTimeDismissed gets whether the positive button was pressed before the dialog closed.
     */
    public interface ITimePickerListener {
        void onTimeDismissed(boolean didPickTime);
        boolean onTimePicked(TimePickerFragment fragment, int hour, int minute);
    }
    private ITimePickerListener listener;

    /**
     * A negative hour or minute means the current time: each negative part is filled from the
     * clock in the zone, so with -1 and 30 at 14:05 the stored defaults are 14 and 30. A null zone
     * falls back to the device default. allowedType must not be null, since its name is stored.
     * Message, title and button labels are not stored here; they come from the setters.
     */
    public static TimePickerFragment getInstance(int hour, int minute, AllowedTimeType allowedType, TimeZone initialTz) {
        TimePickerFragment fragment = new TimePickerFragment();

        // Supply parameters as an argument.
        Bundle args = new Bundle();
        if (initialTz == null)
        {
            initialTz = TimeZone.getDefault();
        }
        args.putString(STATE_TZ, initialTz.getID());
        if (hour < 0 || minute < 0) {
            Calendar tempCal = Calendar.getInstance(initialTz, LocaleUtil.getFormatterLocale());
            if (hour < 0)
                hour = tempCal.get(Calendar.HOUR_OF_DAY);

            if (minute < 0)
                minute = tempCal.get(Calendar.MINUTE);
        }
        args.putInt(STATE_DEFAULTHOUR, hour);
        args.putInt(STATE_DEFAULTMINUTE, minute);
        args.putString(STATE_ALLOWEDTYPE, allowedType.name());
        fragment.setArguments(args);

        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Pull in the defaults from the arguments, or else from the saved instance state, if they're there.
        Bundle args = getArguments();
        // The arguments win whenever they hold anything, and only the saved-state branch restores
        // message, title and button labels. When both sources are missing, the defaults are the
        // current time in the device zone with no range limit.
        if (args != null && args.size() > 0)
        {
            defaultHour = args.getInt(STATE_DEFAULTHOUR);
            defaultMinute = args.getInt(STATE_DEFAULTMINUTE);
            tz = TimeZone.getTimeZone(args.getString(STATE_TZ));
            allowedType = AllowedTimeType.valueOf(args.getString(STATE_ALLOWEDTYPE));
        }
        else if (savedInstanceState != null)
        {
            defaultHour = savedInstanceState.getInt(STATE_DEFAULTHOUR);
            defaultMinute = savedInstanceState.getInt(STATE_DEFAULTMINUTE);
            allowedType = AllowedTimeType.valueOf(savedInstanceState.getString(STATE_ALLOWEDTYPE));
            tz = TimeZone.getTimeZone(savedInstanceState.getString(STATE_TZ));
            message = savedInstanceState.getCharSequence(STATE_MESSAGE);
            title = savedInstanceState.getCharSequence(STATE_TITLE);
            acceptButton = savedInstanceState.getCharSequence(STATE_ACCEPTBUTTON);
            rejectButton = savedInstanceState.getCharSequence(STATE_REJECTBUTTON);
        }
        else
        {
            tz = TimeZone.getDefault();
            Calendar tempCal = Calendar.getInstance(tz, LocaleUtil.getFormatterLocale());
            defaultHour = tempCal.get(Calendar.HOUR_OF_DAY);
            defaultMinute = tempCal.get(Calendar.MINUTE);
            allowedType = AllowedTimeType.All;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves every field that the saved-state branch of onCreate reads, so a recreated fragment
        // with empty arguments gets back its defaults, zone, range and texts. The saved hour and
        // minute are the defaults, not the value the user had moved to.
        outState.putInt(STATE_DEFAULTHOUR, defaultHour);
        outState.putInt(STATE_DEFAULTMINUTE, defaultMinute);
        outState.putString(STATE_TZ, tz.getID());
        outState.putCharSequence(STATE_MESSAGE, message);
        outState.putString(STATE_ALLOWEDTYPE, allowedType.name());
        outState.putCharSequence(STATE_TITLE, title);
        outState.putCharSequence(STATE_REJECTBUTTON, rejectButton);
        outState.putCharSequence(STATE_ACCEPTBUTTON, acceptButton);
    }

    /**
     * The message to display above the time picker.
     *
     * @param msg
     */
    public void setMessage(CharSequence msg)
    {
        message = msg;
    }

    public void setAcceptButton(CharSequence btnText)
    {
        acceptButton = btnText;
    }

    public void setRejectButton(CharSequence btnText)
    {
        rejectButton = btnText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Reset here so that the dismiss of this new dialog is reported again after an earlier
        // view was torn down.
        _viewDestroyed = false;
        TimePickerDialogBuilder builder = new TimePickerDialogBuilder(getActivity());
        builder.setInit(defaultHour, defaultMinute);
        // Because these start from the defaults, pressing the positive button without touching the
        // picker returns the initial time.
        currentHour = defaultHour;
        currentMinute = defaultMinute;
        if (!StringUtil.isNullOrEmpty(message))
        {
            builder.setMessage(message);
        }

        CharSequence accept = acceptButton;
        CharSequence reject = rejectButton;
        // Null or empty labels fall back to the string resources for done and leave-unspecified.
        if (StringUtil.isNullOrEmpty(accept))
        {
            accept = getString(R.string.wp_generic_done);
        }

        if (StringUtil.isNullOrEmpty(reject))
        {
            reject = getString(R.string.wp_datetimepicker_buttonLeaveUnspecified);
        }

        builder.setNegativeButton(reject, this);
        builder.setPositiveButton(accept, this);

        if (!StringUtil.isNullOrEmpty(title))
        {
            builder.setTitle(title);
        }

        // The fragment itself is the dismiss listener, the time-change listener and the click
        // listener for both buttons, so every event goes through the methods below.
        builder.setOnDismissListener(this);
        builder.setOnTimeChangedListener(this);
        // The limit is read from the clock once, when the dialog is built. With Past at 09:40,
        // 09:40 becomes the maximum; with Future, it becomes the minimum; All sets neither.
        Calendar tempCal = Calendar.getInstance(tz, LocaleUtil.getFormatterLocale());
        switch(allowedType)
        {
            case Past:
                builder.setMax(tempCal.get(Calendar.HOUR_OF_DAY), tempCal.get(Calendar.MINUTE));
                break;
            case Future:
                builder.setMin(tempCal.get(Calendar.HOUR_OF_DAY), tempCal.get(Calendar.MINUTE));
                break;
            default:
                break;
        }
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        // Casting on attach makes a host that lacks ITimePickerListener fail at once with a
        // ClassCastException naming the activity, rather than later at the first callback.
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            listener = (ITimePickerListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " does not implement epic.mychart.android.library.fragments.WPTimePickerFragment.WPTimePickerListener");
        }
    }

    /**
     * Sets a title on the dialog
     * @param titleToDisplay
     */
    public void setTitle(CharSequence titleToDisplay)
    {
        title = titleToDisplay;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        currentHour = hourOfDay;
        currentMinute = minute;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Set before the callback so that the dismiss which follows reports that a time
                // was picked.
                _didPickTime = true;
                listener.onTimePicked(this, currentHour, currentMinute);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Reports -1 for both values and leaves _didPickTime false.
                listener.onTimePicked(this, -1, -1);
                break;
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports at most once per attach, because the listener is dropped afterwards, and stays
        // silent for dismisses caused by the view being destroyed.
        if (listener != null && !_viewDestroyed) {
            listener.onTimeDismissed(_didPickTime);
            listener = null;
        }
    }

    @Override
    public void onDestroyView()
    {
        // Set before super, whose teardown dismisses the dialog, so that onDismiss sees the flag.
        // Clearing the arguments makes a later onCreate find them empty and take the saved-state
        // branch, which also restores the message, title and labels.
        _viewDestroyed = true;
        super.onDestroyView();
        Bundle args = getArguments();
        if (args != null)
        {
            args.clear();
        }
    }
}
