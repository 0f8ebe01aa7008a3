/*
 * Taps feature links inside a message body and checks where they lead. With no listener set, the
 * app opens the linked feature. A listener set through the public API receives the address
 * instead, and the screen stays where it is. A feature whose security point the organization lacks
 * is refused with a message. The third test calls the parsing helpers directly: links are matched
 * from the start of the text without regard to case, a bracketed suffix is ignored, and the result
 * is null while no one is logged in.
 */
package epic.mychart.android.library.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.api.general.WPAPIDeepLinkManager;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.testresults.TestResultsActivity;

/** Links to the app's features in the organization's texts, here a message's body. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkManagerTest
{
    private HostDriver _app;

    @Before
    public void start() throws Exception
    {
        _app = HostDriver.start();
    }

    @After
    public void stop()
    {
        // The listener is held statically, so it is cleared here to keep it from carrying into the
        // next test.
        DeepLinkManager.setDeepLinkActionListener(null);
        _app.stop();
    }

    private HostDriver openLabMessage()
    {
        return _app.login("alice", "alice-pw1").tap("Messages").tap("Your lab results");
    }

    @Test
    public void aLinkInAMessageOpensItsFeatureUnlessTheHostTakesItOver()
    {
        openLabMessage().tapLink("MessageBody_MessageBody", "your test results");
        assertTrue(_app.activity() instanceof TestResultsActivity);

        _app.back();
        Class<?> message = _app.activity().getClass();
        List<String> taken = new ArrayList<>();
        // The listener is set on the public API class, and it takes over the next link tap.
        WPAPIDeepLinkManager.setDeepLinkActionListener(url -> taken.add(url));
        _app.tapLink("MessageBody_MessageBody", "your test results");
        // The screen is unchanged, and the listener received the one address.
        assertEquals(message, _app.activity().getClass());
        assertEquals(1, taken.size());
        assertTrue(taken.get(0).startsWith("epichttp://labs"));
    }

    @Test
    public void aLinkToAFeatureWithoutItsSecurityPointIsRefused()
    {
        // LABS is removed from the organization's security points before login; the break stops
        // the loop right after the removal, because going on through a changed array would throw.
        JsonArray points = _app.server.state.getAsJsonObject("org").getAsJsonArray("securityPoints");
        for (JsonElement point : points)
        {
            if (point.getAsString().equals("LABS"))
            {
                points.remove(point);
                break;
            }
        }
        Class<?> message = openLabMessage().activity().getClass();
        _app.tapLink("MessageBody_MessageBody", "your test results");
        assertEquals(message, _app.activity().getClass());
        assertTrue(_app.texts().contains("You do not have access to this feature."));
    }

    @Test
    public void linksAreReadFromTheirStartWithoutCaseOrParameters()
    {
        // Before login the helper returns null, even for a known link.
        assertNull(DeepLinkManager.getBaseFeatureFromUrl("epichttp://labs"));
        _app.login("alice", "alice-pw1");
        assertEquals(BaseFeatureType.TEST_RESULTS_LIST, DeepLinkManager.getBaseFeatureFromUrl("EPICHTTP://Labs[naid-1234]"));
        // A path after the feature name gives UNSUPPORTED, and text before the scheme gives null,
        // because links are read from their first character.
        assertEquals(BaseFeatureType.UNSUPPORTED, DeepLinkManager.getBaseFeatureFromUrl("epichttp://labs/recent"));
        assertNull(DeepLinkManager.getBaseFeatureFromUrl("see epichttp://labs"));
        // An unknown feature makes the launch fail as unsupported.
        assertEquals(DeepLinkManager.DeepLinkLaunchResult.LaunchFailedUnsupported,
                DeepLinkManager.launchActivityForDeepLink(_app.activity(), "epichttp://nothing"));
    }
}
