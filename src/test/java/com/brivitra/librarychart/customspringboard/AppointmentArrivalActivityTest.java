/*
 * Opens the host's Appointment Arrival screen with arrival watching on and checks which visit it
 * names. One test watches the soon visit and places the device at the family-medicine location. It
 * then confirms arrival and, after Update, expects the next visit to be watched. The other test
 * leaves only a video visit in the patient's list, so no visit is watched either before or after
 * Update.
 */
package com.brivitra.librarychart.customspringboard;

import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;

import epic.mychart.android.library.geofence.AppointmentArrivalTest;

/**
 * The host's Appointment Arrival screen: the visit watched for the patient's arrival, updated on
 * request.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentArrivalActivityTest
{
    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
        _app = HostDriver.start();
    }

    @After
    public void tearDown()
    {
        _app.stop();
    }

    @Test
    public void showsTheWatchedVisitAndTheNextOneAfterCheckingIn()
    {
        AppointmentArrivalTest.turnOn(_app).tap("Appointment Arrival");
        // Builds the visit's start as a medium date with a short time; the assertion needs the
        // screen's text to match this exactly.
        String start = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(Date.from(AppointmentArrivalTest.startOf(AppointmentArrivalTest.soonVisit(_app)).toInstant()));
        // The screen's full text is the failure message, so a failed match shows what was on
        // screen.
        assertTrue(_app.texts(), _app.texts().contains("Watching for your arrival at appointment 7101 (" + start + ")."));

        // Arriving on this screen asks here.
        _app.location(AppointmentArrivalTest.FAMILY_MEDICINE[0], AppointmentArrivalTest.FAMILY_MEDICINE[1]);
        // Confirming arrival checks in to the watched visit; Update then makes the screen pick its
        // visit again.
        _app.tap("Yes, I'm Here").tap("OK").tap("Update");
        // Only the prefix is checked, so the next visit's start time need not be computed.
        assertTrue(_app.texts(), _app.texts().contains("Watching for your arrival at appointment 7102 ("));
    }

    @Test
    public void saysSoWhenNoVisitCanBeWatched()
    {
        // Only a video visit: nothing to arrive at, so the first prompt never comes either.
        JsonObject visit = AppointmentArrivalTest.soonVisit(_app);
        visit.addProperty("telemedicine", true);
        // The server's state is edited before the login below, so the logged-in app starts from
        // the changed visits.
        JsonArray visits = _app.server.state.getAsJsonObject("appointments").getAsJsonArray("P7");
        visits.remove(1);
        _app.login("ffoster", "ffoster-pw1").allow().tap("Appointment Arrival");
        assertTrue(_app.texts(), _app.texts().contains("No appointment is being watched for your arrival."));
        _app.tap("Update");
        assertTrue(_app.texts(), _app.texts().contains("No appointment is being watched for your arrival."));
    }
}
