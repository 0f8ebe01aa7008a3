/*
 * Checks fingerprint login from the launcher with a simulated sensor. Setup enrolls a fingerprint,
 * logs in, turns fingerprint login on in account settings and logs out, so each test starts at the
 * launcher with the feature on. One test feeds a non-matching finger and then a matching one. The
 * other changes the password on the server first, so the stored login no longer works.
 */
package epic.mychart.android.library.prelogin;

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

/** Fingerprint login, turned on in account settings, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintDialogFragmentTest
{
    private HostDriver _app;

    @Before
    public void start() throws Exception
    {
        _app = HostDriver.start().enrollFingerprint();
        _app.login("alice", "alice-pw1").menu("Account Settings").tap("wp_fingerprint_toggle").tap("Turn On Fingerprint Login");
        // Back leaves account settings, and Log Out makes each test begin logged out at the
        // launcher.
        _app.back().menu("Log Out");
    }

    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void anotherFingerIsNotRecognizedAndTheEnrolledOneLogsIn()
    {
        _app.tap("prelogin_fingerprint_button");
        assertTrue(_app.texts().contains("Touch the fingerprint sensor to log in to LibraryChart."));
        _app.fingerprint(false);
        assertTrue(_app.texts().contains("Fingerprint not recognized. Try again."));
        assertTrue(_app.activity() instanceof PreLoginMainActivity);

        _app.fingerprint(true);
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        // The matching finger logs in through the device authentication endpoint.
        assertTrue(_app.server.requests.contains("POST /./MyChart_2015/auth/device/authenticate"));
    }

    @Test
    public void aPasswordChangedElsewhereTurnsFingerprintLoginOff()
    {
        // Changing the password on the server stands for a change made elsewhere, so the
        // credentials kept for the fingerprint no longer match.
        _app.server.user("alice").addProperty("password", "alice-pw9");
        _app.tap("prelogin_fingerprint_button").fingerprint(true);
        assertTrue(_app.activity() instanceof PreLoginMainActivity);
        assertTrue(_app.texts().contains("Your Password has changed. Log in with your Username and Password to use fingerprint login again."));
        assertFalse(_app.texts().contains("Log In with Fingerprint"));
        // With no patient-access request, the login stopped before any account data was loaded.
        assertFalse(_app.server.requests.contains("GET /./MyChart/patientAccesses"));
    }
}
