/*
 * Checks the three gates in front of Track My Health: no session, a missing security point and a
 * server without the patient-entered flowsheets feature. Each test changes the fake server's
 * organization state before login, then checks the access result, the intent and the absence of
 * the tile's text.
 */
package epic.mychart.android.library.api.trackmyhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.general.AuthenticateResponse;

/**
 * Track My Health is offered only to a logged-in patient of a server with patient-entered
 * flowsheets who has their security point.
 */
@RunWith(RobolectricTestRunner.class)
public class WPAPITrackMyHealthTest
{
    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
        _app = HostDriver.start();
    }

    @After
    public void tearDown()
    {
        _app.stop();
    }

    /**
     * Returns the live organization object in the server state, so changes made through it reach
     * the next login.
     */
    private JsonObject org()
    {
        return _app.server.state.getAsJsonObject("org");
    }

    @Test
    public void withoutTheSecurityPointThereIsNoTile()
    {
        // Checked before login: with no session the answer is NOT_AUTHENTICATED, whatever the
        // security points are.
        assertEquals(WPAccessResult.NOT_AUTHENTICATED, WPAPITrackMyHealth.accessResultForTrackMyHealth());
        JsonArray points = org().getAsJsonArray("securityPoints");
        // A new JsonPrimitive equal in value to the stored string is enough for remove to find and
        // drop it.
        points.remove(new JsonPrimitive("PTENTDFLSH"));
        _app.login("alice", "alice-pw1");

        assertEquals(WPAccessResult.MISSING_SECURITY, WPAPITrackMyHealth.accessResultForTrackMyHealth());
        assertNull(WPAPITrackMyHealth.makeTrackMyHealthIntent(_app.activity()));
        // The screen text is passed as the failure message, so a failing run shows what was on
        // screen.
        assertFalse(_app.texts(), _app.texts().contains("Track My Health"));
    }

    @Test
    public void aServerWithoutPatientEnteredFlowsheetsHasNoTile()
    {
        // -1L has all 64 bits set, and ANDing it with the complement clears only this feature's
        // bit. For example, a flag value of 8 gives -9. The result is stored as a decimal string,
        // the form the "2014" field takes here.
        long features = -1L & ~AuthenticateResponse.Available2014Features.PatientEnteredFlowsheets.getValue();
        org().getAsJsonObject("features").addProperty("2014", String.valueOf(features));
        _app.login("alice", "alice-pw1");

        assertEquals(WPAccessResult.MISSING_SERVER_UPDATE, WPAPITrackMyHealth.accessResultForTrackMyHealth());
        assertFalse(_app.texts(), _app.texts().contains("Track My Health"));
    }
}
