/*
 * Runs the app against its test server to open the Letters web screen from the springboard. Each
 * test logs in and scrolls to the Letters entry first. letter() looks up a letter in the server's
 * state for patient P1, so a test can check what reading it changed. The tests cover reading a new
 * letter, an outside link that needs the person's consent, and a ticket the server no longer
 * knows.
 */
package epic.mychart.android.library.letters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebLettersActivityTest
{
    private HostDriver _app;

    @Before
    public void start() throws Exception
    {
        _app = HostDriver.start();
        // Scrolling brings the Letters entry, with its alert count, into view before each test.
        _app.login("alice", "alice-pw1").scroll("Letters");
    }

    @After
    public void stop()
    {
        _app.stop();
    }

    private JsonObject letter(String id)
    {
        // Walks patient P1's letters and returns the first with a matching id, or null if none
        // matches.
        for (JsonElement letter : _app.server.state.getAsJsonObject("letters").getAsJsonArray("P1"))
        {
            if (id.equals(letter.getAsJsonObject().get("id").getAsString()))
            {
                return letter.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void readingANewLetterTakesItsAlertAwayAndThePageClosesTheScreen() throws Exception
    {
        // The count of new letters, 1, follows the entry's description on its own line.
        assertTrue(_app.texts(), _app.texts().contains("Read letters from your care team\n1\n"));
        _app.tap("Letters");
        assertTrue(_app.activity() instanceof WebLettersActivity);
        // The page opens in the Letters mode with a 36-character token of hex digits and hyphens,
        // followed by a language parameter.
        assertTrue(_app.webUrl(), _app.webUrl().matches(".*/MyChart/inside\\.asp\\?mode=Letters&token=[-0-9a-f]{36}&lang=.*"));

        // Opening the new letter and letting its page finish loading marks it read on the server.
        _app.webLink("New: After your visit on May 1").webLoaded();
        assertFalse(letter("L1").get("unread").getAsBoolean());
        // The details page asked for the alerts anew; the page's own link closes the screen.
        _app.webLink("Done");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        _app.scroll("Letters");
        // After the screen closes, the count line is gone, so the alert count was refreshed.
        assertFalse(_app.texts(), _app.texts().contains("Read letters from your care team\n1\n"));
    }

    @Test
    public void aLinkOffTheOrgsHostsOpensInTheBrowserOnlyWhenThePersonAgrees() throws Exception
    {
        // Registers another app that handles https views, so opening the outside link has
        // somewhere to go.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("https");
        _app.otherApp(browser).tap("Letters").webLink("Flu season is here");
        _app.webLink("About your letters");
        assertTrue(_app.screen(), _app.texts().contains("https://www.example.org/health/letters is outside of LibraryChart. Open it in your browser?"));
        _app.tap("No");
        // Declining sends no intent and keeps the letters screen open.
        assertTrue(_app.external.isEmpty());
        assertTrue(_app.activity() instanceof WebLettersActivity);

        _app.webLink("About your letters").tap("Yes");
        assertEquals(Intent.ACTION_VIEW, _app.external.get(0).getAction());
        // Agreeing sends a VIEW intent with the link unchanged.
        assertEquals("https://www.example.org/health/letters", _app.external.get(0).getDataString());
        // A page had loaded in place, so the screen stays.
        assertTrue(_app.activity() instanceof WebLettersActivity);
    }

    @Test
    public void withAStaleTicketTheServerIssuesNoTokenAndTheScreenEndsAfterItsError() throws Exception
    {
        // With the server's tickets cleared, the session ticket is no longer recognised.
        _app.server.tickets.clear();
        _app.tap("Letters");
        // No web token was issued, so the server state never got a webTokens entry.
        assertFalse(_app.server.state.has("webTokens"));
        assertTrue(_app.screen(), _app.texts().contains("Access Denied"));
        // Dismissing the error with its Don't Send choice ends the letters screen.
        _app.tap("Don't Send");
        assertTrue(_app.screen(), _app.activity() instanceof CustomSpringboardActivity);
    }
}
