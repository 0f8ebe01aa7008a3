/*
 * Drives an upcoming visit's screen and checks screen text through _app.texts(), web page
 * addresses through url() and stored visit fields through visit(). The first test reaches visit
 * 1001 from the list and goes through pay, confirm, calendar, map, dialer, guide and reschedule in
 * turn. Each step ends back on the visit screen for the next. The second test opens visit 1004 by
 * number with open() and puts it on the wait list, then takes it off. Intents meant for other apps
 * are read as the last element of _app.external after each tap.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.appointments.WPAPIAppointments;

/**
 * An upcoming visit's screen, from the list or by its number: confirming, the calendar, directions
 * and the clinic's phone, the visit guide, rescheduling, the wait list and the visit's links.
 */
@RunWith(RobolectricTestRunner.class)
public class FutureAppointmentActivityTest
{
    private final TimeZone _deviceZone = TimeZone.getDefault();
    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
        // The phone is where the clinics are, so times show without a zone.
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
    public void confirmTheDeviceActionsTheGuideAndRescheduling() throws Exception
    {
        // These filters match the calendar edit, geo view and tel dial intents that the taps below
        // send, and they go to otherApp before the list is opened.
        IntentFilter calendar = new IntentFilter(Intent.ACTION_EDIT);
        calendar.addDataType("vnd.android.cursor.item/event");
        IntentFilter map = new IntentFilter(Intent.ACTION_VIEW);
        map.addDataScheme("geo");
        IntentFilter dialer = new IntentFilter(Intent.ACTION_DIAL);
        dialer.addDataScheme("tel");
        _app.otherApp(calendar).otherApp(map).otherApp(dialer);
        _app.tap("Appointments");
        if (_app.showingDialog() != null)
        {
            _app.tap("Don't Allow");
        }
        _app.tap("Starts at 9:30 AM");
        assertEquals("FutureAppointmentActivity", _app.activity().getClass().getSimpleName());
        String screen = _app.texts();
        assertTrue(screen, screen.contains("Arrive by 9:15 AM"));
        assertTrue(screen, screen.contains("30 minutes"));
        assertTrue(screen, screen.contains("Pay your copay of $25.00"));
        // Pay leaves for the billing web screen, and back returns to the visit so that the taps
        // that follow can find its buttons.
        _app.tap("Pay");
        assertEquals("WebBillPaymentActivity", _app.activity().getClass().getSimpleName());
        _app.back();

        _app.tap("Confirm");
        assertTrue(_app.texts().contains("Appointment confirmed"));
        // The confirmation is stored on the server visit as the integer 1, not as a boolean.
        assertEquals(1, visit("1001").get("confirm").getAsInt());

        _app.tap("Add to Calendar").tap("Add with details");
        Intent event = _app.external.get(_app.external.size() - 1);
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertTrue(event.getStringExtra(CalendarContract.Events.TITLE).contains("Office Visit"));
        // The location extra spans several lines, so each newline becomes a space before it is
        // compared with the one-line address.
        assertEquals("100 Main Street Springfield, IL 62701", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION).replace('\n', ' '));

        _app.tap("Directions");
        Intent directions = _app.external.get(_app.external.size() - 1);
        assertEquals("geo", directions.getData().getScheme());
        // Only the coordinate prefix is checked, so whatever the address adds after it does not
        // matter.
        assertTrue(directions.getDataString(), directions.getDataString().startsWith("geo:39.799,-89.644"));

        _app.tap("Call");
        assertEquals("tel:217-555-0100", _app.external.get(_app.external.size() - 1).getDataString());

        _app.tap("View");
        assertEquals("PdfViewerActivity", _app.activity().getClass().getSimpleName());
        assertTrue(_app.texts().contains("Page 1 of 1"));
        _app.back();

        // Rescheduling goes through the web pages and comes back to the visit at its new time.
        _app.tap("Reschedule or Cancel").tap("Reschedule");
        assertEquals("WebSchedulingActivity", _app.activity().getClass().getSimpleName());
        // url() reads the address last loaded into the activity's WebView, so these checks see the
        // page the reschedule flow opened, with its mode and the visit's csn.
        assertTrue(url().contains("mode=Reschedule"));
        assertTrue(url().contains("csn=1001"));
        _app.webLink("Office Visit with Dana Park");
        // Done on the page, the patient closes it.
        _app.tap("wp_webview_close");
        assertEquals("FutureAppointmentActivity", _app.activity().getClass().getSimpleName());
        screen = _app.texts();
        assertTrue(screen, screen.contains("Your appointment has been rescheduled."));
        assertTrue(screen, screen.contains("Starts at 9:00 AM"));
        // The rescheduled visit is stored under a new csn, 1501, so the old number is not looked
        // up here.
        assertEquals(8, visit("1501").get("day").getAsInt());
    }

    @Test
    public void byNumberWithTheWaitListAndTheVisitLinks() throws Exception
    {
        open("1004");
        String screen = _app.texts();
        assertTrue(screen, screen.contains("Lab Visit"));
        assertTrue(screen, screen.contains("Want an earlier time?"));

        // The same button both joins and leaves the wait list. Joining happens at once and is
        // saved as onWaitList true.
        _app.tap("wp_futureappointmentwaitlist_actionbutton");
        assertTrue(_app.texts().contains("On the wait list"));
        assertTrue(visit("1004").get("onWaitList").getAsBoolean());

        // Coming back to the visit, taking it off the list asks first.
        _app.back();
        open("1004");
        _app.tap("wp_futureappointmentwaitlist_actionbutton");
        assertTrue(_app.showingDialog() != null);
        _app.tap("Remove");
        assertFalse(_app.texts().contains("On the wait list"));
        assertFalse(visit("1004").get("onWaitList").getAsBoolean());

        // The organization's link for lab visits opens with the visit's numbers.
        assertTrue(_app.texts().contains("Prepare for your lab visit"));
        _app.tap("Open");
        assertEquals("TitledWebViewActivity", _app.activity().getClass().getSimpleName());
        // The address carries the visit's csn as CSN along with a DAT value in the query of the
        // organization's link.
        assertTrue(url(), url().contains("/MyChart/prepare.html?CSN=1004&DAT=64004"));
    }

    /**
     * Starts the visit screen directly from its csn without going through the list. It then idles
     * so the activity is up before the arrival prompt is checked and dismissed.
     */
    private void open(String csn)
    {
        _app.activity().startActivity(WPAPIAppointments.makeFutureAppointmentIntent(_app.activity(), csn));
        _app.idle();
        if (_app.showingDialog() != null)
        {
            _app.tap("Don't Allow");
        }
    }

    private String url()
    {
        return shadowOf((WebView) _app.activity().findViewById(R.id.WebView_WebView)).getLastLoadedUrl();
    }

    /**
     * Scans the P1 list of appointments in the server state and returns the first visit with this
     * csn, or null when none matches.
     */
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
