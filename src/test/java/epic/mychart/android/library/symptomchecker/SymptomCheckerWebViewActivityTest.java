/*
 * Drives the symptom checker screen end to end through the test host, which logs in and opens the
 * screen before each test and stops after it. One test follows the page's links out to native
 * screens and back. It also checks that answers sent to the care team land in the patient's inbox
 * in the server's state, already marked read. The other test follows the close sequence: the page
 * is asked to handle closing first, and when it answers null the app loads the logout path. That
 * logout ends the screen and removes one web token.
 */
package epic.mychart.android.library.symptomchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;

@RunWith(RobolectricTestRunner.class)
public class SymptomCheckerWebViewActivityTest
{
    /**
     * A fresh host per test, started in start and stopped in stop, so no screen or server state
     * carries over between tests.
     */
    private HostDriver _app;

    @Before
    public void start() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").tap("Symptom Checker");
    }

    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void itsLinksOpenTheVisitsAndTheCareTeamsAdviceInTheApp() throws Exception
    {
        assertTrue(_app.activity() instanceof SymptomCheckerWebViewActivity);
        // The token must be 36 characters of hex digits and dashes, the length of a UUID in text
        // form. The feature flag is read from the same utility the app uses, so the pattern
        // follows whatever it returns.
        assertTrue(_app.webUrl(), _app.webUrl().matches(".*/MyChart/inside\\.asp\\?mode=symptomchecker&token=[-0-9a-f]{36}&isXorgFeatureAvailable="
                + TelemedicineUtil.isXorgFeatureAvailable() + "&lang=.*"));

        _app.webLink("Cough").webLink("See your visits");
        assertTrue(_app.activity() instanceof AppointmentsActivity);
        _app.back();
        assertTrue(_app.activity() instanceof SymptomCheckerWebViewActivity);

        _app.webLink("Check another symptom").webLink("Rash").webLink("Send my answers to my care team");
        // The last entry of P1's message list on the server is the newest, so it is the one the
        // send just added.
        JsonArray inbox = _app.server.state.getAsJsonObject("messages").getAsJsonArray("P1");
        JsonObject advice = inbox.get(inbox.size() - 1).getAsJsonObject();
        assertEquals("Your symptom check: Rash", advice.get("subject").getAsString());
        assertTrue(_app.activity() instanceof MessagesActivity);
        assertTrue(_app.texts(), _app.texts().contains("Keep the rash clean and dry. A nurse will look at your answers and write to you."));
        // The message has already been opened on screen, so the server must count it as read.
        assertFalse(advice.get("unread").getAsBoolean());
    }

    @Test
    public void closingTellsThePageFirstAndThenLogsOutOfTheWeb() throws Exception
    {
        _app.webLoaded().tap("wp_webview_close");
        WebView page = _app.shown(WebView.class);
        // Closing first runs the page's own close hook through JavaScript, and the screen stays
        // open until the page answers.
        assertEquals("$$WPSelfTriageUtil.OnMobileClose()", shadowOf(page).getLastEvaluatedJavascript());
        assertTrue(_app.activity() instanceof SymptomCheckerWebViewActivity);

        // The page has no such function: its answer is null. Then the app asks it for the logout path.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        _app.idle();
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("Android.getUriPath(makeLink('Home/Logout'))"));
        // Counted before the logout so the last check can see that exactly one token is dropped.
        int tokens = _app.server.state.getAsJsonObject("webTokens").size();
        // Plays the page's reply to the injected call, handing back a path that the app then
        // resolves against the server's base address.
        _app.web("javascript:Android.getUriPath('/MyChart/Home/Logout')", null);
        assertEquals(_app.server.baseUrl() + "/MyChart/Home/Logout", shadowOf(page).getLastLoadedUrl());

        // The logout leads to the bye page, which ends the screen; the page's token is no longer good.
        _app.webLoaded();
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        assertEquals(tokens - 1, _app.server.state.getAsJsonObject("webTokens").size());
    }
}
