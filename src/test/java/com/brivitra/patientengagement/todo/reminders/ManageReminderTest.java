/*
 * Drives the reminder settings and reminder schedule screens through the host driver, checking
 * both what the screen shows and what the driver's server recorded. Each test gets a fresh driver
 * that logs in as alice and opens Manage reminders from To Do's Options menu. The driver is
 * stopped afterwards. The settings and group helpers read patient P1's to-do record straight from
 * the server's JSON state, so they always reflect the app's last save.
 */
package com.brivitra.patientengagement.todo.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Job 7 of To Do: the reminder settings (on or off, when due or once a day at a time) and the
 * reminder schedule (a time for each group of tasks), loaded and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageReminderTest
{
    /**
     * Rebuilt in setUp for every test and stopped in tearDown, so no screen or server state
     * carries over between tests.
     */
    private HostDriver _driver;

    @Before
    public void setUp() throws Exception
    {
        _driver = HostDriver.start();
        openToDo("alice").menu("Options").tap("Manage reminders");
    }

    @After
    public void tearDown()
    {
        _driver.stop();
    }

    @Test
    public void settingsLoadAndSave()
    {
        assertEquals("Reminders", _driver.activity().getTitle().toString());
        assertTrue(_driver.texts().contains("When my tasks are due"));
        // The time row is absent until the once-a-day choice is made, which is why "Once a day" is
        // tapped before "Remind me at".
        assertFalse(_driver.texts().contains("Remind me at"));

        _driver.tap("Once a day");
        assertTrue(settings().get("UseDailyDigest").getAsBoolean());
        _driver.tap("Remind me at").time(7, 45).tap("OK");
        assertTrue(_driver.texts().contains("7:45 AM"));
        // The server keeps the time as seconds after midnight UTC.
        Calendar picked = Calendar.getInstance();
        picked.set(Calendar.HOUR_OF_DAY, 7);
        picked.set(Calendar.MINUTE, 45);
        // The picked local 7:45 is moved into UTC, and only its hour and minute are used, so the
        // expected value depends on the device's zone. In UTC+2 it becomes 5:45, which is 5*3600 +
        // 45*60 = 20700.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(picked.getTime());
        assertEquals(String.valueOf(utc.get(Calendar.HOUR_OF_DAY) * 3600 + utc.get(Calendar.MINUTE) * 60), settings().get("DailyDigestTimeUTC").getAsString());

        // Turning reminders off hides the daily options entirely. The reopen below can only show
        // the off message if the server kept ReceiveTaskReminders false.
        _driver.tap("Send me reminders");
        assertFalse(settings().get("ReceiveTaskReminders").getAsBoolean());
        assertFalse(_driver.texts().contains("Once a day"));

        // Opened again, the screen shows what the server kept.
        _driver.back().menu("Options").tap("Manage reminders");
        assertFalse(_driver.texts().contains("Once a day"));
        assertTrue(_driver.texts().contains("You will not get reminders about your tasks."));
    }

    @Test
    public void scheduleTimesAreKept()
    {
        _driver.tap("Manage my schedule");
        assertEquals("Reminder Schedule", _driver.activity().getTitle().toString());
        String texts = _driver.texts();
        assertTrue(texts.contains("Morning"));
        assertTrue(texts.contains("8:00 AM"));
        assertTrue(texts.contains("Bedtime"));

        _driver.tap("8:00 AM").time(6, 30).tap("OK");
        assertTrue(_driver.texts().contains("6:30 AM"));
        // Unlike the daily digest time, the group's personalized time is kept as plain seconds
        // after midnight with no zone shift: 6*3600 + 30*60 = 23400.
        assertEquals(6 * 3600 + 30 * 60, group(1).get("PersonalizedTime").getAsInt());

        // Closing the reminders reloads the list, and the schedule opens with the kept time.
        _driver.back().back();
        // Two list loads: one when To Do first opened and one when the reminder screens closed.
        assertEquals(2, _driver.server.requests.stream().filter(r -> r.endsWith("/gettodos")).count());
        _driver.menu("Options").tap("Manage reminders").tap("Manage my schedule");
        assertTrue(_driver.texts().contains("6:30 AM"));
        assertFalse(_driver.texts().contains("8:00 AM"));
    }

    private JsonObject settings()
    {
        // Returns the live server object, so each call sees the latest saved settings.
        return _driver.server.state.getAsJsonObject("todo").getAsJsonObject("P1").getAsJsonObject("settings");
    }

    private JsonObject group(int number)
    {
        for (com.google.gson.JsonElement group : _driver.server.state.getAsJsonObject("todo").getAsJsonObject("P1").getAsJsonArray("groups"))
        {
            // Matches on the group's Number field and fails the test with that number when no
            // group has it.
            if (group.getAsJsonObject().get("Number").getAsInt() == number)
            {
                return group.getAsJsonObject();
            }
        }
        throw new AssertionError(number);
    }

    /** Logs in and opens To Do. */
    private HostDriver openToDo(String user)
    {
        return _driver.login(user, user + "-pw1").tap("To Do");
    }
}
