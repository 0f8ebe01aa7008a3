package epic.mychart.android.library.utilities;

import android.content.Context;

import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A library utility class for formatting, parsing and comparing dates.
 * <p>
 * The formats shared with the To Do component (display types, the server formats "yyyy-MM-dd'T'HH:mm:ss",
 * "yyyy-MM-dd", "HH:mm:ss" and ISO 8601 with an offset, the relative words and the day boundaries)
 * are kept in {@link ToDoUtil.DateUtil}; this class hands those on and adds the library's own rules.
 */
public final class DateUtil {

    /**
     * Marks a null Date when a Date is stored as a long (see {@link #dateToLong(Date)}).
     */
    private static final long NULL_DATE = -1L;

    /**
     * An ISO 8601 time followed by its offset ("Z", "+hh:mm", "+hhmm" or "+hh"); group 1 is the offset.
     */
    private static final Pattern ISO_8601_OFFSET = Pattern.compile(".*T[0-9:.,]+(Z|[+-]\\d{2}(:?\\d{2})?)$");

    private DateUtil() {
    }

    /**
     * How a date is written or read. SERVER, SERVER_DATE, SERVER_TIME and ISO_8601 are the server's
     * formats and the only ones {@link #stringToDate(String, DateFormatType)} reads.
     */
    public enum DateFormatType {
        DATE,
        TIME,
        DATETIME,
        RELATIVE,
        FULL,
        FULL_WITHOUT_TIME_OR_YEAR,
        FULL_DATE_AND_TIME,
        SERVER,
        SERVER_DATE,
        SERVER_TIME,
        ISO_8601,
        LONG,
        MEDIUM,
        MEDIUM_WITHOUT_YEAR,
        LONG_WITHOUT_YEAR,
        MONTH_YEAR,
        DAY_IN_WEEK_AND_MONTH,
        DAY_WITH_RELATIVE_DATE
    }

    //region Formatting

    /**
     * Formats the date with a SimpleDateFormat pattern in the app's locale, e.g. "d" or "E".
     */
    public static String dateToString(Date date, String pattern) {
        return ToDoUtil.DateUtil.dateToString(date, pattern);
    }

    /**
     * Formats the date as a MEDIUM date.
     */
    public static String dateToString(Context context, Date date) {
        return dateToString(context, date, DateFormatType.MEDIUM);
    }

    /**
     * Formats the date in the device's time zone.
     */
    public static String dateToString(Context context, Date date, DateFormatType type) {
        return dateToString(context, date, type, null);
    }

    /**
     * Formats the date in the given way.
     *
     * @param context  Used for the relative words and the 24-hour setting; may be null, which turns
     *                 relative types into plain dates.
     * @param date     The date; null gives "".
     * @param type     How to write the date.
     * @param timeZone The zone the date is shown in; null means the device's zone.
     * @return The formatted date.
     */
    public static String dateToString(Context context, Date date, DateFormatType type, TimeZone timeZone) {
        if (date == null) {
            return "";
        }
        switch (type) {
            case FULL_WITHOUT_TIME_OR_YEAR:
                // e.g. "Monday, March 3"
                return formatWithSkeleton(date, "EEEEMMMMd", timeZone);
            case FULL_DATE_AND_TIME:
                // The full date followed by the time, e.g. "Monday, March 3, 2025 10:00 AM"
                return dateToString(context, date, DateFormatType.FULL, timeZone) + " "
                        + dateToString(context, date, DateFormatType.TIME, timeZone);
            default:
                return ToDoUtil.DateUtil.dateToString(context, date, toToDoType(type), timeZone);
        }
    }

    /**
     * Writes "today", "tomorrow" or "yesterday" when the date falls on one of those days in the
     * given zone, and the date in the given type otherwise.
     */
    public static String relativeDateToString(Context context, Date date, DateFormatType type, TimeZone timeZone) {
        if (date == null) {
            return "";
        }
        String relativeDate = ToDoUtil.DateUtil.getRelativeDate(context, date, timeZone != null ? timeZone : TimeZone.getDefault());
        if (!StringUtil.isNullOrEmpty(relativeDate)) {
            return relativeDate;
        }
        return dateToString(context, date, type, timeZone);
    }

    /**
     * Writes the relative day ("Today", "Tomorrow", "Yesterday") or else the full date with its day
     * of the week, starting with a capital letter.
     */
    public static String dayOfWeekRelativeOrFullToString(Context context, Date date, TimeZone timeZone) {
        return StringUtil.trimAndCapitalize(relativeDateToString(context, date, DateFormatType.FULL, timeZone));
    }

    /**
     * @return the abbreviated month name, e.g. "Mar".
     */
    public static String monthInYearMediumToString(Date date, TimeZone timeZone) {
        return formatWithPattern(date, "LLL", timeZone);
    }

    /**
     * @return the full month name, e.g. "March".
     */
    public static String monthInYearFullToString(Date date, TimeZone timeZone) {
        return formatWithPattern(date, "LLLL", timeZone);
    }

    /**
     * @return the day of the month, e.g. "3".
     */
    public static String dayInMonthToString(Date date, TimeZone timeZone) {
        return formatWithPattern(date, "d", timeZone);
    }

    /**
     * @return the four-digit year, e.g. "2025".
     */
    public static String fullYearToString(Date date, TimeZone timeZone) {
        return formatWithPattern(date, "yyyy", timeZone);
    }

    private static String formatWithSkeleton(Date date, String skeleton, TimeZone timeZone) {
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(LocaleUtil.getFormatterLocale(), skeleton);
        return formatWithPattern(date, pattern, timeZone);
    }

    private static String formatWithPattern(Date date, String pattern, TimeZone timeZone) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, LocaleUtil.getFormatterLocale());
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format.format(date);
    }

    private static ToDoUtil.DateUtil.DateFormatType toToDoType(DateFormatType type) {
        // The shared types carry the same names in both enums.
        return ToDoUtil.DateUtil.DateFormatType.valueOf(type.name());
    }
    //endregion

    //region Parsing

    /**
     * Reads a date in the server's date and time format ("yyyy-MM-dd'T'HH:mm:ss").
     */
    public static Date stringToDate(String dateString) {
        return stringToDate(dateString, DateFormatType.SERVER);
    }

    /**
     * Reads a date written in one of the server's formats (SERVER, SERVER_DATE, SERVER_TIME or
     * ISO_8601). Other types, blank text and text in another format give null.
     */
    public static Date stringToDate(String dateString, DateFormatType format) {
        switch (format) {
            case ISO_8601:
                if (dateString != null) {
                    // Offsets are read in the "+hhmm" form, which every runtime's "Z" pattern
                    // letter accepts: "Z" and "-05:00" become "+0000" and "-0500".
                    dateString = dateString.trim().replaceAll("Z$", "+0000").replaceAll("([+-]\\d{2}):(\\d{2})$", "$1$2");
                }
                return ToDoUtil.DateUtil.stringToDate(dateString, ToDoUtil.DateUtil.DateFormatType.ISO_8601);
            case SERVER:
            case SERVER_DATE:
            case SERVER_TIME:
                return ToDoUtil.DateUtil.stringToDate(dateString, toToDoType(format));
            default:
                return null;
        }
    }

    /**
     * Reads the offset at the end of an ISO 8601 date and time, e.g. "-05:00" gives the zone
     * GMT-05:00 and "Z" gives GMT.
     *
     * @return the zone, or null when the text has no offset.
     */
    public static TimeZone parseTimeZoneFromIso8601String(String dateString) {
        if (StringUtil.isNullOrEmpty(dateString)) {
            return null;
        }
        Matcher matcher = ISO_8601_OFFSET.matcher(dateString.trim());
        if (!matcher.matches()) {
            return null;
        }
        String offset = matcher.group(1);
        if ("Z".equals(offset)) {
            return TimeZone.getTimeZone("GMT");
        }
        String digits = offset.substring(1).replace(":", "");
        String hours = digits.substring(0, 2);
        String minutes = digits.length() >= 4 ? digits.substring(2, 4) : "00";
        return TimeZone.getTimeZone("GMT" + offset.charAt(0) + hours + ":" + minutes);
    }
    //endregion

    //region Conversions

    /**
     * @return the date's milliseconds, or -1 for null (read back by {@link #longToDate(long)}).
     */
    public static long dateToLong(Date date) {
        return date != null ? date.getTime() : NULL_DATE;
    }

    /**
     * @return the date for the milliseconds written by {@link #dateToLong(Date)}; -1 gives null.
     */
    public static Date longToDate(long millis) {
        return millis != NULL_DATE ? new Date(millis) : null;
    }

    /**
     * Drops the time of day: returns midnight at the start of the date's day in the given zone
     * (null means the device's zone).
     */
    public static long dateTimeToDateMillis(Date date, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
        calendar.setTime(date);
        ToDoUtil.DateUtil.stripTimeFromCalendar(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * Builds a number that sorts and compares dates by day: 2025, month 2, day 3 gives 20250203.
     * The month is taken as given (Calendar months are 0-based).
     */
    public static int getYyyyMmDd(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }

    /**
     * Builds a number that compares dates to the minute: {@link #getYyyyMmDd(int, int, int)}
     * followed by hhmm, e.g. 202502031430.
     */
    public static long getYyyyMmDdHhMm(int year, int month, int day, int hour, int minute) {
        return (long) getYyyyMmDd(year, month, day) * 10000L + hour * 100 + minute;
    }
    //endregion

    //region Day boundaries and spans

    public static Date getBeginningOfDay(Date date) {
        return ToDoUtil.DateUtil.getBeginningOfDay(date);
    }

    public static Date getEndOfDay(Date date) {
        return ToDoUtil.DateUtil.getEndOfDay(date);
    }

    /**
     * @return the date and time one week before now.
     */
    public static Date getDateOneWeekAgo() {
        return getDateBeforeNow(Calendar.WEEK_OF_YEAR);
    }

    /**
     * @return the date and time one month before now.
     */
    public static Date getDateOneMonthAgo() {
        return getDateBeforeNow(Calendar.MONTH);
    }

    /**
     * @return the date and time one year before now.
     */
    public static Date getDateOneYearAgo() {
        return getDateBeforeNow(Calendar.YEAR);
    }

    private static Date getDateBeforeNow(int calendarField) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(calendarField, -1);
        return calendar.getTime();
    }

    /**
     * Counts the calendar days from the start date's day to the end date's day, both included, so
     * two dates on the same day give 1. Stops counting at max; an end before the start gives 0.
     */
    public static int daysInRange(Date start, Date end, int max) {
        Calendar day = Calendar.getInstance();
        day.setTime(start);
        ToDoUtil.DateUtil.stripTimeFromCalendar(day);
        Calendar lastDay = Calendar.getInstance();
        lastDay.setTime(end);
        ToDoUtil.DateUtil.stripTimeFromCalendar(lastDay);

        int days = 0;
        while (days < max && !day.after(lastDay)) {
            days++;
            day.add(Calendar.DATE, 1);
        }
        return days;
    }
    //endregion

    //region Comparisons

    /**
     * @return true if the date falls on today in the device's zone; false for null.
     */
    public static boolean isToday(Date date) {
        return isToday(date, null);
    }

    /**
     * @return true if the date falls on today in the given zone (null means the device's zone);
     * false for null.
     */
    public static boolean isToday(Date date, TimeZone timeZone) {
        return date != null && ToDoUtil.DateUtil.isToday(date, timeZone);
    }

    /**
     * @return true if the date falls on tomorrow in the device's zone; false for null.
     */
    public static boolean isTomorrow(Date date) {
        return date != null && ToDoUtil.DateUtil.isTomorrow(date);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        return ToDoUtil.DateUtil.isSameDay(date1, date2);
    }

    /**
     * @return true if both dates are the same instant; false if either is null.
     */
    public static boolean isSameDateAndTime(Date date1, Date date2) {
        return date1 != null && date2 != null && date1.getTime() == date2.getTime();
    }

    /**
     * @return true if both dates fall in the same month of the same year; false if either is null.
     */
    public static boolean isSameMonth(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
    }

    /**
     * @return true if the date falls in the current year; false for null.
     */
    public static boolean isThisYear(Date date) {
        if (date == null) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        int thisYear = calendar.get(Calendar.YEAR);
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) == thisYear;
    }

    /**
     * @return true if the date falls on a Saturday or a Sunday.
     */
    public static boolean isWeekend(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    }
    //endregion
}
