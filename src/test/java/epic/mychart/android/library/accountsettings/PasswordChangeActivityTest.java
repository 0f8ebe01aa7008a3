/*
 * Checks the password change and the password check before passcode setup, end to end through
 * HostDriver with a fresh driver per test. The first test submits mismatched, wrong and then right
 * passwords. It compares the fake server's stored password, and the next logins, against them. The
 * second test first sees passcode setup open directly. It then rewrites the organization's 2018
 * feature flags on the fake server so that the same toggle asks for the password first.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.PreLoginMainActivity;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;

/**
 * Job 3: the password from account settings, changed on its own screen, and asked for again
 * before a passcode is set up where the organization wants that.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeActivityTest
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
    public void changesThePasswordThatTheNextLoginTakes()
    {
        _driver.login("alice", "alice-pw1").menu("Account Settings").tap("Change Password");
        assertTrue(_driver.activity() instanceof PasswordChangeActivity);

        _driver.type("wp_password_change_current", "alice-pw1").type("wp_password_change_new", "alice-pw2x")
                .type("wp_password_change_confirm", "alice-pw2y").tap("wp_password_change_submit");
        // The mismatch is caught before the current password is checked, so the server password is
        // untouched.
        assertTrue(_driver.texts().contains("The new passwords do not match."));
        _driver.tap("OK").type("wp_password_change_confirm", "alice-pw2x").type("wp_password_change_current", "alice-pw0")
                .tap("wp_password_change_submit");
        // A wrong current password leaves the server's stored password unchanged.
        assertTrue(_driver.texts().contains("The current password is not right."));
        assertEquals("alice-pw1", _driver.server.user("alice").get("password").getAsString());

        _driver.tap("OK").type("wp_password_change_current", "alice-pw1").tap("wp_password_change_submit");
        assertTrue(_driver.texts().contains("Your password has been changed."));
        _driver.tap("OK");
        assertTrue(_driver.activity() instanceof AccountSettingsActivity);
        assertEquals("alice-pw2x", _driver.server.user("alice").get("password").getAsString());

        // After logout the old password no longer logs in, so the app stays on the pre-login
        // screen.
        _driver.back().menu("Log Out").login("alice", "alice-pw1");
        assertTrue(_driver.activity() instanceof PreLoginMainActivity);
        _driver.login("alice", "alice-pw2x");
        assertTrue(_driver.activity() instanceof CustomSpringboardActivity);
    }

    @Test
    public void aPasscodeAsksForThePasswordUnlessTheOrganizationLetsTheLoginStandForIt()
    {
        // With the default feature flags, the toggle goes straight to passcode setup.
        _driver.login("alice", "alice-pw1").menu("Account Settings").tap("wp_passcode_toggle");
        assertTrue(_driver.activity() instanceof PasscodeSettingActivity);
        _driver.back().back().menu("Log Out");

        // Every bit is set except the one that lets the login stand in for the password. The
        // result is written to the server as a decimal string under the key 2018.
        long withoutPasswordless = -1L & ~AuthenticateResponse.Available2018Features.ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD.getValue();
        _driver.server.state.getAsJsonObject("org").getAsJsonObject("features").addProperty("2018", String.valueOf(withoutPasswordless));
        _driver.login("alice", "alice-pw1").menu("Account Settings").tap("wp_passcode_toggle");
        assertTrue(_driver.activity() instanceof VerifyPasswordActivity);
        assertEquals("Set Passcode", _driver.activity().getTitle().toString());
        _driver.tap("wp_verify_password_button");
        // Submitting an empty password gives a prompt instead of going on.
        assertTrue(_driver.texts().contains("Enter your password."));
        _driver.tap("OK").type("wp_verify_password_edittext", "alice-pw1").tap("wp_verify_password_button");
        assertTrue(_driver.activity() instanceof PasscodeSettingActivity);
        // The verified password is handed to passcode setup as an intent extra.
        assertEquals("alice-pw1", _driver.activity().getIntent().getStringExtra(".passcode.PasscodeSettingActivity#PASSWORD"));

        // With the passcode set, the server lists this device as this app's.
        for (int round = 0; round < 2; round++)
        {
            for (String digit : new String[]{"1", "2", "3", "4"})
            {
                _driver.tap("Passcode_Button" + digit);
            }
            _driver.waitFor(400);
        }
        assertTrue(_driver.activity() instanceof AccountSettingsActivity);
        // The toggle reads checked once the passcode is set.
        assertTrue(((CompoundButton) _driver.find("wp_passcode_toggle")).isChecked());
        _driver.back().menu("Account Settings");
        // Reopened account settings now lists the device as This Device.
        assertTrue(_driver.texts().contains("This Device"));
    }
}
