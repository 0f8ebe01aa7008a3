package com.brivitra.patientengagement.todo.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.patientengagement.todo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.appointments.FutureAppointmentActivity;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;

/**
 * Job 5 of To Do: a row opens what it names: the visit's details, its eCheck-in, a health
 * reminder's mark-complete screen and Track My Health, and the list reloads when one of them
 * reports back; a reminder marked complete waits for review.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoRowTapTest
{
    private HostDriver _driver;

    @Before
    public void setUp() throws Exception
    {
        _driver = HostDriver.start();
        openToDo("alice");
    }

    @After
    public void tearDown()
    {
        _driver.stop();
    }

    @Test
    public void rowsOpenTheScreensTheyName()
    {
        _driver.tap("Office Visit");
        assertTrue(_driver.activity() instanceof FutureAppointmentActivity);
        assertTrue(extras().toString(), extras().toString().contains("7001"));

        _driver.back().tapIn("Office Visit", "secondActionButton");
        assertTrue(_driver.activity() instanceof WebCheckInOnlineActivity);

        _driver.back().tapIn("Flu shot", "secondActionButton");
        assertTrue(_driver.activity() instanceof HealthAdvisoryMarkCompleteActivity);
        assertEquals("Flu shot", _driver.activity().getTitle().toString());

        _driver.back();
        long loads = _driver.server.requests.stream().filter(r -> r.endsWith("/gettodos")).count();
        _driver.tap("Log your blood pressure");
        assertTrue(_driver.activity() instanceof TrackMyHealthActivity);
        // Coming back from Track My Health reloads the list, whatever was entered there.
        _driver.back();
        assertTrue(_driver.activity() instanceof ComponentActivity);
        assertEquals(loads + 1, _driver.server.requests.stream().filter(r -> r.endsWith("/gettodos")).count());
        assertTrue(_driver.texts().contains("Log your blood pressure"));
    }

    @Test
    public void aReminderMarkedCompleteWaitsForReview()
    {
        _driver.tapIn("Flu shot", "secondActionButton").tap("wp_had_mark_complete_submit");
        assertTrue(_driver.screen(), _driver.activity() instanceof ComponentActivity);
        String texts = _driver.texts();
        assertTrue(texts, texts.matches("(?s).*Flu shot\\s+Your update is waiting for review\\s+Last submitted on .*"));
        // Without its mark button.
        View row = _driver.find("Flu shot");
        while (!(row.getParent() instanceof RecyclerView))
        {
            row = (View) row.getParent();
        }
        assertFalse(row.findViewById(R.id.secondActionButton).isShown());
    }

    private Bundle extras()
    {
        Bundle extras = _driver.activity().getIntent().getExtras();
        extras.size(); // unparcels, so toString shows the values
        return extras;
    }

    /** Logs in and opens To Do. */
    private HostDriver openToDo(String user)
    {
        return _driver.login(user, user + "-pw1").tap("To Do");
    }
}
