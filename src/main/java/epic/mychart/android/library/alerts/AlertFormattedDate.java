package epic.mychart.android.library.alerts;

import android.content.Context;

import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Date;
import java.util.TimeZone;

/**
 * A class representing an opinion on how to display the date of an alert.
 *
 * @see AlertInfo.AlertInfoKey#DATETIME_ISO
 * @see AlertInfo.AlertInfoKey#APP_FORMATTED_DATE
 */
public class AlertFormattedDate implements IWPFormattedDate {
    private boolean _today;
    private String _formattedDate;
    private String _formattedTime;

    /**
     * Wraps a pre-formatted date string to display for an alert.
     * @param formattedDate The pre-formatted date.
     * @return The AlertFormattedDate object.
     */
    public static AlertFormattedDate fromFormattedDateString(String formattedDate) {
        // Only the date string is set. isToday() is false and getFormattedTime() is null.
        AlertFormattedDate alertFormattedDate = new AlertFormattedDate();
        alertFormattedDate._formattedDate = formattedDate;
        return alertFormattedDate;
    }

    /**
     * Returns an AlertFormattedDate instance calculated off of Dummy Alert data. Returns null if there is no date information to generate a display value.
     * @param context - Context
     * @param alert - DummyAlert object
     * @return An AlertFormattedDate instance calculated off of Dummy Alert data. Returns null if there is no date information to generate a display value.
     */
    public static AlertFormattedDate fromDummyAlert(Context context, DummyAlert alert) {
        return fromDummyAlert(context, alert, false);
    }

    /**
     * Returns an AlertFormattedDate instance calculated off of Dummy Alert data. Returns null if there is no date information to generate a display value.
     * @param context - Context
     * @param alert - DummyAlert object
     * @param shouldNotShowTime - Flag to specify whether or not to hide time from the date formatting
     * @return An AlertFormattedDate instance calculated off of Dummy Alert data. Returns null if there is no date information to generate a display value.
     */
    public static AlertFormattedDate fromDummyAlert(Context context, DummyAlert alert, boolean shouldNotShowTime) {
        // An empty info map means no date keys can be present, so no object is built.
        if (alert.getAlertInfo().isEmpty()) {
            return null;
        }
        // If Date fields are missing, return null
        if (StringUtil.isNullOrEmpty(alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.APP_FORMATTED_DATE)) &&
                StringUtil.isNullOrEmpty(alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.DATETIME_ISO))) {
            return null;
        }
        return new AlertFormattedDate(context, alert, shouldNotShowTime);
    }

    /**
     * Instances come only from the static factories.
     */
    private AlertFormattedDate() {

    }

    private AlertFormattedDate(Context context, DummyAlert alert, boolean shouldNotShowTime) {
        // A pre-formatted value takes priority over DATETIME_ISO. In that case _today stays false
        // and _formattedTime stays null.
        if(!StringUtil.isNullOrEmpty(alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.APP_FORMATTED_DATE))) {
            //If we already have the AppFormattedData then just use that value instead of trying to format it here
            _formattedDate = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.APP_FORMATTED_DATE);
        } else {
            // only calculate a formatted date if this alert represents only one item
            if (alert.getCount() == 1) {
                // Only reached when the count is exactly 1. For any other count the object is
                // still returned, but with a null date, a null time and _today false.
                String dateTimeIsoString = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.DATETIME_ISO);

                // try to parse a date with ISO 8601
                boolean containsTime = true;
                TimeZone timeZone = null;
                
                // ISO 8601 is tried first because it is the only format that yields a time zone.
                // That zone is then used for both the "today" check and the formatting, so the
                // alert's own offset wins over the device's.
                Date date = DateUtil.stringToDate(dateTimeIsoString, DateUtil.DateFormatType.ISO_8601);
                if (date != null) {
                    timeZone = DateUtil.parseTimeZoneFromIso8601String(dateTimeIsoString);
                }
                // no date found -> try to parse a date with server format
                else {
                    // containsTime is false for both fallback formats. A value that matches only
                    // SERVER_TIME still never gets the time-only layout for today.
                    containsTime = false;
                    date = DateUtil.stringToDate(dateTimeIsoString, DateUtil.DateFormatType.SERVER_DATE);
                }
                // no date found -> try to parse a time with server format
                if (date == null) {
                    date = DateUtil.stringToDate(dateTimeIsoString, DateUtil.DateFormatType.SERVER_TIME);
                }

                // Configure formats
                DateUtil.DateFormatType dateFormat = DateUtil.DateFormatType.FULL;
                // date is still null here when none of the three formats matched, and it is passed
                // on unchanged. timeZone is null on both fallback paths.
                _today = DateUtil.isToday(date, timeZone);
                // Only today's values that carry a time, with time not suppressed, show as TIME;
                // everything else, including today's date-only values, shows as FULL.
                if (_today) {
                    if (containsTime && !shouldNotShowTime) {
                        dateFormat = DateUtil.DateFormatType.TIME;
                    }
                }

                // Format date strings
                _formattedDate = DateUtil.dateToString(context, date, dateFormat, timeZone);
                // This is filled whenever a date was computed, regardless of shouldNotShowTime or
                // containsTime.
                _formattedTime = DateUtil.dateToString(context, date, DateUtil.DateFormatType.TIME, timeZone);
            }
        }
    }

    @Override
    public boolean isToday() {
        return _today;
    }

    @Override
    public String getFormattedDate() {
        return _formattedDate;
    }

    @Override
    public String getFormattedTime() { return _formattedTime; }

    @Override
    public String toString() {
        return getFormattedDate();
    }
}
