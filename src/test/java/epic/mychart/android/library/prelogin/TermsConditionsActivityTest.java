/*
 * Checks the screens that hold a login until new terms or a proxy disclaimer are accepted.
 * shownTerms reads back the HTML the terms WebView was last given, so the tests check the content
 * directly. The first test declines new terms, then accepts them and logs in again. The second
 * goes through the disclaimer prompt for a proxy account.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.PreLoginMainActivity;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.GenericUtil;

/** New terms, or a proxy disclaimer, to accept before the login goes on. */
@RunWith(RobolectricTestRunner.class)
public class TermsConditionsActivityTest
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

    private String shownTerms()
    {
        WebView terms = (WebView) _app.find("TermsConditions_Text");
        // The terms arrive as data loaded with a base URL and not as a page address, so the
        // shadow's last loadDataWithBaseURL call holds the HTML.
        return shadowOf(terms).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void declinedTermsLeaveAndAcceptedOnesAreNotAskedAgain()
    {
        _app.login("erin", "erin-pw1");
        assertTrue(_app.activity() instanceof TermsConditionsActivity);
        assertTrue(shownTerms().contains("<h1>Terms and Conditions</h1>"));

        _app.tap("TermsConditions_Decline");
        assertTrue(_app.activity() instanceof PreLoginMainActivity);
        assertFalse(GenericUtil.isLoggedIn());
        // Declining leaves the pending-terms mark on the server's user record and leaves the app
        // logged out.
        assertEquals("NEWTERMS", _app.server.user("erin").get("terms").getAsString());

        _app.login("erin", "erin-pw1").tap("TermsConditions_Accept");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        // Accepting removes the mark, which is why the next login after logging out skips the
        // terms.
        assertFalse(_app.server.user("erin").has("terms"));

        _app.menu("Log Out").login("erin", "erin-pw1");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
    }

    @Test
    public void aProxyAcceptsTheDisclaimerNamingThePatientsSheSees()
    {
        _app.login("gail", "gail-pw1");
        assertTrue(_app.texts().contains("Please read and accept the proxy disclaimer to continue."));
        _app.tap("OK");
        assertTrue(shownTerms().contains("You may see the records of <b>Casey Baker</b> because"));
        // The disclaimer text is fetched from the server before it is shown.
        assertTrue(_app.server.requests.contains("GET /./MyChart/proxyDisclaimer"));

        _app.tap("TermsConditions_Accept");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
    }
}
