/*
 * Logs in as alice before each test and drives the host screens reached from the home screen.
 * Results are checked on screen, in the server's patient state or in the library's own state.
 * Personalize writes nickname, colour and photo, while eCheck-In and Custom Mode open web pages
 * whose URLs carry the mode and visit. The FDI link lookup shows a URL or a failure text, custom
 * headers refuse a reserved name, and the no-timeout screen keeps the session through idle time
 * that logs out elsewhere.
 */
package com.brivitra.librarychart.customspringboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.PreLoginMainActivity;
import com.brivitra.librarychart.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import epic.mychart.android.library.api.patient.WPAPIPatientManager;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.springboard.CustomWebModeJumpActivity;

/** The host's own screens reached from its home screen. */
@RunWith(RobolectricTestRunner.class)
public class HostScreensTest
{
    private HostDriver app;

    @Before
    public void start() throws Exception
    {
        app = HostDriver.start();
        app.login("alice", "alice-pw1");
    }

    @After
    public void stop()
    {
        app.stop();
    }

    /**
     * Alice's record P1 in the server state, looked up on each call so checks see the latest
     * writes.
     */
    private JsonObject alice()
    {
        return app.server.state.getAsJsonObject("patients").getAsJsonObject("P1");
    }

    @Test
    public void personalizeSetsNicknameColourAndPhoto()
    {
        app.menu("Personalize").type("nickname", "Ally");
        app.select("colorSelect", 2);
        // The expected colour is entry 2 of the branding portrait colour array, the same index
        // selected above; 0 is only the fallback if that entry is not a colour.
        int colour = app.activity().getResources().obtainTypedArray(R.array.Branding_PortraitColors).getColor(2, 0);
        app.tap("Save");
        assertEquals("Ally", alice().get("nickname").getAsString());
        assertEquals("Ally", WPAPIPatientManager.getCurrentPatient().getNickname());
        assertEquals(colour, WPAPIPatientManager.getCurrentPatient().getColor(app.activity()));

        app.menu("Personalize").tap("editImage");
        // After editImage the server holds a photo size above zero; deleteImage must drop the
        // field entirely.
        assertTrue(alice().get("photoBytes").getAsInt() > 0);
        app.tap("deleteImage");
        assertFalse(alice().has("photoBytes"));
        // Saving again without typing keeps the nickname.
        app.tap("Save");
        assertEquals("Ally", alice().get("nickname").getAsString());
    }

    @Test
    public void eCheckInFdiLinkAndCustomModeOpenTheirPages()
    {
        app.tap("eCheck-In").type("echeckin_csn", "1001").tap("eCheck-in");
        assertTrue(app.activity() instanceof WebCheckInOnlineActivity);
        // The page of a one-time login for the eCheck-in mode and the visit.
        assertTrue(app.webUrl(), app.webUrl().matches("(?i).*[?&]mode=echeckin&.*&csn=1001(&.*)?"));
        app.back();

        app.tap("FDI Link Test").type("fdi_test_id_entry", "PARTNER").tap("get_url_button");
        // A known link id resolves against the test server's base URL; an unknown one shows the
        // failure text in the same view.
        assertEquals(app.server.baseUrl() + "/partner/portal.html", ((TextView) app.find("fdi_test_id_url_view")).getText().toString());
        app.type("fdi_test_id_entry", "NOSUCHLINK").tap("get_url_button");
        assertEquals("Failed to get extensible link", ((TextView) app.find("fdi_test_id_url_view")).getText().toString());
        app.back();

        app.tap("Custom Mode").type("custom_mode_entry", "visitnotes").tap("Open");
        assertTrue(app.activity() instanceof CustomWebModeJumpActivity);
        // Both the custommode mode and the typed visitnotes mode must appear, in that order.
        assertTrue(app.webUrl(), app.webUrl().matches(".*[?&]mode=custommode&.*&mode=visitnotes(&.*)?"));
    }

    @Test
    public void customHeadersAreSetUnlessReserved()
    {
        app.tap("Custom Headers").type("custom_header_name", "X-Clinic").type("custom_header_value", "north").tap("custom_header_set");
        assertEquals("X-Clinic: north", ((TextView) app.find("custom_headers_list")).getText().toString());
        // A reserved name is refused with a toast rather than being set.
        app.type("custom_header_name", "User-Agent").type("custom_header_value", "other").tap("custom_header_set");
        String screen = app.screen();
        assertTrue(screen, screen.contains("toast: The header \"User-Agent\" is not allowed."));
        // Clearing leaves the list view with its empty-state text.
        app.tap("custom_header_clear");
        assertEquals("No custom headers are set.", ((TextView) app.find("custom_headers_list")).getText().toString());
    }

    @Test
    public void noTimeoutScreenKeepsTheUserLoggedIn()
    {
        app.tap("No Idle Timeout");
        // Advancing the main looper's clock thirty minutes gives the idle timer time to fire while
        // this screen is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        app.idle();
        assertTrue(app.activity() instanceof NoTimeoutActivity);
        assertTrue(WPAPIUserManager.isLoggedIn());

        app.back();
        // The same thirty minutes, now after back has left the no-timeout screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        app.idle();
        // Elsewhere the idle timer logs the user out.
        assertTrue(app.activity() instanceof PreLoginMainActivity);
    }
}
