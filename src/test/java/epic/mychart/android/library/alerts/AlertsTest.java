package epic.mychart.android.library.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivityTest;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.Session;

/** Alerts the server counts from its state, shown on both home screens, opening their screens and going away when read. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest
{
    private static final String LAB_ALERT = "Your Lipid Panel result from Monday, March 10, 2025 is available.";

    private HostDriver app;

    @Before
    public void start() throws Exception
    {
        app = HostDriver.start();
        app.server.state.add("messages", JsonParser.parseString("{\"P1\": [{\"id\": \"M1\", \"unread\": true, \"subject\": \"Your visit\", \"from\": \"Dana Hart, MD\"}]}"));
        app.server.state.add("results", JsonParser.parseString("{\"P1\": [{\"id\": \"R1\", \"isNew\": true, \"name\": \"Lipid Panel\", \"resultDate\": \"2025-03-10T08:30:00\"}]}"));
        app.login("alice", "alice-pw1");
    }

    @After
    public void stop()
    {
        app.stop();
    }

    private int alertRequests()
    {
        return Collections.frequency(app.server.requests, "GET /./MyChart_2016/0/alerts");
    }

    @Test
    public void hostShowsTheAlertsAndReadingAMessageTakesItsAlertAway()
    {
        assertEquals("1", CustomSpringboardActivityTest.badge(app, "Messages"));
        assertEquals("1", CustomSpringboardActivityTest.badge(app, "Test Results"));

        app.tap("alertFrame");
        String popup = app.screen().substring(app.screen().indexOf("popup:"));
        assertTrue(popup, popup.contains("IWPNewMessagesAlert - New message from Dana Hart, MD: Your visit"));
        app.tap("interface epic.mychart.android.library.api.alerts.IWPOutpatientLabsAlert - " + LAB_ALERT);
        assertTrue(app.activity() instanceof TestResultDetailActivity);
        app.back();

        // The message is read: the server no longer counts it, and the message screen tells the
        // alerts manager, whose broadcast has the home screen load the alerts again.
        app.server.state.getAsJsonObject("messages").getAsJsonArray("P1").get(0).getAsJsonObject().addProperty("unread", false);
        int before = alertRequests();
        AlertsManager.getInstance().invalidateAlertsForPatient(app.activity(), Session.getCurrentPatient());
        app.idle();
        assertEquals(before + 1, alertRequests());
        assertNull(CustomSpringboardActivityTest.badge(app, "Messages"));
        assertEquals("1", CustomSpringboardActivityTest.badge(app, "Test Results"));
    }

    @Test
    public void libraryAlertPopupOpensTheAlertsScreen()
    {
        app.tap("Home").tap("Not Now");
        String screen = app.screen();
        assertTrue(screen, screen.contains("wp_fragment_main_alert_item_title: New message from Dana Hart, MD: Your visit"));
        app.tap(LAB_ALERT);
        assertTrue(app.activity() instanceof TestResultDetailActivity);
    }
}
