/*
 * Exercises the To Do timeline end to end. Each test starts a fresh host driver, logs in as alice
 * or bob and opens To Do, then acts on the screen. It checks both the visible text and the driver
 * server's JSON state. The helpers walk the server state from a patient's record to a task by
 * TaskID, then to the instance dated a given number of days from today. This lets a test name one
 * occurrence as patient, task id and day offset. Counting entries in the server's request log
 * shows how many loads, saves and view logs the app made.
 */
package com.brivitra.patientengagement.todo.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.LocalDate;
import java.util.Collections;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.todo.WPAPIToDo;
import epic.mychart.android.library.components.ComponentActivity;

/**
 * Jobs 1 to 4 and 8 of To Do: today's timeline, marking tasks done, skipped and undone, the
 * overdue and upcoming lists, the medication cabinet, and the refresh on a push message.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoTimelineTest
{
    private HostDriver _driver;

    @Before
    public void setUp() throws Exception
    {
        _driver = HostDriver.start();
    }

    @After
    public void tearDown()
    {
        _driver.stop();
    }

    @Test
    public void todaysTimelineFromTheSpringboard()
    {
        // The same call gives NOT_AUTHENTICATED before login and ACCESS_ALLOWED after it, with
        // nothing else changed in between.
        assertEquals(WPAccessResult.NOT_AUTHENTICATED, WPAPIToDo.accessResultForToDo());
        _driver.login("alice", "alice-pw1");
        assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPIToDo.accessResultForToDo());
        Intent intent = WPAPIToDo.makeToDoIntent(_driver.activity());
        assertEquals(ComponentActivity.class.getName(), intent.getComponent().getClassName());

        _driver.tap("To Do");
        assertTrue(_driver.activity() instanceof ComponentActivity);
        String texts = _driver.texts();
        for (String shown : new String[]{"Office Visit", "Flu shot", "Medications", "Walk for 20 minutes", "Read about heart health",
                "Weekly check-in", "Log your blood pressure", "1 OVERDUE TASKS", "SEE UPCOMING TASKS"})
        {
            // Each expected text is checked on its own, and the failure message carries the whole
            // screen text so a missing entry can be seen in context.
            assertTrue(shown + "\n" + texts, texts.contains(shown));
        }
        // Today's list leads with the overdue link, then the reminder, then the tasks by time. The visit,
        // dated on its clinic's day, comes before the reminder (and before the link when the clinic's
        // day is still yesterday here).
        assertTrue(texts.indexOf("1 OVERDUE TASKS") < texts.indexOf("Flu shot"));
        assertTrue(texts.indexOf("Office Visit") < texts.indexOf("Flu shot"));
        assertTrue(texts.indexOf("Walk for 20 minutes") < texts.indexOf("Read about heart health"));
        assertTrue(texts.indexOf("Log your blood pressure") < texts.indexOf("SEE UPCOMING TASKS"));
        // The medications in one reminder group sit in the cabinet, not in rows of their own.
        assertFalse(texts.contains("Lisinopril"));
        // Loading the list and logging the shown instances go to different server versions, 2017
        // for gettodos and 2018 for logtaskinstances.
        assertTrue(_driver.server.requests.contains("POST /./MyChart_2017/0/gettodos"));
        assertTrue(_driver.server.requests.contains("POST /./MyChart_2018/0/logtaskinstances"));
        // Logging the shown tasks sets viewed on today's instance of T1 in the server state.
        assertTrue(instance("P1", "T1", 0).get("viewed").getAsBoolean());
    }

    @Test
    public void toDoNeedsAViewingSecurityPointAndTheServerFeature()
    {
        // Removes three of the viewing points, leaving HEALTHREMINDERS as the only one still
        // granted.
        JsonObject org = _driver.server.state.getAsJsonObject("org");
        for (String point : new String[]{"ASSIGNEDTASKS", "APPTREVIEW", "UPCOMING_ORDERS"})
        {
            org.getAsJsonArray("securityPoints").remove(new JsonPrimitive(point));
        }
        // One of the four points is enough.
        _driver.login("alice", "alice-pw1");
        assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPIToDo.accessResultForToDo());
        _driver.menu("Log Out");

        // With the last point gone, the result becomes MISSING_SECURITY, no intent is built and
        // the springboard shows no To Do entry.
        org.getAsJsonArray("securityPoints").remove(new JsonPrimitive("HEALTHREMINDERS"));
        _driver.login("alice", "alice-pw1");
        assertEquals(WPAccessResult.MISSING_SECURITY, WPAPIToDo.accessResultForToDo());
        assertNull(WPAPIToDo.makeToDoIntent(_driver.activity()));
        assertNull(_driver.find("To Do"));
        _driver.menu("Log Out");

        // Granting one point back means the next check can fail only on the server feature.
        org.getAsJsonArray("securityPoints").add("ASSIGNEDTASKS");
        // A server without To Do (the 2017 feature bit 16384).
        org.getAsJsonObject("features").addProperty("2017", String.valueOf(-1L & ~16384L));
        // -1L & ~16384L keeps every bit set except 16384, so only the To Do feature is missing and
        // the result is MISSING_SERVER_UPDATE rather than a security failure.
        _driver.login("alice", "alice-pw1");
        assertEquals(WPAccessResult.MISSING_SERVER_UPDATE, WPAPIToDo.accessResultForToDo());
    }

    @Test
    public void markDoneSkipAndUndo()
    {
        openToDo("alice");
        // On an open row, firstActionButton marks the task done (status 1) and secondActionButton
        // skips it (status 5). On a finished row, the second button undoes it back to 0.
        _driver.tapIn("Walk for 20 minutes", "firstActionButton");
        String texts = _driver.texts();
        assertFalse(texts.contains("Walk for 20 minutes"));
        // The card comes on top and the other rows stay as they were.
        assertTrue(texts.indexOf("Today's progress") < texts.indexOf("1 OVERDUE TASKS"));
        assertTrue(texts.contains("Office Visit"));
        // indexOf equal to lastIndexOf means Flu shot appears exactly once, so the redraw added no
        // duplicate row.
        assertEquals(texts.indexOf("Flu shot"), texts.lastIndexOf("Flu shot"));
        assertEquals(1, status("P1", "T1", 0));

        _driver.tapIn("Stretch for 10 minutes", "secondActionButton");
        assertFalse(_driver.texts().contains("Stretch for 10 minutes"));
        assertEquals(5, status("P1", "T5", 0));

        // With finished tasks shown, the done task comes back and can be undone.
        _driver.menu("Options").tap("Show finished tasks").back();
        assertTrue(_driver.texts().contains("Walk for 20 minutes"));
        _driver.tapIn("Walk for 20 minutes", "secondActionButton");
        assertEquals(0, status("P1", "T1", 0));
        // Three puttaskstatus calls, because done, skip and undo are each saved on their own.
        assertEquals(3, _driver.server.requests.stream().filter(r -> r.endsWith("/puttaskstatus")).count());
    }

    @Test
    public void medicinesTakenTogetherAreDoneTogether()
    {
        openToDo("alice");
        // "Calcium, Vitamin D" is one row standing for both tasks M3 and M4.
        assertTrue(_driver.texts().contains("Calcium, Vitamin D"));
        _driver.tapIn("Calcium, Vitamin D", "firstActionButton");
        assertFalse(_driver.texts().contains("Calcium, Vitamin D"));
        assertEquals(1, status("P1", "M3", 0));
        assertEquals(1, status("P1", "M4", 0));
        // Both medicines are saved in a single puttaskinstances request rather than one request
        // per task.
        assertEquals(1, _driver.server.requests.stream().filter(r -> r.endsWith("/MyChart_2018/0/puttaskinstances")).count());

        // Shown again with the finished tasks, the group is undone as a whole.
        _driver.menu("Options").tap("Show finished tasks").back().tapIn("Calcium, Vitamin D", "secondActionButton");
        assertEquals(0, status("P1", "M3", 0));
        assertEquals(0, status("P1", "M4", 0));
    }

    @Test
    public void theDayCompleteCardWhenAllAreDone()
    {
        // Marking bob's one open task done finishes his day, which swaps in the complete card.
        openToDo("bob");
        assertFalse(_driver.texts().contains("Nice work!"));
        _driver.tapIn("Stretch your back", "firstActionButton");
        assertTrue(_driver.texts().contains("Nice work!"));
        assertTrue(_driver.texts().contains("You finished all of today's tasks."));
        assertEquals(1, status("P2", "T21", 0));
    }

    @Test
    public void aRefusedSaveIsUndoneOnScreen()
    {
        openToDo("alice");
        // The care team removed the task meanwhile: the server no longer knows the instance.
        record("P1").getAsJsonArray("tasks").remove(task("P1", "T5"));
        _driver.tapIn("Stretch for 10 minutes", "firstActionButton");
        // After the refusal, the row returns, an error toast shows and no progress card appears,
        // so the screen matches the server again.
        assertTrue(_driver.texts().contains("Stretch for 10 minutes"));
        assertEquals("Your task could not be updated. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(_driver.texts().contains("Today's progress"));
    }

    @Test
    public void overdueAndUpcomingLists()
    {
        openToDo("alice").tap("1 OVERDUE TASKS");
        assertEquals("Overdue", _driver.activity().getTitle().toString());
        // header(-1) is yesterday's date in the device's medium date format, the form the lists
        // use for day headers.
        assertTrue(_driver.texts().contains(header(-1)));
        _driver.tapIn("Walk for 20 minutes", "firstActionButton");
        // Marking from the overdue list changes only yesterday's instance of T1; today's instance
        // stays open.
        assertEquals(1, status("P1", "T1", -1));
        assertEquals(0, status("P1", "T1", 0));

        _driver.back().tap("SEE UPCOMING TASKS");
        assertEquals("Upcoming", _driver.activity().getTitle().toString());
        String texts = _driver.texts();
        assertTrue(texts.contains("Tomorrow"));
        // A task ten days away waits behind the placeholder until it is tapped.
        assertFalse(texts.contains(header(10)));
        // The placeholder counts the hidden items. Tapping it reveals the day-ten header and
        // removes the placeholder.
        _driver.tap("Show 1 more upcoming item");
        assertTrue(_driver.texts().contains(header(10)));
        assertFalse(_driver.texts().contains("Show 1 more upcoming item"));
    }

    @Test
    public void medicationCabinetMarksAllTaken()
    {
        openToDo("alice").tap("Medications");
        String texts = _driver.texts();
        assertTrue(texts.contains("Morning medications"));
        assertTrue(texts.contains("Lisinopril"));
        assertTrue(texts.contains("Metformin"));
        // Lisinopril and Metformin are tasks M1 and M2 in the Morning medications group, and one
        // tap marks both taken.
        _driver.tap("Mark 2 as taken");
        assertEquals(1, status("P1", "M1", 0));
        assertEquals(1, status("P1", "M2", 0));
        assertNull(_driver.find("Mark 2 as taken"));

        // Back on today's list the finished cabinet has left.
        _driver.back();
        // With every medicine taken, the cabinet row and its remaining count leave and the
        // progress card appears instead.
        assertFalse(_driver.texts().contains("Morning medications"));
        assertFalse(_driver.texts().contains("2 remaining"));
        assertTrue(_driver.texts().contains("Today's progress"));
    }

    @Test
    public void aPushMessageRefreshesTheList()
    {
        openToDo("bob");
        assertFalse(_driver.texts().contains("Take a short walk"));
        // The care team adds a task; the push tells the app.
        record("P2").getAsJsonArray("tasks").add(JsonParser.parseString("{\"TaskID\":\"T22\",\"DocType\":{\"Value\":0},\"Title\":\"Take a short walk\","
                + "\"instances\":[{\"day\":0,\"time\":\"16:00\",\"status\":0,\"DueTime\":\"" + LocalDate.now() + "T16:00:00\",\"TaskInstant\":\"" + LocalDate.now() + "T16:00:00\"}]}"));
        // The added instance is dated today at 16:00, with DueTime and TaskInstant built from
        // LocalDate.now(), so the instance helper finds it with day 0.
        long logs = logCount();
        // The push data carries its JSON under the payload key. The list is expected to reload,
        // log the new task as viewed and make exactly one more logtaskinstances request.
        _driver.push(Collections.singletonMap("payload", "{\"alert\":\"Your care team added a task\",\"customerID\":\"LIBRARYCHART\",\"notificationSource\":\"CareCompanion\"}"));
        assertTrue(_driver.texts().contains("Take a short walk"));
        assertTrue(instance("P2", "T22", 0).get("viewed").getAsBoolean());
        assertEquals(logs + 1, logCount());

        // A second push with nothing new logs no task again.
        _driver.push(Collections.singletonMap("payload", "{\"alert\":\"Reminder\",\"customerID\":\"LIBRARYCHART\",\"notificationSource\":\"CareCompanion\"}"));
        assertEquals(logs + 1, logCount());
        // Three gettodos in all: the first open plus one per push, even though the second push
        // brought nothing new.
        assertEquals(3, _driver.server.requests.stream().filter(r -> r.endsWith("/gettodos")).count());
    }

    //region Helpers

    /** Logs in and opens To Do. */
    private HostDriver openToDo(String user)
    {
        return _driver.login(user, user + "-pw1").tap("To Do");
    }

    private long logCount()
    {
        // Counts view-log requests in the server's request log.
        return _driver.server.requests.stream().filter(r -> r.endsWith("/logtaskinstances")).count();
    }

    /** The header text of a day relative to today, as the lists show it. */
    private static String header(int days)
    {
        // java.sql.Date.valueOf turns the LocalDate into a Date at local midnight, which
        // DateFormat then formats in the default locale's MEDIUM style.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(java.sql.Date.valueOf(LocalDate.now().plusDays(days)));
    }

    private JsonObject record(String patient)
    {
        // Returns the live server object, so removing or adding tasks through it changes what the
        // app gets on its next request.
        return _driver.server.state.getAsJsonObject("todo").getAsJsonObject(patient);
    }

    private JsonObject task(String patient, String taskId)
    {
        for (JsonElement task : record(patient).getAsJsonArray("tasks"))
        {
            // Fails the test with the task id when nothing matches, instead of returning null.
            if (task.getAsJsonObject().get("TaskID").getAsString().equals(taskId))
            {
                return task.getAsJsonObject();
            }
        }
        throw new AssertionError(taskId);
    }

    private JsonObject instance(String patient, String taskId, int day)
    {
        // Matches on the ISO date prefix of DueTime, which is written as date, "T", then time. The
        // first instance on that day wins.
        String date = LocalDate.now().plusDays(day).toString();
        for (JsonElement instance : task(patient, taskId).getAsJsonArray("instances"))
        {
            if (instance.getAsJsonObject().get("DueTime").getAsString().startsWith(date))
            {
                return instance.getAsJsonObject();
            }
        }
        throw new AssertionError(taskId + " " + day);
    }

    private int status(String patient, String taskId, int day)
    {
        // Status values seen in these tests: 0 open, 1 done, 5 skipped.
        return instance(patient, taskId, day).get("status").getAsInt();
    }

    //endregion
}
