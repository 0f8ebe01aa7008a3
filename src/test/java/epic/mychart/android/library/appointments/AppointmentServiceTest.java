/*
 * Checks which actions a visit offers and how errors reach the patient. Parsed visits test the
 * cancel and e-check-in rules. The logged-in host app shows how the screens handle a visit number
 * the server does not know and an offer that expired while shown. Raw HTTP calls made without a
 * ticket check that the fake server refuses the visit services with 401.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import epic.mychart.android.library.api.appointments.WPAPIAppointments;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * Which actions a visit offers (cancelling, e-check-in) for a logged-in patient, and the errors
 * the screens handle: a visit number the server does not know, an offer that ran out, and calls
 * without a ticket.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentServiceTest
{
    /**
     * A department phone number alone lets a visit be cancelled by phone.
     */
    private static final String PHONE = "<Providers><Provider><Name>Dana Park, MD</Name><Department><Phone>217-555-0100</Phone></Department></Provider></Providers>";

    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
        _app = HostDriver.start();
        // Every test starts logged in as alice.
        _app.login("alice", "alice-pw1");
    }

    @After
    public void tearDown()
    {
        _app.stop();
    }

    @Test
    public void aVisitCanBeCancelledDirectlyByRequestOrByPhoneButOnlyOnce() throws Exception
    {
        assertTrue(AppointmentService.isAppointmentCancelable(parse("<CancelDirectAllowed>true</CancelDirectAllowed>")));
        assertTrue(AppointmentService.isAppointmentCancelable(parse("<CancelRequestAllowed>true</CancelRequestAllowed>")));
        assertTrue(AppointmentService.isAppointmentCancelable(parse(PHONE)));
        // A provider without a department phone gives no way to cancel.
        assertFalse(AppointmentService.isAppointmentCancelable(parse("<Providers><Provider><Name>Dana Park, MD</Name></Provider></Providers>")));
        // Once a cancel request has been sent, the visit is not cancelable, even with direct
        // cancelling and a phone available.
        assertFalse(AppointmentService.isAppointmentCancelable(parse("<CancelDirectAllowed>true</CancelDirectAllowed><CancelRequestSent>true</CancelRequestSent>" + PHONE)));
    }

    @Test
    public void eCheckInIsOfferedUntilTheVisitIsCheckedIn() throws Exception
    {
        // 1 not offered, 2 not yet available, 3 not started, 4 in progress, 5 completed, 6 not needed.
        boolean[] offered = {false, false, true, true, true, false};
        // Status n is checked against offered[n - 1]; for example, status 3 maps to offered[2],
        // which is true. The message names the failing status.
        for (int status = 1; status <= 6; status++)
        {
            assertEquals("status " + status, offered[status - 1],
                    AppointmentService.isECheckInAvailable(parse("<ECheckInStatus>" + status + "</ECheckInStatus>")));
        }
        // A value that is not a number gives no e-check-in.
        assertFalse(AppointmentService.isECheckInAvailable(parse("<ECheckInStatus>soon</ECheckInStatus>")));
    }

    @Test
    public void anUnknownVisitNumberIsReportedAndTheScreenCloses()
    {
        // The intent is for visit number "4040", which the server does not know; idle() lets the
        // request finish and the error appear.
        _app.activity().startActivity(WPAPIAppointments.makeFutureAppointmentIntent(_app.activity(), "4040"));
        _app.idle();
        assertTrue(_app.texts().contains("The details of this appointment are not available right now."));
        _app.tap("OK");
        // Tapping OK closes the visit screen and leaves the springboard showing.
        assertEquals("CustomSpringboardActivity", _app.activity().getClass().getSimpleName());
    }

    @Test
    public void anOfferThatRanOutWhileShownCannotBeAccepted()
    {
        _app.tap("Appointments");
        if (_app.showingDialog() != null)
        {
            _app.tap("Don't Allow");
        }
        // Every offer is made to expire in 2020 after the list is already on screen, so the screen
        // still offers Accept while the server now treats the offer as expired.
        for (JsonElement entry : _app.server.state.getAsJsonObject("apptWaitList").getAsJsonArray("P1"))
        {
            JsonObject offer = entry.getAsJsonObject().getAsJsonArray("offers").get(0).getAsJsonObject();
            offer.addProperty("expires", "2020-01-01T00:00:00Z");
        }
        // Accept is tapped twice, the second tap on the Accept that the first one brings up, to
        // send the answer.
        _app.tap("Accept").tap("Accept");
        assertTrue(_app.texts().contains("This offer is no longer available."));
        _app.tap("OK");
        // No "Keep" text remains on screen after the refusal.
        assertFalse(_app.texts().contains("Keep"));
        // The linked visit 1002 is still on the server, so the refused offer moved nothing.
        assertTrue(visitExists("1002"));
    }

    @Test
    public void callsWithoutATicketAreRefused() throws Exception
    {
        // Each path is appended to the server's service URL and sent as a POST with a minimal body
        // and no ticket.
        String[] calls = {"_2017/0/Visits/FutureAppointments", "_2017/0/Visits/PastAppointments", "_2014/0/Visits/RespondToOffer",
                "/0/cancelAppointment", "_2013/0/Telemedicine/Initialize", "_2015/0/GetMyChartLoginToken"};
        for (String call : calls)
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(_app.server.serviceUrl() + call).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body stream is closed before the response code is read.
            try (OutputStream out = connection.getOutputStream())
            {
                out.write("<Request/>".getBytes(StandardCharsets.UTF_8));
            }
            // The message names the call that was not refused.
            assertEquals(call, 401, connection.getResponseCode());
        }
    }

    /**
     * Reports whether patient P1's appointments in the server state include a visit with this csn.
     */
    private boolean visitExists(String csn)
    {
        for (JsonElement visit : _app.server.state.getAsJsonObject("appointments").getAsJsonArray("P1"))
        {
            if (csn.equals(visit.getAsJsonObject().get("csn").getAsString()))
            {
                return true;
            }
        }
        return false;
    }

    private static Appointment parse(String elements) throws Exception
    {
        Appointment appointment = new Appointment();
        // Wrapped with CSN 1 and no namespace.
        appointment.parse(XmlUtil.getParser("<Appointment><CSN>1</CSN>" + elements + "</Appointment>"), "Appointment");
        return appointment;
    }
}
