/*
 * Runs each token-opened web flow and checks three things: the page address through url(), the
 * screen reached afterwards, and what the server state stored through visit(). The first test must
 * keep its order, since check-in has to finish before the visit screen offers questionnaires. Both
 * of those pages are left through the finish-later button, which returns to the visit screen. The
 * second test starts on the home screen, follows the On My Way page's directions link out to a map
 * app, then books an on-demand video visit from its scheduling page.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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
 * The web pages opened with a login token: e-check-in, the steps after it and the visit's
 * questionnaires, On My Way, and a video visit now. Each opens its mode's page, and the address
 * the page ends on finishes the flow.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCheckInOnlineActivityTest
{
    /**
     * Saved when the test instance is built, before setUp changes the default, so that tearDown
     * can restore it.
     */
    private final TimeZone _deviceZone = TimeZone.getDefault();
    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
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
    public void checkInThenTheQuestionnairesThenTheStepsAfter() throws Exception
    {
        _app.activity().startActivity(WPAPIAppointments.makeFutureAppointmentIntent(_app.activity(), "1001"));
        _app.idle();
        answerArrivalPrompt();
        // Questionnaires wait until the patient has checked in.
        assertTrue(!_app.texts().contains("Questionnaires"));
        _app.tap("Begin");
        assertEquals("WebCheckInOnlineActivity", _app.activity().getClass().getSimpleName());
        assertTrue(url(), url().contains("mode=Echeckin") && url().contains("csn=1001"));
        // Following the submit link records the check-in, and finish later then leaves the web
        // page and lands back on the visit screen.
        _app.webLink("Submit eCheck-In").tap("wp_webview_finishlater");
        answerArrivalPrompt();
        // The server's echeckin field for this visit reads 5 once the submit link has been
        // followed.
        assertEquals(5, visit("1001").get("echeckin").getAsInt());

        assertEquals("FutureAppointmentActivity", _app.activity().getClass().getSimpleName());
        assertTrue(_app.texts().contains("Questionnaires"));
        _app.tap("Begin");
        assertEquals("WebAppointmentQuestionnairesActivity", _app.activity().getClass().getSimpleName());
        assertTrue(url(), url().contains("mode=AppointmentQuestionnaires") && url().contains("csn=1001"));
        _app.webLink("Submit questionnaires").tap("wp_webview_finishlater");
        answerArrivalPrompt();
        // Only the first questionnaire of the visit is checked for its filled flag.
        assertTrue(visit("1001").getAsJsonArray("questionnaires").get(0).getAsJsonObject().get("filled").getAsBoolean());

        // The steps page is left by its own script, which does not run here.
        assertEquals("FutureAppointmentActivity", _app.activity().getClass().getSimpleName());
        _app.tap("Additional Steps");
        assertEquals("WebPostCheckInOnlineActivity", _app.activity().getClass().getSimpleName());
        assertTrue(url(), url().contains("mode=ApptDetails") && url().contains("csn=1001"));
        _app.webLink("Finish the additional steps");
        assertTrue(!visit("1001").get("additionalSteps").getAsBoolean());
    }

    @Test
    public void onMyWayGivesDirectionsAndAVideoVisitNowOpensTheVisit() throws Exception
    {
        IntentFilter map = new IntentFilter(Intent.ACTION_VIEW);
        map.addDataScheme("geo");
        // Given to otherApp so the directions intent that the On My Way page sends has somewhere
        // to go. The intent is then read back from _app.external.
        _app.otherApp(map);
        // On My Way is reached from the screen shown after login, not from a visit, so the view is
        // scrolled until the button appears.
        _app.scroll("On My Way").tap("On My Way");
        answerArrivalPrompt();
        assertTrue(url(), url().contains("mode=OnMyWay"));
        _app.webLink("Directions to Springfield Family Medicine");
        Intent directions = _app.external.get(_app.external.size() - 1);
        assertEquals("geo", directions.getData().getScheme());
        // The query is percent-encoded in the intent, so it is decoded before comparing. A geo:0,0
        // URI with q= asks the map to search for the address rather than go to coordinates.
        assertTrue(directions.getDataString(), Uri.decode(directions.getDataString()).startsWith("geo:0,0?q=100 Main Street, Springfield, IL"));
        // Closing the web page brings back the screen that holds Video Visit Now.
        _app.tap("wp_webview_close");

        _app.scroll("Video Visit Now").tap("Video Visit Now");
        assertTrue(url(), url().contains("mode=Scheduling") && url().contains("workflow=OnDemandTelehealth"));
        _app.webLink("Start a video visit now");
        // Starting the video visit leaves the web page for the new visit's own screen.
        assertEquals("FutureAppointmentActivity", _app.activity().getClass().getSimpleName());
        String screen = _app.texts();
        assertTrue(screen, screen.contains("On Demand Video Visit"));
        assertTrue(screen, screen.contains("On Demand"));
    }

    private void answerArrivalPrompt()
    {
        // Screens after login ask about checking in on arrival until the patient answers.
        if (_app.showingDialog() != null)
        {
            _app.tap("Don't Allow");
        }
    }

    /**
     * Reads the last address loaded into the current activity's WebView through Robolectric's
     * shadow, so a web activity must be on top when it is called.
     */
    private String url()
    {
        return shadowOf((WebView) _app.activity().findViewById(R.id.WebView_WebView)).getLastLoadedUrl();
    }

    /**
     * Returns the first P1 visit in the server state with this csn, or null when none matches.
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
