/*
 * Turns off in-app scheduling for the organization and checks both entry points, the list's
 * schedule button and the Schedule an Appointment button. Each one goes to the web scheduling
 * page, where following a booking link creates the visit in the server state. The organization
 * change is made in setUp before login, so the session starts without it.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import epic.mychart.android.library.R;

/**
 * Scheduling on the organization's pages, where the organization offers no scheduling in the app:
 * booking an open time opens the new visit, and from the list the new visit joins the list.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSchedulingActivityTest
{
    private final TimeZone _deviceZone = TimeZone.getDefault();
    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        _app = HostDriver.start();
        // Removing MOBSCHED from the organization's security points is what sends scheduling to
        // the web pages in these tests.
        _app.server.state.getAsJsonObject("org").getAsJsonArray("securityPoints").remove(new JsonPrimitive("MOBSCHED"));
        _app.login("alice", "alice-pw1");
    }

    @After
    public void tearDown()
    {
        _app.stop();
        TimeZone.setDefault(_deviceZone);
    }

    @Test
    public void fromTheListTheNewVisitJoinsTheList() throws Exception
    {
        _app.tap("Appointments");
        answerArrivalPrompt();
        _app.tap("wp_appointment_schedule").webLink("Office Visit with Dana Park");
        answerArrivalPrompt();
        // back leaves the booked page, and closing the web view returns to the list, which should
        // then hold the new 9:00 AM visit that the scroll looks for.
        _app.back().tap("wp_webview_close");
        assertEquals("AppointmentsActivity", _app.activity().getClass().getSimpleName());
        _app.scroll("Starts at 9:00 AM");
    }

    private void answerArrivalPrompt()
    {
        // Screens after login ask about checking in on arrival until the patient answers.
        if (_app.showingDialog() != null)
        {
            _app.tap("Don't Allow");
        }
    }

    @Test
    public void bookingAnOpenTimeOpensTheNewVisit() throws Exception
    {
        _app.tap("Schedule an Appointment");
        assertEquals("WebSchedulingActivity", _app.activity().getClass().getSimpleName());
        // The address last loaded into the WebView, read through Robolectric's shadow.
        String url = shadowOf((WebView) _app.activity().findViewById(R.id.WebView_WebView)).getLastLoadedUrl();
        assertTrue(url, url.contains("mode=Scheduling"));

        _app.webLink("Follow-Up Visit with Luis Reyes");
        assertEquals("FutureAppointmentActivity", _app.activity().getClass().getSimpleName());
        String screen = _app.texts();
        assertTrue(screen, screen.contains("Your appointment has been scheduled."));
        assertTrue(screen, screen.contains("Follow-Up Visit"));
        assertTrue(screen, screen.contains("Starts at 10:00 AM"));
        assertTrue(screen, screen.contains("40 minutes"));
        // The time is booked and no longer open.
        boolean booked = false;
        // OR-ing across the loop sets booked if any stored visit has the new csn 1503.
        for (JsonElement visit : _app.server.state.getAsJsonObject("appointments").getAsJsonArray("P1"))
        {
            booked |= "1503".equals(visit.getAsJsonObject().get("csn").getAsString());
        }
        assertTrue(booked);
        // Two open slots remain in the server state after this booking.
        assertEquals(2, _app.server.state.getAsJsonArray("apptSlots").size());
    }
}
