/*
 * Checks the library's username-and-password login screen against the driver's server. Setup opens
 * the screen from the launcher's organizations button and waits for the splash to finish. The
 * single test then tries empty fields, a wrong password and the right one, in that order.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's login screen with a user name and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    private HostDriver _app;

    @Before
    public void start() throws Exception
    {
        _app = HostDriver.start();
        // The 1500 ms wait lets the splash screen pass before the login screen is used.
        _app.tap("prelogin_organizations_button").waitFor(1500);
    }

    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void emptyFieldsAreCaughtAWrongPasswordRefusedAndTheRightOneOpensTheSpringboard()
    {
        // The organization's card: its banner and name above the fields.
        assertTrue(_app.texts().contains("LibraryChart Health"));
        _app.tap("Log In");
        assertTrue(_app.texts().contains("Please enter your Username."));
        _app.tap("OK").type("Username", "alice").tap("Log In");
        assertTrue(_app.texts().contains("Please enter your Password."));
        // The count is still 1 after both empty-field checks, so they are caught on the device
        // without a request.
        assertEquals(1, _app.server.requests.size());

        // OK dismisses the previous error dialog before each new attempt.
        _app.tap("OK").type("Password", "alice-pw2").tap("Log In");
        assertTrue(_app.activity() instanceof LoginActivity);
        assertTrue(_app.texts().contains("The username or password is incorrect."));

        _app.tap("OK").type("Password", "alice-pw1").tap("Log In");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        assertEquals("Alice Able", _app.activity().getTitle().toString());
        // The right password goes through the authenticate endpoint.
        assertTrue(_app.server.requests.contains("POST /MyChart/authenticate"));
    }
}
