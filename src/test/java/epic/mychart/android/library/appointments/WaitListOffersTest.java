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

/**
 * Wait-list offers in the appointments list: accepting moves the visit to the offered time,
 * declining drops the offer, and offers that ran out are shown once and marked as seen.
 */
@RunWith(RobolectricTestRunner.class)
public class WaitListOffersTest
{
    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").tap("Appointments");
        if (_app.showingDialog() != null)
        {
            _app.tap("Don't Allow");
        }
    }

    @After
    public void tearDown()
    {
        _app.stop();
    }

    @Test
    public void acceptingMovesTheVisitAndDecliningDropsTheOffer()
    {
        String screen = _app.texts();
        // An offer replacing a visit runs out within a day; the other in a few days.
        assertTrue(screen, screen.matches("(?s).*Respond by (today|tomorrow) at \\d+:\\d\\d.[AP]M to get this earlier time\\..*"));
        assertTrue(screen, screen.matches("(?s).*Respond by \\w+day, \\w+ \\d+, \\d{4} at \\d+:\\d\\d.[AP]M to get this time\\..*"));
        assertTrue(screen, screen.contains("This offer is no longer available."));
        // The offer that ran out was shown, and the server is told it was seen.
        assertTrue(offer("W1004", "O3").get("viewed").getAsBoolean());

        // The first offer would replace the follow-up visit of January: accept it.
        _app.tap("Accept");
        assertTrue(_app.texts().contains("Do you want to move your appointment to tomorrow at 8:00 AM?"));
        _app.tap("Accept");
        assertTrue(_app.texts().contains("Your appointment is now on tomorrow at 8:00 AM."));
        _app.tap("OK");
        assertNull(visit("1002"));
        assertEquals(1, visit("1102").get("day").getAsInt());
        assertEquals("08:00", visit("1102").get("time").getAsString());
        assertEquals("Accepted", offer("W1002", "O1").get("status").getAsString());
        screen = _app.texts();
        assertTrue(screen, screen.contains("Starts at 8:00 AM"));
        assertFalse(screen, screen.contains("Keep"));

        // The other offer has no visit to replace: decline it.
        _app.tap("Decline");
        _app.tap("Decline");
        assertEquals("Declined", offer("W1100", "O2").get("status").getAsString());
        assertFalse(_app.texts().contains("Accept"));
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

    private JsonObject offer(String entry, String id)
    {
        for (JsonElement each : _app.server.state.getAsJsonObject("apptWaitList").getAsJsonArray("P1"))
        {
            if (entry.equals(each.getAsJsonObject().get("csn").getAsString()))
            {
                for (JsonElement offer : each.getAsJsonObject().getAsJsonArray("offers"))
                {
                    if (id.equals(offer.getAsJsonObject().get("id").getAsString()))
                    {
                        return offer.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }
}
