/*
 * Drives Share Everywhere end to end from the host's home screen through a HostDriver with a
 * scripted server. It checks the name dialog's request button, the token card that the server's
 * issued token fills, the card's countdown and its expiry after an hour, a typed name surviving a
 * sleep, and the per-patient security point that refuses a proxy. Time passes by advancing
 * Robolectric's main looper clock. useTheScreenFor advances it in steps of at most five minutes
 * and reports a user interaction after each step, so the session stays alive while the card counts
 * down.
 */
package com.brivitra.patientengagement.shareeverywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.shareeverywhere.WPAPIShareEverywhere;
import epic.mychart.android.library.components.ComponentActivity;

/** Share Everywhere from the host's home screen: whom it is for, the token card and its countdown, who may share. */
@RunWith(RobolectricTestRunner.class)
public class ShareEverywhereTest
{
    private HostDriver _app;

    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void aNamedShareGetsATokenThatCountsDownAndExpires() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").tap("Share Everywhere");
        // Share Everywhere opens in the library's generic ComponentActivity host, not in an
        // activity of its own.
        assertEquals(ComponentActivity.class, _app.activity().getClass());

        // Request stays off until a name other than blanks is typed.
        _app.tap("Share My Record");
        // The dialog's positive button is the Request Code button whose enabled state the next
        // steps check.
        Button request = ((AlertDialog) _app.showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(request.isEnabled());
        _app.type("wp_share_everywhere_alert_edittext", "   ");
        assertFalse(request.isEnabled());
        _app.type("wp_share_everywhere_alert_edittext", "Dr. Lee");
        assertTrue(request.isEnabled());
        _app.tap("Request Code");

        // The scripted server keeps each issued token in the shareTokens array of its state, in
        // issue order, with the patient and the name it was issued for.
        JsonObject issued = _app.server.state.getAsJsonArray("shareTokens").get(0).getAsJsonObject();
        // P1 is the server's ID for the patient the login is acting for here.
        assertEquals("P1", issued.get("patient").getAsString());
        assertEquals("Dr. Lee", issued.get("accessor").getAsString());
        String card = _app.texts();
        assertTrue(card, card.contains(issued.get("token").getAsString()));
        assertTrue(card, card.contains("Give this code to Dr. Lee to enter at www.shareeverywhere.com."));
        // A fresh token shows a little under 60 minutes, 59:5x, since a second or so passes before
        // the text is read.
        assertTrue(card, card.matches("(?s).*Expires in 59:5\\d.*"));
        // While the card shows, the request button is not visible.
        assertNotEquals(View.VISIBLE, _app.find("wp_share_everywhere_request_token_button").getVisibility());

        // Five steps of five minutes: 59:5x less 25 minutes reads 34:5x.
        useTheScreenFor(25);
        card = _app.texts();
        assertTrue(card, card.matches("(?s).*Expires in 34:5\\d.*"));

        // At the end of the hour the card leaves and another code can be asked for: a new one.
        useTheScreenFor(35);
        // At 25 + 35 = 60 minutes after issue, the card and its code are gone.
        assertFalse(_app.texts(), _app.texts().contains(issued.get("token").getAsString()));
        _app.tap("Share My Record").type("wp_share_everywhere_alert_edittext", "Lee Clinic").tap("Request Code");
        // The second request adds a second entry at index 1 with its own token, and the card now
        // shows that token.
        JsonObject second = _app.server.state.getAsJsonArray("shareTokens").get(1).getAsJsonObject();
        assertTrue(_app.texts(), _app.texts().contains("Give this code to Lee Clinic"));
        assertTrue(_app.texts(), _app.texts().contains(second.get("token").getAsString()));
    }

    @Test
    public void aTypedNameCanStillBeSentAfterTheScreenSleeps() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").tap("Share Everywhere").tap("Share My Record").type("wp_share_everywhere_alert_edittext", "Dr. Lee");
        _app.sleep(1000);
        // The name typed before the driver's sleep is still there, so Request Code stays enabled
        // and sends it.
        assertTrue(((AlertDialog) _app.showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        _app.tap("Request Code");
        assertEquals("Dr. Lee", _app.server.state.getAsJsonArray("shareTokens").get(0).getAsJsonObject().get("accessor").getAsString());
    }

    @Test
    public void aProxyWithoutTheRightIsRefusedButThePatientSelfIsNot() throws Exception
    {
        _app = HostDriver.start();
        // Gives two patients in the server's state the DENYSHAREEVERYWHERE security point before
        // login, so the login picks it up.
        for (String patient : new String[] {"P2", "P3"})
        {
            JsonArray points = new JsonArray();
            points.add("DENYSHAREEVERYWHERE");
            _app.server.state.getAsJsonObject("patients").getAsJsonObject(patient).add("securityPoints", points);
        }
        _app.login("bob", "bob-pw1");
        // The proxy login's own current patient carries no such point, so access is allowed and
        // the home screen offers the entry.
        assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPIShareEverywhere.accessResultForShareEverywhere());
        assertTrue(_app.find("Share Everywhere") != null);

        // Switching the current patient on the home screen changes the answer to MISSING_SECURITY,
        // so the point is checked per current patient and not per login; with it, the entry and
        // the intent are gone.
        _app.home().tap("Casey Baker");
        assertEquals("Casey Baker", _app.activity().getTitle().toString());
        assertEquals(WPAccessResult.MISSING_SECURITY, WPAPIShareEverywhere.accessResultForShareEverywhere());
        assertNull(_app.find("Share Everywhere"));
        assertNull(WPAPIShareEverywhere.makeShareEverywhereIntent(_app.activity()));
    }

    /** The person keeps the screen open and touches it now and then, so the session does not time out. */
    private void useTheScreenFor(int minutes)
    {
        // Steps of five minutes, with the last one shorter: 7 minutes runs as 5 and then 2.
        for (int passed = 0; passed < minutes; passed += 5)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Math.min(5, minutes - passed)));
            // Done after each step rather than once at the end, so no single idle gap exceeds five
            // minutes.
            _app.activity().onUserInteraction();
            // Lets the main looper run what the interaction and the countdown posted before the
            // next step.
            _app.idle();
        }
    }
}
