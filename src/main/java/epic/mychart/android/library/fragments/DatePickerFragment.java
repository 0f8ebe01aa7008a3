package epic.mychart.android.library.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;

/**
 * DialogFragment for selecting a date. The host activity must implement {@link IDatePickerListener}.
 */
public class DatePickerFragment extends DialogFragment implements DialogInterface.OnClickListener
{
    private static final String STATE_YEAR = "epic.mychart.android.library.fragments.DatePickerFragment#year";
    private static final String STATE_MONTH = "epic.mychart.android.library.fragments.DatePickerFragment#month";
    private static final String STATE_DAY = "epic.mychart.android.library.fragments.DatePickerFragment#day";

    /**
     * onDatePicked gets -1, -1, -1 when the dialog's cancel button is pressed. onDateDismissed is called once the
     * dialog has gone away.
     */
    public interface IDatePickerListener
    {
        /**
         * @param fragment The calling fragment.
         * @param year The year picked, or -1.
         * @param month The month picked, zero-based as in Calendar, or -1.
         * @param day The day of the month picked, or -1.
         */
        boolean onDatePicked(DatePickerFragment fragment, int year, int month, int day);

        void onDateDismissed();
    }

    private IDatePickerListener _listener;
    private DatePicker _datePicker;

    /**
     * @param year The year to start at; negative for today.
     * @param month The month to start at, zero-based; negative for today.
     * @param day The day of the month to start at; negative for today.
     */
    public static DatePickerFragment getInstance(int year, int month, int day)
    {
        if (year < 0 || month < 0 || day < 0)
        {
            Calendar today = Calendar.getInstance(LocaleUtil.getFormatterLocale());
            year = today.get(Calendar.YEAR);
            month = today.get(Calendar.MONTH);
            day = today.get(Calendar.DAY_OF_MONTH);
        }
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt(STATE_YEAR, year);
        args.putInt(STATE_MONTH, month);
        args.putInt(STATE_DAY, day);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            _listener = (IDatePickerListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " does not implement epic.mychart.android.library.fragments.DatePickerFragment.IDatePickerListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = savedInstanceState != null && savedInstanceState.containsKey(STATE_YEAR) ? savedInstanceState : getArguments();
        Calendar today = Calendar.getInstance(LocaleUtil.getFormatterLocale());
        int year = args != null ? args.getInt(STATE_YEAR, today.get(Calendar.YEAR)) : today.get(Calendar.YEAR);
        int month = args != null ? args.getInt(STATE_MONTH, today.get(Calendar.MONTH)) : today.get(Calendar.MONTH);
        int day = args != null ? args.getInt(STATE_DAY, today.get(Calendar.DAY_OF_MONTH)) : today.get(Calendar.DAY_OF_MONTH);

        _datePicker = new DatePicker(getActivity());
        _datePicker.init(year, month, day, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(_datePicker);
        builder.setPositiveButton(R.string.wp_generic_done, this);
        builder.setNegativeButton(R.string.wp_generic_cancel, this);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (_datePicker != null)
        {
            _datePicker.clearFocus();
            outState.putInt(STATE_YEAR, _datePicker.getYear());
            outState.putInt(STATE_MONTH, _datePicker.getMonth());
            outState.putInt(STATE_DAY, _datePicker.getDayOfMonth());
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (_listener == null)
        {
            return;
        }
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                _datePicker.clearFocus();
                _listener.onDatePicked(this, _datePicker.getYear(), _datePicker.getMonth(), _datePicker.getDayOfMonth());
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                _listener.onDatePicked(this, -1, -1, -1);
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (getActivity() != null && getActivity().isChangingConfigurations())
        {
            return;
        }
        // Reported once; the listener is dropped afterwards.
        if (_listener != null)
        {
            _listener.onDateDismissed();
            _listener = null;
        }
    }
}
