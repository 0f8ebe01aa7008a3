/*
 * Drives the host app through HostDriver and its server to check a login whose password has
 * expired. Each test gets a driver started in start and stopped in stop. change fills the
 * password-change form and submits it. The first test has one new password refused and another
 * accepted, then checks that only the new one logs in afterward. The second test switches off one
 * feature bit, and the expired login is then simply refused.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.PreLoginMainActivity;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.accountsettings.PasswordChangeActivity;

/** Dave's password has expired: the login asks for a new one before it lets him in. */
@RunWith(RobolectricTestRunner.class)
public class ExpiredPasswordTest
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

    private void change(String current, String next)
    {
        // The same value goes to the new and confirm fields, so the confirm check matches and what
        // is tested is the new password's own rule.
        _app.type("wp_password_change_current", current).type("wp_password_change_new", next)
                .type("wp_password_change_confirm", next).tap("wp_password_change_submit");
    }

    @Test
    public void aNewPasswordIsChosenAndTheLoginGoesOn()
    {
        _app.login("dave", "dave-pw1");
        assertTrue(_app.activity() instanceof PasswordChangeActivity);
        assertEquals("Password Expired", _app.activity().getTitle().toString());

        // "short" has 5 characters, under the 8 the message asks for.
        change("dave-pw1", "short");
        assertTrue(_app.texts().contains("Your new password must have at least 8 characters and differ from the current one."));
        _app.tap("OK");
        change("dave-pw1", "dave-pw2-long");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        // The server's user record now holds the new password, so the change reached the server
        // and not just the screen.
        assertEquals("dave-pw2-long", _app.server.user("dave").get("password").getAsString());

        // Logging in again with the old password proves it no longer works.
        _app.menu("Log Out").login("dave", "dave-pw1");
        assertTrue(_app.texts().contains("The username or password is incorrect."));
        _app.login("dave", "dave-pw2-long");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
    }

    @Test
    public void withoutPasswordServicesAnExpiredPasswordOnlyRefuses()
    {
        // 64 is the 2017 feature bit of the password services.
        _app.server.state.getAsJsonObject("org").getAsJsonObject("features").addProperty("2017", String.valueOf(-1L & ~64L));
        // With every bit but 64 set (-1 & ~64 = -65), the expired login stays on the launcher with
        // a message instead of opening the change screen.
        _app.login("dave", "dave-pw1");
        assertTrue(_app.activity() instanceof PreLoginMainActivity);
        assertTrue(_app.texts().contains("Your password has expired."));
    }
}
