/*
 * Walks paperless sign-up through its checks in order against the server. Each refused step leaves
 * the server's status at "0", and only the final, agreed step sets it to "1" together with the
 * entered address. The feature bit cleared before login is the same one BillingTest clears to
 * reach the native billing screens.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What paperless sign-up asks before it is sent, for an org that requires a way to be told of new
 * statements and offers email and text: a choice of notification, a valid address, and the terms.
 */
@RunWith(RobolectricTestRunner.class)
public class PaperlessSignupActivityTest
{
    private HostDriver _app;

    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void signUpNeedsANotificationAValidAddressAndTheTerms() throws Exception
    {
        _app = HostDriver.start();
        JsonObject features = _app.server.state.getAsJsonObject("org").getAsJsonObject("features");
        features.addProperty("2018", Long.toString(Long.parseLong(features.get("2018").getAsString()) & ~4L));
        _app.login("alice", "alice-pw1").tap("Billing").tap("Paperless Billing");
        JsonObject paperless = _app.server.state.getAsJsonObject("billingPaperless").getAsJsonObject("P1");

        // Sign Up with no notification chosen shows a dialog, which back closes.
        _app.tap("Sign Up");
        assertTrue(_app.texts(), _app.texts().contains("Choose how you want to be told of new statements."));
        _app.back();

        // An address without @ is rejected as an error on the field itself, and nothing reaches
        // the server, so status stays "0".
        _app.tap("PaperlessSignup_EmailNotify").type("PaperlessSignup_Email", "alice.example.org").tap("Sign Up");
        assertEquals("Enter a valid email address.", String.valueOf(((EditText) _app.find("PaperlessSignup_Email")).getError()));
        assertEquals("0", paperless.get("status").getAsString());

        // With a valid address the terms appear as a dialog, and only I Agree sends the request;
        // the app then returns to BillingActivity and the server holds status "1" and the new
        // email.
        _app.type("PaperlessSignup_Email", "alice@new.example.org").tap("Sign Up");
        assertNotNull(_app.showingDialog());
        assertTrue(_app.texts(), _app.texts().contains("By signing up, you agree"));
        _app.tap("I Agree");
        assertEquals("BillingActivity", _app.activity().getClass().getSimpleName());
        assertEquals("1", paperless.get("status").getAsString());
        assertEquals("alice@new.example.org", paperless.get("email").getAsString());
    }
}
