/*
 * Tests, under Robolectric, that a passcode chosen in account settings later logs in from both the
 * keypad and the launcher's passcode field, and that wrong entries count down until passcode login
 * is switched off. Each test gets a fresh HostDriver from start and releases it in stop.
 * setPasscode is the shared precondition: it leaves alice logged out with one device registered on
 * the fake server. keys taps the digit buttons one at a time and then waits, so the next screen
 * state has settled before the test reads it.
 */
package epic.mychart.android.library.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.PreLoginMainActivity;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.utilities.ThisDevice;

/** A passcode set in account settings logs in on the keypad, until too many wrong tries. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeSettingActivityTest
{
    /**
     * Replaced in every start, so no app state carries from one test to the next.
     */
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

    private HostDriver keys(String digits)
    {
        for (char digit : digits.toCharArray())
        {
            // Button ids are the prefix plus the digit, so "1234" taps Passcode_Button1, then 2, 3
            // and 4.
            _app.tap("Passcode_Button" + digit);
        }
        // The entry clears a moment after the fourth digit.
        return _app.waitFor(400);
    }

    private void setPasscode()
    {
        // The toggle in Account Settings opens the passcode screen, which the next line checks.
        _app.login("alice", "alice-pw1").menu("Account Settings").tap("wp_passcode_toggle");
        assertTrue(_app.activity() instanceof PasscodeSettingActivity);
        keys("1234");
        assertTrue(_app.texts().contains("Enter your passcode again"));
        // A different second entry restarts the choice, so 1234 must be entered twice more below
        // before the passcode is kept.
        keys("4321");
        assertTrue(_app.texts().contains("The passcodes did not match. Choose a 4-digit passcode."));
        keys("1234");
        keys("1234");
        assertFalse(_app.activity() instanceof PasscodeSettingActivity);
        // Setting the passcode registers exactly one device for alice on the fake server.
        assertEquals(1, _app.server.user("alice").getAsJsonArray("devices").size());
        // Logging out keeps the stored passcode, which both tests then log in with.
        _app.back().menu("Log Out");
    }

    @Test
    public void aPasscodeIsSetAndLogsInOnTheKeypad()
    {
        setPasscode();
        _app.tap("prelogin_organizations_button").waitFor(1500);
        assertTrue(_app.activity() instanceof LoginActivity);
        assertTrue(_app.texts().contains("Enter your passcode"));
        keys("1234");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        // The keypad login goes through the device authenticate endpoint, not a password login.
        assertTrue(_app.server.requests.contains("POST /MyChart_2015/auth/device/authenticate"));

        // The launcher offers it too, through the host API.
        _app.menu("Log Out").type("prelogin_passcode", "1234").tap("prelogin_passcode_button");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
    }

    @Test
    public void fiveWrongPasscodesTurnPasscodeLoginOff()
    {
        setPasscode();
        // The first wrong try uses the launcher field, so the count of five tries is shared by the
        // launcher and the keypad.
        _app.type("prelogin_passcode", "9999").tap("prelogin_passcode_button");
        assertTrue(_app.texts().contains("Incorrect passcode. 4 attempts left."));

        _app.tap("prelogin_organizations_button").waitFor(1500);
        keys("9999");
        keys("9999");
        // Tries two and three, made on the keypad, bring the count from 4 down to 2.
        assertTrue(_app.texts().contains("Incorrect passcode. 2 attempts left."));
        keys("9999");
        // One try left: the keypad asks whether to go on.
        _app.tap("Try Again");
        // The fifth wrong try uses up the count.
        keys("9999");
        assertTrue(_app.texts().contains("Incorrect passcode. Passcode login has been turned off; please log in with your password."));
        // The stored passcode for LIBRARYCHART is removed, not just hidden.
        assertFalse(ThisDevice.isPasscodeStored("LIBRARYCHART"));
        _app.tap("OK");
        assertTrue(_app.texts().contains("[Password]"));

        _app.back();
        assertTrue(_app.activity() instanceof PreLoginMainActivity);
        // Back on the launcher, passcode login is no longer offered.
        assertFalse(_app.texts().contains("Log In with Passcode"));
    }
}
