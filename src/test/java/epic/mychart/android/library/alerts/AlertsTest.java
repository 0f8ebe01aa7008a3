/*
 * Checks alerts end to end through HostDriver against the fake server's records. It covers badges
 * on the home screen, alert entries that open their screens, and records marked read once viewed.
 * start edits the records before logging in, so the alert load sees exactly one unread message and
 * one new result. record looks records up in the server state so tests can edit or check them, and
 * each test gets a fresh driver that is stopped afterwards.
 */
package epic.mychart.android.library.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivityTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;

import epic.mychart.android.library.billing.WebFinancialAssistanceActivity;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.testresults.TestResultDetailActivity;

/** Alerts the server counts from the records, shown on both home screens, opening their screens and gone once read. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest
{
    private static final String MESSAGE_ALERT = "New message from Rosa Reyes, MD: Your lab results";
    private static final String LAB_ALERT = "Your Lipid Panel result from Monday, March 10, 2025 is available.";

    private HostDriver app;

    @Before
    public void start() throws Exception
    {
        app = HostDriver.start();
        // One unread message and one new result: Alice's others are read.
        record("messages", "M2").addProperty("unread", false);
        record("results", "R102").addProperty("isNew", false);
        // Logging in after the edits makes the first alert load count only what is still unread.
        app.login("alice", "alice-pw1");
    }

    @After
    public void stop()
    {
        app.stop();
    }

    /** Alice's record with this id in the area's state. */
    private JsonObject record(String area, String id)
    {
        // Searches the area's array under P1. It fails with the id when no record matches.
        for (JsonElement record : app.server.state.getAsJsonObject(area).getAsJsonArray("P1"))
        {
            if (record.getAsJsonObject().get("id").getAsString().equals(id))
            {
                return record.getAsJsonObject();
            }
        }
        throw new AssertionError(id);
    }

    @Test
    public void hostShowsTheAlertsAndReadingTheirItemsTakesThemAway()
    {
        // Each of the two areas starts with a badge of 1 from the single unread item left by
        // start.
        assertEquals("1", CustomSpringboardActivityTest.badge(app, "Messages"));
        assertEquals("1", CustomSpringboardActivityTest.badge(app, "Test Results"));

        // Entries in the alert frame are tapped by a label that joins the alert interface, as
        // Class.toString prints it, with the alert text.
        app.tap("alertFrame").tap("interface epic.mychart.android.library.api.alerts.IWPNewMessagesAlert - " + MESSAGE_ALERT);
        assertTrue(app.activity() instanceof MessagesActivity);
        assertTrue(app.texts().contains("Your lab results"));
        app.back();
        // Reading the message clears only its own badge, and the results badge stays at 1.
        assertNull(CustomSpringboardActivityTest.badge(app, "Messages"));
        assertEquals("1", CustomSpringboardActivityTest.badge(app, "Test Results"));

        app.tap("alertFrame").tap("interface epic.mychart.android.library.api.alerts.IWPOutpatientLabsAlert - " + LAB_ALERT);
        assertTrue(app.activity() instanceof TestResultDetailActivity);
        app.back();
        assertNull(CustomSpringboardActivityTest.badge(app, "Test Results"));
        // The server now marks R101, the one result left new, as not new.
        assertFalse(record("results", "R101").get("isNew").getAsBoolean());
    }

    @Test
    public void financialAssistanceAlertOpensItsPageWhichReadsTheLetter() throws Exception
    {
        app.tap("alertFrame").tap("interface epic.mychart.android.library.api.alerts.IWPNewFinancialAssistanceLettersAlert - You have a new financial assistance letter.");
        assertTrue(app.activity() instanceof WebFinancialAssistanceActivity);
        // The URL doubles as the failure message, so a mismatch shows which page opened.
        assertTrue(app.webUrl(), app.webUrl().contains("mode=financialassistance"));

        // The letter is marked read only once the page reports it has loaded.
        app.webLoaded();
        assertFalse(record("financialAssistanceLetters", "FA1").get("unread").getAsBoolean());
    }

    @Test
    public void alertsNotAskedForWhileLoggingOutEndTheLoadAsFailed()
    {
        final List<IWPPatient> failed = new ArrayList<>();
        // sIsLoggingOut is static, so it is set back to false after the load and does not carry
        // into other tests.
        CustomAsyncTask.sIsLoggingOut = true;
        // One patient is passed, so exactly one failure callback is expected, and any success call
        // fails the test.
        AlertsService.loadPatientsAlerts(app.activity(), Collections.<IWPPatient>singletonList(Session.getPatientAtIndex(0)), new AlertsService.IPatientsAlertsCallback()
        {
            @Override
            public void onAlertsLoadSuccess(List<Alert> alerts)
            {
                throw new AssertionError();
            }

            @Override
            public void onAlertsLoadFailed(IWPPatient patient, CallInformation callInfo)
            {
                failed.add(patient);
            }
        });
        // idle runs the queued task and its callback before the flag is cleared.
        app.idle();
        CustomAsyncTask.sIsLoggingOut = false;
        assertEquals(1, failed.size());
    }

    @Test
    public void libraryAlertPopupOpensTheAlertsScreen()
    {
        // Taps Home and then Not Now, after which the screen lists each alert by its title.
        app.tap("Home").tap("Not Now");
        String screen = app.screen();
        assertTrue(screen, screen.contains("wp_fragment_main_alert_item_title: " + MESSAGE_ALERT));
        // Tapping the lab alert's text opens the result detail.
        app.tap(LAB_ALERT);
        assertTrue(app.activity() instanceof TestResultDetailActivity);
    }
}
