package epic.mychart.android.library.logout;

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

import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.utilities.GenericUtil;

/** Logging out, by hand or when the user has been away, and keeping the ticket fresh meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest
{
    private static final long MINUTE = 60 * 1000;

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

    private long count(String request)
    {
        return _app.server.requests.stream().filter(r -> r.endsWith(request)).count();
    }

    @Test
    public void logOutGoesBackToTheLauncherAndTellsTheServer()
    {
        _app.login("alice", "alice-pw1").menu("Log Out");
        assertTrue(_app.activity() instanceof PreLoginMainActivity);
        assertFalse(GenericUtil.isLoggedIn());
        assertEquals("POST /./MyChart_2018/logout", _app.server.requests.get(_app.server.requests.size() - 1));
    }

    @Test
    public void theTicketIsRenewedWhileTheUserStaysAndTheSessionEndsAfterTheIdleTime()
    {
        // Every five minutes a call keeps the session, and the server answers with a new ticket
        // that replaces the old one, which no longer works.
        _app.login("alice", "alice-pw1").waitFor(6 * MINUTE);
        assertEquals(1, count("/keepAlive"));
        _app.menu("Account Settings");
        assertTrue(_app.activity() instanceof AccountSettingsActivity);
        assertTrue(_app.texts().contains("This Device") || _app.texts().contains("Passcode"));
        assertFalse(_app.texts().contains("Access Denied"));
        _app.back();

        // Twenty idle minutes (the organization's device timeout) log the user out.
        _app.waitFor(19 * MINUTE);
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        _app.waitFor(2 * MINUTE);
        assertTrue(_app.activity() instanceof PreLoginMainActivity);
        assertFalse(GenericUtil.isLoggedIn());
        assertEquals(1, count("/logout"));
    }

    @Test
    public void aTicketOlderThanItsTimeoutEndsTheSessionWhenTheDeviceWakes()
    {
        _app.server.state.getAsJsonObject("org").addProperty("deviceTimeoutMinutes", "30");
        _app.server.state.getAsJsonObject("org").addProperty("ticketTimeoutMinutes", "10");
        // The renewal was due while the device slept: it runs as soon as the app is back.
        _app.login("alice", "alice-pw1").sleep(8 * MINUTE);
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        assertEquals(1, count("/keepAlive"));

        // Ten minutes less one without a renewal is too old.
        _app.sleep(9 * MINUTE + 1000);
        assertTrue(_app.activity() instanceof PreLoginMainActivity);
        assertFalse(GenericUtil.isLoggedIn());
        assertEquals(1, count("/keepAlive"));
        assertEquals(1, count("/logout"));
    }
}
