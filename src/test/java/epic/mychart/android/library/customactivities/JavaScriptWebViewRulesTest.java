/*
 * Checks the address rules of the JavaScript web view screen without running it: the activity is
 * only created, and its parse and decision methods are called directly. The login token answer
 * sets the base URL, with XML entities decoded, and the form data posted with it. The hosts the
 * answer lists and the base URL's own host load inside the screen, and other addresses go to the
 * browser. A second test covers which pages count as valid and which end the screen.
 */
package epic.mychart.android.library.customactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules by which the web pages' screens judge the addresses their pages go to. */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptWebViewRulesTest
{
    /**
     * The activity is built with get() and no lifecycle calls, so no page loads and the tests call
     * its methods directly.
     */
    private final JavaScriptWebViewActivity _screen = Robolectric.buildActivity(JavaScriptWebViewActivity.class).get();

    @Test
    public void theTokensAllowedHostsAndTheAddressesOwnHostLoadInPlaceAndOthersGoToTheBrowser()
    {
        _screen.parseLoginTokenResponse("<GetMyChartLoginTokenResponse xmlns=\"urn:Epic-com:MyChartMobile.2015.Services\">"
                + "<RedirectURL>https://Portal.example.org/MyChart/inside.asp?mode=Letters&amp;token=t1</RedirectURL>"
                + "<IsSsoPost>true</IsSsoPost><AllowedHosts><string>forms.example.org</string></AllowedHosts>"
                + "<SSOParams><Parameter><Name>sso</Name><Value>a b</Value></Parameter></SSOParams></GetMyChartLoginTokenResponse>");
        // The &amp; in the XML comes back as a plain &.
        assertEquals("https://Portal.example.org/MyChart/inside.asp?mode=Letters&token=t1", _screen._baseUrl);
        // The space in the parameter value is encoded, and the replace lets either %20 or + pass
        // the check.
        assertEquals("sso=a+b", _screen._postData.replace("%20", "+"));

        // Host matching ignores case: the base URL's host is spelled Portal, and the allowed host
        // forms is spelled FORMS below.
        assertFalse(_screen.shouldLaunchExternalPage("https://portal.example.org/MyChart/inside.asp?mode=letters&id=L1"));
        assertFalse(_screen.shouldLaunchExternalPage("https://FORMS.example.org/intake"));
        // Only exact hosts match, so a subdomain of the base host or its parent domain both go out
        // to the browser.
        assertTrue(_screen.shouldLaunchExternalPage("https://www.example.org/health/letters"));
        assertTrue(_screen.shouldLaunchExternalPage("https://example.org/"));
        // Documents go to another app even on an allowed host, but only when the address ends so.
        assertTrue(_screen.shouldLaunchExternalPage("https://portal.example.org/MyChart/Letter.PDF"));
        // With a query after .pdf, the address no longer ends in the extension, so it stays inside
        // the screen.
        assertFalse(_screen.shouldLaunchExternalPage("https://portal.example.org/MyChart/letter.pdf?id=1"));
    }

    @Test
    public void errorPagesAndBarePagesAreNotValidAndTheByePageOrALogoutEndsTheScreen()
    {
        assertTrue(_screen.isValidPage("https://h/MyChart/inside.asp?mode=Letters"));
        // Both err.asp and default.asp with no query are rejected, while default.asp with any
        // query is accepted.
        assertFalse(_screen.isValidPage("https://h/MyChart/err.asp?mode=Letters"));
        assertFalse(_screen.isValidPage("https://h/MyChart/default.asp"));
        assertTrue(_screen.isValidPage("https://h/MyChart/default.asp?action=x"));
        // Only the first of the modes names the error page.
        assertFalse(_screen.isValidPage("https://h/MyChart/inside.asp?mode=ERROR,letters"));
        assertTrue(_screen.isValidPage("https://h/MyChart/inside.asp?mode=letters,error"));
        // An address with no path at all is not valid.
        assertFalse(_screen.isValidPage("https://h"));

        // Bye.asp ends the screen, and so does default.asp with Action=Logout; mode=logout on
        // inside.asp does not, and neither does a bare host.
        assertTrue(_screen.shouldFinishPage("https://h/MyChart/Bye.asp"));
        assertTrue(_screen.shouldFinishPage("https://h/MyChart/default.asp?Action=Logout"));
        assertFalse(_screen.shouldFinishPage("https://h/MyChart/inside.asp?mode=logout"));
        assertFalse(_screen.shouldFinishPage("https://h/"));
    }
}
