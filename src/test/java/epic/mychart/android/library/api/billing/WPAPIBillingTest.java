/*
 * Checks that billing is closed to a patient whose organization lacks the account-inquiry security
 * point. The test edits the fake server's organization state before login, then asks the billing
 * API for its access result and intent and looks for the billing tile's text on screen.
 */
package epic.mychart.android.library.api.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import epic.mychart.android.library.api.general.WPAccessResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WPAPIBillingTest
{
    private HostDriver _app;

    /**
     * Runs after each test and stops the driver that the test itself started.
     */
    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void billingNeedsAnAccountInquirySecurityPoint() throws Exception
    {
        _app = HostDriver.start();
        JsonObject org = _app.server.state.getAsJsonObject("org");
        // The kept points go into a new array that then replaces the old one, so the array being
        // looped over is never changed during the loop.
        JsonArray points = new JsonArray();
        for (JsonElement point : org.getAsJsonArray("securityPoints"))
        {
            if (!point.getAsString().endsWith("ACCOUNTINQUIRY"))
            {
                points.add(point);
            }
        }
        org.add("securityPoints", points);
        // The points are edited before login so that the session this login starts comes from the
        // reduced list.
        _app.login("alice", "alice-pw1");

        assertEquals(WPAccessResult.MISSING_SECURITY, WPAPIBilling.accessResultForBillingAccountList());
        assertNull(WPAPIBilling.makeBillingAccountListIntent(_app.activity()));
        // Beyond the API, the home screen must not show the billing tile's text.
        assertNull(_app.find("See your balances and pay bills"));
    }
}
