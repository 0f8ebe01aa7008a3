/*
 * Drives the app through a login and a password change that the test server always answers with
 * status 500, then checks the error dialog. Declining sends nothing, and accepting posts one
 * report whose body records the status and the failing address. The route is set before any test
 * runs, so every submit meets the failure, and the driver is stopped after each test.
 */
package epic.mychart.android.library.customactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** A server error offers to send a report to the address the phone book gives. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest
{
    private HostDriver _app;

    @Before
    public void start() throws Exception
    {
        _app = HostDriver.start();
        // The wait comes after the organizations tap, so the login screen is showing before the
        // credentials are typed into it.
        _app.tap("prelogin_organizations_button").waitFor(1500).type("Username", "dave").type("Password", "dave-pw1").tap("Log In");
        // The organization's server fails the password change.
        _app.server.route("POST auth/password/change", request -> StandInServer.Response.status(500));
    }

    @After
    public void stop()
    {
        _app.stop();
    }

    private void submit()
    {
        // Fills the current password, then a matching new password and confirmation, and submits;
        // repeating the whole form each time lets one test raise the error twice.
        _app.type("wp_password_change_current", "dave-pw1").type("wp_password_change_new", "dave-pw2-long")
                .type("wp_password_change_confirm", "dave-pw2-long").tap("wp_password_change_submit");
    }

    @Test
    public void theReportIsSentOnlyWhenTheUserChoosesTo()
    {
        submit();
        assertTrue(_app.texts().contains("The server had a problem with this request. Would you like to send a report of this error?"));
        _app.tap("Don't Send");
        // Declining must leave the server state without a reports key at all, not even an empty
        // list.
        assertFalse(_app.server.state.has("reports"));

        submit();
        _app.tap("Send");
        assertTrue(_app.texts().contains("The error report was sent."));
        // Exactly one report is stored, because the earlier decline added none.
        assertEquals(1, _app.server.state.getAsJsonArray("reports").size());
        String report = _app.server.state.getAsJsonArray("reports").get(0).getAsString();
        assertTrue(report.contains("<HttpStatusCode>500</HttpStatusCode>"));
        // The report holds the full request address, which is the server's base URL followed by
        // the path that the route above matched.
        assertTrue(report.contains("<URL>" + _app.server.baseUrl() + "/MyChart_2017/auth/password/change</URL>"));
        // The report request is the last one the app made, so nothing further is sent after it.
        assertEquals("POST /report", _app.server.requests.get(_app.server.requests.size() - 1));
    }
}
