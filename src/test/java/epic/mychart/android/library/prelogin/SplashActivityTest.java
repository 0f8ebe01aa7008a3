/*
 * Checks how the splash screen reads the organizations phone book and refuses an app older than
 * its minimum version, and how version strings compare. minimumVersion writes the required version
 * into the server's organization data, which the splash fetches. The first test asks for a newer
 * version and then an equal one. The second calls MyChartManager.isValidVersion directly.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.PreLoginMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.customobjects.MyChartManager;

/** The library's own way in: the splash reads the phone book and holds back an app too old for it. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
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
        _app.stop();
    }

    private void minimumVersion(String version)
    {
        // This must be set before the splash runs, because the phone book is fetched again on each
        // visit.
        _app.server.state.getAsJsonObject("org").addProperty("minAndroidVersion", version);
    }

    @Test
    public void aPhoneBookAskingForANewerAppRefusesAndOneThatDoesNotOpensTheLogin()
    {
        // 9.1 is above the app's 8.7, so the update dialog shows and OK returns to the launcher.
        minimumVersion("9.1");
        _app.tap("prelogin_organizations_button").waitFor(1500);
        assertTrue(_app.activity() instanceof SplashActivity);
        assertTrue(_app.texts().contains("Update Required"));
        assertTrue(_app.texts().contains("This version of the app is no longer supported. Please update the app."));
        _app.tap("OK");
        assertTrue(_app.activity() instanceof PreLoginMainActivity);

        // 8.7 equals the app's version, which passes.
        minimumVersion("8.7");
        _app.tap("prelogin_organizations_button");
        // The login opens once both the phone book and the splash delay are done.
        assertTrue(_app.activity() instanceof SplashActivity);
        // Still on the splash right after the tap, the 1000 ms wait lets its delay run out.
        _app.waitFor(1000);
        assertTrue(_app.activity() instanceof LoginActivity);
        assertEquals("LibraryChart", _app.activity().getTitle().toString());
        assertTrue(_app.texts().contains("[Username]"));
        // There are two phone-book fetches, one per splash visit, so the refused visit's list is
        // not reused.
        assertEquals(2, _app.server.requests.stream().filter(r -> r.equals("GET /phonebook.xml")).count());
    }

    @Test
    public void versionsCompareAsNumbersOrPieceByPiece()
    {
        // The app is 8.7.
        assertTrue(MyChartManager.isValidVersion("8.7"));
        // 8.6.9 passes because its second piece, 6, is below 7, so the third piece does not count.
        assertTrue(MyChartManager.isValidVersion("8.6.9"));
        // A single piece, 1, is below 8.
        assertTrue(MyChartManager.isValidVersion("1"));
        // 8.7.1 fails because the first two pieces tie and the extra piece makes it newer.
        assertFalse(MyChartManager.isValidVersion("8.7.1"));
        assertFalse(MyChartManager.isValidVersion("8.8"));
        assertFalse(MyChartManager.isValidVersion("9"));
        // A number compares as one: 8.10 is 8.1.
        assertTrue(MyChartManager.isValidVersion("8.10"));
    }
}
