/*
 * Drives the launcher through a host driver started before each test and stopped after it. A wrong
 * password must leave the launcher showing the refusal. The right password for the same user must
 * then open the springboard, titled with the user's full name.
 */
package com.brivitra.librarychart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher: the host's own password login through WPAPIAuthentication. */
@RunWith(RobolectricTestRunner.class)
public class PreLoginMainActivityTest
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

    @Test
    public void aWrongPasswordShowsTheRefusalAndTheRightOneOpensTheSpringboard()
    {
        _app.login("alice", "not-her-password");
        assertTrue(_app.activity() instanceof PreLoginMainActivity);
        assertTrue(_app.texts().contains("The username or password is incorrect."));
        // The password is asked for again; the user name stays.
        assertTrue(_app.texts().contains("alice"));
        // The hint text showing means the wrong password was cleared from its field.
        assertTrue(_app.texts().contains("[Password]"));

        // Same user name, now with its matching password; the springboard opens only on success.
        _app.login("alice", "alice-pw1");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        assertEquals("Alice Able", _app.activity().getTitle().toString());
    }
}
