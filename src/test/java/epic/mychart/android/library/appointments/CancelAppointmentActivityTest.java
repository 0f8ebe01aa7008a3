/*
 * Cancels visits through both paths and checks each outcome on the screen through _app.texts() and
 * in the driver's server state through visit(). Each test logs in on a new HostDriver with the
 * default zone fixed to Chicago. tearDown stops the driver before it restores the zone saved when
 * the test instance was built.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import epic.mychart.android.library.api.appointments.WPAPIAppointments;

/**
 * Cancelling: a direct cancel needs a reason and takes the linked visits along, then the visits
 * leave the list; where only a request is allowed, the request is sent and the visit shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class CancelAppointmentActivityTest
{
    /**
     * Captured when JUnit builds the test instance, before setUp changes the default, so tearDown
     * can put the device zone back for later tests.
     */
    private final TimeZone _deviceZone = TimeZone.getDefault();
    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
        // Set before the driver starts so that every time on screen, such as the "Starts at 11:00
        // AM" tapped below, shows in this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1");
    }

    @After
    public void tearDown()
    {
        _app.stop();
        TimeZone.setDefault(_deviceZone);
    }

    @Test
    public void aDirectCancelTakesTheLinkedVisitsOffTheList()
    {
        _app.tap("Appointments");
        dismissArrivalPrompt();
        // The 11:00 AM visit is among the later visits hidden behind LOAD MORE, so the list must
        // be expanded before that visit can be scrolled to and opened.
        _app.scroll("LOAD MORE").tap("LOAD MORE").scroll("Starts at 11:00 AM").tap("Starts at 11:00 AM");
        _app.tap("Cancel");
        assertEquals("CancelAppointmentActivity", _app.activity().getClass().getSimpleName());
        _app.tap("These appointments will also be canceled");
        assertTrue(_app.texts().contains("Lab Work"));

        // The reason is required; the empty first reason of the server is not offered.
        _app.tap("CancelAppt_CancelButton");
        // Submitting with no reason picked only raises this dialog, and it must be dismissed
        // before the reason picker can be opened.
        assertTrue(_app.texts().contains("Choose a reason for canceling."));
        _app.tap("OK").tap("CancelAppt_Reasons");
        String reasons = _app.texts();
        assertTrue(reasons, reasons.contains("Feeling better") && reasons.contains("Transportation problem"));
        _app.tap("Scheduling conflict").type("CancelAppt_MessageBody", "Out of town").tap("CancelAppt_CancelButton");

        assertEquals("AppointmentsActivity", _app.activity().getClass().getSimpleName());
        assertTrue(_app.texts().contains("Your appointment has been canceled."));
        // The cancelled visit and its linked visit are both gone from the server state, so visit()
        // finds no csn match for either and returns null.
        assertNull(visit("1005"));
        assertNull(visit("1008"));
        // The visit after the consultation was the physical; now the past visits follow.
        _app.scroll("Past");
        String screen = _app.texts();
        // texts() puts a newline between the screen's strings, so this checks that the provider,
        // the time and the Past label come in that order.
        assertTrue(screen, screen.contains("Erin Shaw, NP\nStarts at 1:30 PM\nPast"));
        assertFalse(screen, screen.contains("Lab Work"));
    }

    @Test
    public void aCancelRequestLeavesTheVisitPending()
    {
        open("1002");
        _app.tap("Cancel");
        assertFalse(_app.texts().contains("Reason for canceling"));
        _app.type("CancelAppt_MessageBody", "Please cancel, I have a conflict.").tap("CancelAppt_CancelButton");
        assertTrue(_app.texts().contains("Your cancellation request has been sent."));
        // Unlike a direct cancel, the visit stays in the server list, and only the sent flag and
        // the typed comment are stored on it.
        assertTrue(visit("1002").get("cancelRequestSent").getAsBoolean());
        assertEquals("Please cancel, I have a conflict.", visit("1002").get("cancelComment").getAsString());

        open("1002");
        assertTrue(_app.texts().contains("A request to cancel this appointment has been sent."));
    }

    private void open(String csn)
    {
        _app.activity().startActivity(WPAPIAppointments.makeFutureAppointmentIntent(_app.activity(), csn));
        _app.idle();
        dismissArrivalPrompt();
    }

    private void dismissArrivalPrompt()
    {
        // The first screen after login asks once about checking in on arrival.
        if (_app.showingDialog() != null)
        {
            _app.tap("Don't Allow");
        }
    }

    private JsonObject visit(String csn)
    {
        for (JsonElement visit : _app.server.state.getAsJsonObject("appointments").getAsJsonArray("P1"))
        {
            if (csn.equals(visit.getAsJsonObject().get("csn").getAsString()))
            {
                return visit.getAsJsonObject();
            }
        }
        return null;
    }
}
