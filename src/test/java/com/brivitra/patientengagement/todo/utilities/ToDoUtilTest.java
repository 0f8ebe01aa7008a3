/*
 * Checks the To Do date helpers and reminder-group helpers directly, with no screen or server
 * involved. Every expected date is built by the at helper as a local time on a day offset from
 * today in the system zone, so the assertions hold in any zone on any day. Reminder groups are
 * parsed from small JSON texts with the shared Gson instance.
 */
package com.brivitra.patientengagement.todo.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * The date rules of To Do: which day a time falls on (past, today, tomorrow), the relative words,
 * the server's date texts, and a reminder group's time moving a task's due time.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoUtilTest
{
    /**
     * The Robolectric application supplies the resources for the localized relative words and
     * group names.
     */
    private final Context _context = RuntimeEnvironment.getApplication();

    @Test
    public void dayBoundariesFollowLocalMidnight()
    {
        assertTrue(DateUtil.isDateInPast(at(-1, 23, 59)));
        assertFalse(DateUtil.isDateInPast(at(0, 0, 0)));
        // A null date is reported as not in the past rather than raising an error.
        assertFalse(DateUtil.isDateInPast(null));

        // One millisecond before tomorrow's midnight is the latest instant still counted as today.
        Date lastMillisecondToday = new Date(at(1, 0, 0).getTime() - 1);
        assertTrue(DateUtil.isDateBeforeTomorrow(lastMillisecondToday));
        assertFalse(DateUtil.isDateBeforeTomorrow(at(1, 0, 0)));
        assertTrue(DateUtil.isToday(lastMillisecondToday));
        assertFalse(DateUtil.isToday(at(1, 0, 0)));
        assertTrue(DateUtil.isTomorrow(at(1, 0, 0)));
        assertFalse(DateUtil.isTomorrow(at(2, 0, 0)));
        assertTrue(DateUtil.isDateYesterday(at(-1, 12, 0)));
        assertTrue(DateUtil.isSameDay(at(0, 0, 0), lastMillisecondToday));
        assertFalse(DateUtil.isSameDay(null, lastMillisecondToday));
        assertEquals(at(0, 0, 0), DateUtil.getBeginningOfDay(at(0, 17, 30)));
    }

    @Test
    public void relativeWordsCoverYesterdayToTomorrow()
    {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        assertEquals("yesterday", DateUtil.getRelativeDate(_context, at(-1, 0, 0), zone));
        assertEquals("today", DateUtil.getRelativeDate(_context, at(0, 23, 59), zone));
        assertEquals("tomorrow", DateUtil.getRelativeDate(_context, at(1, 8, 0), zone));
        assertNull(DateUtil.getRelativeDate(_context, at(2, 0, 0), zone));
        // Two days away in either direction has no relative word, so null is returned; a null
        // context also gives null.
        assertNull(DateUtil.getRelativeDate(_context, at(-2, 23, 59), zone));
        assertNull(DateUtil.getRelativeDate(null, at(0, 8, 0), zone));
        assertEquals("tomorrow", DateUtil.dateToString(_context, at(1, 8, 0), DateUtil.DateFormatType.RELATIVE));
    }

    @Test
    public void serverTextsParseOrGiveNull()
    {
        // Server date-times carry no zone and are read in the device's zone, so 09:30 means local
        // 9:30 today.
        assertEquals(at(0, 9, 30), DateUtil.stringToDate(LocalDate.now() + "T09:30:00"));
        assertEquals(at(0, 0, 0), DateUtil.stringToDate(LocalDate.now().toString(), DateUtil.DateFormatType.SERVER_DATE));
        assertNull(DateUtil.stringToDate("next Tuesday"));
        assertNull(DateUtil.stringToDate(" "));
        // A date-only text does not fit the LONG format, so parsing gives null.
        assertNull(DateUtil.stringToDate("2024-03-05", DateUtil.DateFormatType.LONG));
        assertEquals(LocalDate.now() + "T09:30:00", DateUtil.dateToString(_context, at(0, 9, 30), DateUtil.DateFormatType.SERVER));
    }

    @Test
    public void aReminderGroupsTimeMovesTheDueTimeWithinItsDay()
    {
        Date due = at(0, 22, 0);
        NotificationGroup morning = group("{\"Number\":1,\"Title\":\"Morning\",\"DefaultTime\":27000}");
        // 27000 seconds after midnight is 7:30 (27000 / 3600 = 7 with 1800 left, and 1800 / 60 =
        // 30). That time replaces 22:00 on the due day while the date is kept.
        assertEquals(at(0, 7, 30), ToDoUtil.getTimeFromNotificationTime(due, morning));
        // The patient's own time wins over the default.
        NotificationGroup early = group("{\"Number\":1,\"Title\":\"Morning\",\"DefaultTime\":27000,\"PersonalizedTime\":21600}");
        assertEquals(at(0, 6, 0), ToDoUtil.getTimeFromNotificationTime(due, early));
        // No group, group 0 or a group without times leave the due time as it is.
        assertEquals(due, ToDoUtil.getTimeFromNotificationTime(due, null));
        assertEquals(due, ToDoUtil.getTimeFromNotificationTime(due, group("{\"Number\":0,\"DefaultTime\":27000}")));
        assertEquals(due, ToDoUtil.getTimeFromNotificationTime(due, group("{\"Number\":4}")));
        // A null due time gives null even with a valid group.
        assertNull(ToDoUtil.getTimeFromNotificationTime(null, morning));

        // Group times are seconds after midnight; a picked time is kept the same way.
        early.setPersonalizedTime(new Date(((25 * 3600) + 15 * 60) * 1000L));
        // 25:15 is 90900 seconds, yet 4500000 ms (4500 s, 1:15) comes back. This is 90900 less a
        // whole day of 86400, so the stored time wraps into one day.
        assertEquals(4500000L, early.getPersonalizedTime().getTime());
        StringBuilder time = new StringBuilder();
        // The builder is filled in place, and 27000 seconds formats as 07:30 with the flag set.
        ToDoUtil.getTimeStrings(morning.getDefaultTime(), time, true);
        assertEquals("07:30", time.toString());
    }

    @Test
    public void groupNamesAreLocalizedWithTheServersTitleAsFallback()
    {
        // Group 1 gets its localized name even though the server title differs; an unknown number
        // falls back to the title; a null group gives an empty string.
        assertEquals("Morning", ToDoUtil.getDisplayNameForGroup(group("{\"Number\":1,\"Title\":\"AM meds\"}"), _context));
        assertEquals("Before lunch", ToDoUtil.getDisplayNameForGroup(group("{\"Number\":42,\"Title\":\"Before lunch\"}"), _context));
        assertEquals("", ToDoUtil.getDisplayNameForGroup(null, _context));
    }

    private static NotificationGroup group(String json)
    {
        return GsonUtil.getGson().fromJson(json, NotificationGroup.class);
    }

    /** A local time on a day relative to today. */
    private static Date at(int day, int hour, int minute)
    {
        // Day offsets are added on LocalDate, so they follow calendar days before the zone is
        // applied.
        LocalDateTime time = LocalDate.now().plusDays(day).atTime(hour, minute);
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
