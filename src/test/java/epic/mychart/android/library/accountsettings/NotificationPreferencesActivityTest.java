/*
 * Runs the notification contact screen end to end through HostDriver with a fresh driver per test.
 * It logs in, reads the email and phone that account settings shows, and opens the edit screen. It
 * then submits invalid and then valid values, checking both the screen text and the fake server's
 * stored preferences.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the notification email and phone, loaded into account settings and saved from their screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPreferencesActivityTest
{
    private HostDriver _driver;

    @Before
    public void setUp() throws Exception
    {
        _driver = HostDriver.start();
    }

    @After
    public void tearDown()
    {
        _driver.stop();
    }

    @Test
    public void savesTheEmailAndPhoneThatTheServerAccepts()
    {
        _driver.login("alice", "alice-pw1").menu("Account Settings");
        // The summary line joins the email and phone that account settings loaded.
        assertTrue(_driver.texts().contains("Email: alice@example.org Phone: 217-555-0101"));

        _driver.tap("Contact Information for Notifications");
        assertTrue(_driver.activity() instanceof NotificationPreferencesActivity);
        assertEquals("alice@example.org", text("wp_email_edittext"));
        assertEquals("217-555-0101", text("wp_phone_edittext"));

        // The app checks the email itself; the server checks the phone.
        _driver.type("wp_email_edittext", "alice@example").tap("wp_notification_savebutton");
        assertTrue(_driver.texts().contains("Enter a valid email address."));
        // Each error comes in a dialog that has to be dismissed with OK before typing again. The
        // rejected phone leaves the stored phone unchanged.
        _driver.tap("OK").type("wp_email_edittext", "alice.able@example.org").type("wp_phone_edittext", "555-01").tap("wp_notification_savebutton");
        assertTrue(_driver.texts().contains("Enter a valid mobile phone number."));
        assertEquals("217-555-0101", preferences().get("phone").getAsString());

        // A valid save returns to account settings with the new values and stores them on the
        // server.
        _driver.tap("OK").type("wp_phone_edittext", "(217) 555-0199").tap("wp_notification_savebutton");
        assertTrue(_driver.activity() instanceof AccountSettingsActivity);
        assertTrue(_driver.texts().contains("Email: alice.able@example.org Phone: (217) 555-0199"));
        assertEquals("alice.able@example.org", preferences().get("email").getAsString());
        assertEquals("(217) 555-0199", preferences().get("phone").getAsString());

        // Out and in again: loaded from the server.
        _driver.back().menu("Account Settings");
        assertTrue(_driver.texts().contains("Email: alice.able@example.org Phone: (217) 555-0199"));
    }

    private String text(String id)
    {
        return ((TextView) _driver.find(id)).getText().toString();
    }

    /**
     * The fake server's stored notification preferences under the key P1.
     */
    private JsonObject preferences()
    {
        return _driver.server.state.getAsJsonObject("account").getAsJsonObject("preferences").getAsJsonObject("P1");
    }
}
