/*
 * Checks the rules around Share Everywhere through a HostDriver that runs the host app against a
 * scripted server under Robolectric. It covers the access result before login, without the server
 * feature and after logout, and the countdown's minute-and-second text as the main looper's clock
 * is advanced. It also checks the screen left behind when the server refuses the token request.
 * Each test starts its own driver into the shared field, and the @After method stops it.
 */
package com.brivitra.patientengagement.shareeverywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.patientengagement.core.session.ContextProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.shareeverywhere.WPAPIShareEverywhere;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.Session;

/** The rules Share Everywhere rests on: who may use it, the countdown's text, a refused request. */
@RunWith(RobolectricTestRunner.class)
public class ShareEverywhereRulesTest
{
    /**
     * Started anew by each test and stopped after it.
     */
    private HostDriver _app;

    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void accessNeedsALoginAndTheServersFeature() throws Exception
    {
        _app = HostDriver.start();
        // With no one logged in, the API answers NOT_AUTHENTICATED.
        assertEquals(WPAccessResult.NOT_AUTHENTICATED, WPAPIShareEverywhere.accessResultForShareEverywhere());

        // Every 2017 feature but Share Everywhere (131072).
        _app.server.state.getAsJsonObject("org").getAsJsonObject("features").addProperty("2017", String.valueOf(~131072L));
        _app.login("alice", "alice-pw1");
        // The bit cleared in the features string before login yields MISSING_SERVER_UPDATE, and
        // with it the home screen has no entry and the intent factory returns null.
        assertEquals(WPAccessResult.MISSING_SERVER_UPDATE, WPAPIShareEverywhere.accessResultForShareEverywhere());
        assertNull(_app.find("Share Everywhere"));
        assertNull(WPAPIShareEverywhere.makeShareEverywhereIntent(_app.activity()));

        _app.menu("Log Out");
        // After logout the answer is NOT_AUTHENTICATED again, not MISSING_SERVER_UPDATE, so a
        // missing login is reported ahead of a missing feature.
        assertEquals(WPAccessResult.NOT_AUTHENTICATED, WPAPIShareEverywhere.accessResultForShareEverywhere());
    }

    @Test
    public void theCountdownShowsMinutesAndTwoDigitSeconds() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1");
        // 1 min 9.9 s ahead: shown as 1:09 (or a second or so less as the screen opens), the part second dropped.
        Date expiration = new Date(System.currentTimeMillis() + 69900);
        // Opens the token screen directly with a made-up code rather than through the server, so
        // the expiration is known to the millisecond.
        _app.activity().startActivity(ComponentActivity.makeIntent(_app.activity(), ShareEverywhereTokenFragment.newInstance(
                "123456", expiration, "Dr. Lee", ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getCurrentPatient()))));
        _app.idle();
        // (?s) lets .* run across the line breaks between the screen's texts, and the \s after the
        // seconds keeps a longer number from matching.
        assertTrue(_app.texts(), _app.texts().matches("(?s).*Expires in 1:0\\d\\s.*"));

        // Advancing the main looper's clock by 60 s runs the countdown's pending ticks: 69.9 s
        // less 60 leaves 9.9 s, shown as 0:09 or just under.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(_app.texts(), _app.texts().matches("(?s).*Expires in 0:0\\d\\s.*"));
    }

    @Test
    public void aRefusedRequestShowsAnErrorAndLetsThePersonAskAgain() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").tap("Share Everywhere");
        _app.screen(); // a toast from before is not this request's
        // With the server's tickets cleared, the session's ticket is stale, so the token request
        // fails.
        _app.server.tickets.clear();
        _app.tap("Share My Record").type("wp_share_everywhere_alert_edittext", "Dr. Lee").tap("Request Code");

        String screen = _app.screen();
        assertTrue(screen, screen.contains("toast: Something went wrong while talking to the server."));
        // A failed request shows no countdown card, keeps the request button enabled for another
        // try, and stores no token on the server.
        assertTrue(screen, !screen.contains("Expires in"));
        assertTrue(_app.find("wp_share_everywhere_request_token_button").isEnabled());
        assertNull(_app.server.state.get("shareTokens"));
    }
}
