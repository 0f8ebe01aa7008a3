/*
 * Drives the host app end to end through HostDriver to open a typed-in custom web mode, then
 * checks the resulting CustomWebModeJumpActivity. The checks cover its title and URL, the token
 * the fake server issued for it, the extra HTTP headers passed to the WebView, the session cookie,
 * and which cookies survive closing. The header fields and the cookie white list are static on
 * WPAPIWebViewManager, so stop clears both before stopping the driver.
 */
package epic.mychart.android.library.springboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import epic.mychart.android.library.api.webview.WPAPIWebViewManager;

@RunWith(RobolectricTestRunner.class)
public class CustomWebModeJumpActivityTest
{
    private HostDriver _app;

    @After
    public void stop()
    {
        WPAPIWebViewManager.removeAllHttpHeaderFields();
        WPAPIWebViewManager.clearAllCookiesFromWhiteList();
        _app.stop();
    }

    @Test
    public void aModeTypedInOpensTheServersPageWithTheHostsHeadersAndKeepsItsWhiteListedCookies() throws Exception
    {
        _app = HostDriver.start();
        // Added to the white list before the mode opens, so that this device cookie is the one
        // kept when the activity closes.
        WPAPIWebViewManager.addCookieToWhiteList("MyChartDevice");
        _app.login("alice", "alice-pw1").scroll("Custom Headers").tap("Custom Headers");
        _app.type("custom_header_name", "X-Clinic-Site").type("custom_header_value", "north").tap("custom_header_set");
        // Confirms the host registered the header before the mode opens, since the WebView's load
        // is later checked for exactly this header.
        assertEquals("X-Clinic-Site: north", ((TextView) _app.find("custom_headers_list")).getText().toString());
        _app.back().scroll("Custom Mode").tap("Custom Mode").type("custom_mode_entry", "Letters").tap("Open");

        assertTrue(_app.activity() instanceof CustomWebModeJumpActivity);
        assertEquals("Letters", _app.activity().getTitle().toString());
        // The URL carries mode twice: custommode first, then the typed mode after a 36-character
        // token of hex digits and dashes.
        assertTrue(_app.webUrl(), _app.webUrl().matches(".*/MyChart/inside\\.asp\\?mode=custommode&token=([-0-9a-f]{36})&mode=Letters&lang=.*"));
        // Pulls that token out of the URL to look up the record the fake server stored when it
        // issued the token.
        String token = _app.webUrl().replaceAll(".*token=([-0-9a-f]{36}).*", "$1");
        JsonObject issued = _app.server.state.getAsJsonObject("webTokens").getAsJsonObject(token);
        assertEquals("Letters", issued.get("mode").getAsString());
        // Robolectric's WebView shadow records the extra headers passed on the last load, and only
        // the host's custom header is expected there.
        assertEquals(Collections.singletonMap("X-Clinic-Site", "north"), shadowOf(_app.shown(WebView.class)).getLastAdditionalHttpHeaders());

        // The server's page works as the letters page does.
        _app.webLoaded().webLink("New: After your visit on May 1");
        assertFalse(_app.server.state.getAsJsonObject("letters").getAsJsonArray("P1").get(0).getAsJsonObject().get("unread").getAsBoolean());
        String site = _app.server.baseUrl();
        // The session cookie's value equals the web token, which ties the cookie jar to the token
        // the server issued.
        assertTrue(CookieManager.getInstance().getCookie(site), CookieManager.getInstance().getCookie(site).contains("MyChartSession=" + token));

        // Closing clears the site's cookies but those on the white list.
        _app.webLink("Done");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        String kept = CookieManager.getInstance().getCookie(site);
        // The white-listed device cookie stays with its value, while no remaining cookie carries
        // the token.
        assertTrue(kept, kept.contains("MyChartDevice=P1") && !kept.contains(token));
    }
}
