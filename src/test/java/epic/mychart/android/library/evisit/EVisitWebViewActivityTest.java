/*
 * Takes a logged-in user into the E-Visit screen and through one e-visit workflow, and checks how
 * back behaves before and after the workflow completes. It also checks how the page's own close
 * link ends the screen. The server state records each started e-visit under the patient, so the
 * same array reference grows from one entry to two during the test. The driver is created inside
 * the test and stopped after it.
 */
package epic.mychart.android.library.evisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EVisitWebViewActivityTest
{
    private HostDriver _app;

    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void startingAnEVisitCompletesTheWorkflowSoBackThenCloses() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").scroll("E-Visit").tap("E-Visit");
        assertTrue(_app.activity() instanceof EVisitWebViewActivity);
        assertEquals("E-Visit", _app.activity().getTitle().toString());
        // The start address carries a 36-character token made of hex digits and dashes, followed
        // by a language parameter.
        assertTrue(_app.webUrl(), _app.webUrl().matches(".*/MyChart/inside\\.asp\\?mode=evisit&token=[-0-9a-f]{36}&lang=.*"));

        // While the workflow runs, back asks the page for a previous step and stays.
        _app.webLoaded().back();
        assertTrue(_app.activity() instanceof EVisitWebViewActivity);

        _app.webLink("Sinus and cold symptoms");
        JsonArray started = _app.server.state.getAsJsonObject("evisits").getAsJsonArray("P1");
        assertEquals(1, started.size());
        assertEquals("Sinus and cold symptoms", started.get(0).getAsJsonObject().get("reason").getAsString());
        // Choosing a reason records one e-visit on the server and changes the address to end with
        // the complete marker; the back check that follows runs in this state.
        assertTrue(_app.webUrl(), _app.webUrl().endsWith("&moworkflow=complete"));

        // The workflow is complete: back closes the screen at once.
        _app.back();
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);

        // The page's own close link says what happened.
        _app.scroll("E-Visit").tap("E-Visit").webLink("Urinary symptoms").webLink("Done");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        assertEquals("Your e-visit was sent.", ShadowToast.getTextOfLatestToast());
        // started is the same array held in the server state, so it now holds both e-visits.
        assertEquals(2, started.size());
    }
}
