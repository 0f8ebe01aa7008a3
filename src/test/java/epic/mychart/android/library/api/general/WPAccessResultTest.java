/*
 * Drives the host app against its fake server to check what the public API's access checks, intent
 * makers and alert fetches report. The first test removes a feature flag and two security points
 * before login. The second checks that a logout turns every answer into NOT_AUTHENTICATED. The
 * shared alert callback only records results, so each test can check after idle() what arrived,
 * what failed and in what order.
 */
package epic.mychart.android.library.api.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.api.alerts.IWPAlert;
import epic.mychart.android.library.api.alerts.WPAPIAlerts;
import epic.mychart.android.library.api.healthreminders.WPAPIHealthReminders;
import epic.mychart.android.library.api.letters.WPAPILetters;
import epic.mychart.android.library.api.messages.WPAPIMessages;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;
import epic.mychart.android.library.api.springboard.WPAPISpringboard;
import epic.mychart.android.library.api.testresults.WPAPITestResults;
import epic.mychart.android.library.messages.MessagesActivity;

/** What the public API's access checks and intent makers give a host app, from what the server allows. */
@RunWith(RobolectricTestRunner.class)
public class WPAccessResultTest
{
    private HostDriver app;
    /**
     * One "patient name: error type" entry for each onAlertsFailed call, in call order.
     */
    private final List<String> failures = new ArrayList<>();
    /**
     * Each alert list handed to onAlertsReceived, one entry per successful fetch.
     */
    private final List<List<IWPAlert>> received = new ArrayList<>();

    /**
     * Shared by both tests; it stores results instead of asserting, so counts and order are
     * checked once the work has run.
     */
    private final WPAPIAlerts.IWPAlertsCallback callback = new WPAPIAlerts.IWPAlertsCallback()
    {
        @Override
        public void onAlertsReceived(List<IWPAlert> alerts)
        {
            received.add(alerts);
        }

        @Override
        public void onAlertsFailed(IWPPatient patient, WPError error)
        {
            failures.add(patient.getName() + ": " + error.getErrorType());
        }
    };

    @Before
    public void start() throws Exception
    {
        // Each test gets its own driver and server state, so the edits made by one test do not
        // reach the other.
        app = HostDriver.start();
    }

    @After
    public void stop()
    {
        app.stop();
    }

    @Test
    public void aServerWithoutAFeatureOrASecurityPointDeniesIt()
    {
        JsonObject org = app.server.state.getAsJsonObject("org");
        // Setting the "2018" feature field to "0" is what makes the letters check below report
        // MISSING_SERVER_UPDATE.
        org.getAsJsonObject("features").addProperty("2018", "0");
        JsonArray points = org.getAsJsonArray("securityPoints");
        // parseString turns the quoted text into a JSON string equal to the array's element, so
        // remove(JsonElement) finds it by value.
        points.remove(JsonParser.parseString("\"LABS\""));
        points.remove(JsonParser.parseString("\"ALERTS\""));
        // The org is edited before bob logs in, so his session is built from the reduced features
        // and points.
        app.login("bob", "bob-pw1");
        Context context = app.activity();

        assertEquals(WPAccessResult.MISSING_SECURITY, WPAPITestResults.accessResultForTestResultsList());
        assertNull(WPAPITestResults.makeTestResultsListIntent(context));
        assertEquals(WPAccessResult.MISSING_SERVER_UPDATE, WPAPILetters.accessResultForLetters());
        assertNull(WPAPILetters.makeLettersIntent(context));
        // Replaced by To Do, but still there.
        assertEquals(WPAccessResult.FEATURE_DEPRECATED, WPAPIHealthReminders.accessResultForHealthReminders());
        // Unlike the denied features, which return null, a deprecated feature still gets an
        // intent.
        assertNotNull(WPAPIHealthReminders.makeHealthRemindersIntent(context));
        assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPIMessages.accessResultForMessageList());
        assertEquals(MessagesActivity.class.getName(), WPAPIMessages.makeMessageListIntent(context).getComponent().getClassName());

        // Neither patient's alerts may be read: each fails at once and nothing is asked of the server.
        int requests = app.server.requests.size();
        WPAPIAlerts.getAlertsForPatients(context, WPAPIPatientManager.getPatients(), callback);
        // Runs the pending work on the main looper, so any callback the fetch posted has run
        // before the checks.
        app.idle();
        assertEquals("[Bob Baker: MISSING_SECURITY, Casey Baker: MISSING_SECURITY]", failures.toString());
        assertTrue(received.isEmpty());
        // An unchanged request count shows that both denials were decided on the device.
        assertEquals(requests, app.server.requests.size());
        assertFalse(app.find("alertFrame").isShown());
    }

    @Test
    public void afterLogoutNothingIsAllowed()
    {
        app.login("alice", "alice-pw1");
        Context context = app.activity();
        assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPISpringboard.accessResultForSpringboard());
        IWPPatient alice = WPAPIPatientManager.getCurrentPatient();
        WPAPIAlerts.getAlertsForPatient(context, alice, callback);
        app.idle();
        // Exactly one list arrives for alice, which shows the callback works when access is
        // allowed.
        assertEquals(1, received.size());

        app.menu("Log Out");
        assertEquals(WPAccessResult.NOT_AUTHENTICATED, WPAPISpringboard.accessResultForSpringboard());
        assertNull(WPAPISpringboard.makeSpringboardIntent(context));
        assertEquals(WPAccessResult.NOT_AUTHENTICATED, WPAPITestResults.accessResultForTestResultsList());
        assertEquals(WPAccessResult.NOT_AUTHENTICATED, WPAPIAlerts.accessResultForAlerts(alice));
        // No idle() follows this call, so the NOT_AUTHENTICATED failure must be reported before
        // the call returns.
        WPAPIAlerts.getAlertsForPatient(context, alice, callback);
        assertEquals("[Alice Able: NOT_AUTHENTICATED]", failures.toString());
    }
}
