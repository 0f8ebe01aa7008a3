package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which statements may be viewed in the app: a professional billing account's statements need
 * the PBSTMTDTL security point, and a lone viewable statement opens straight away unless more
 * are only on the website. Bob's own account is a professional billing one with one statement.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentStatementActivityTest
{
    private HostDriver _app;

    @After
    public void stop()
    {
        _app.stop();
    }

    /**
     * Starts the app for an org with the native billing screens, without the given security point,
     * and opens Bob's statements; with moreOnline, his account also has a statement only on the
     * website.
     */
    private void openBobsStatements(String removedSecurityPoint, boolean moreOnline) throws Exception
    {
        _app = HostDriver.start();
        JsonObject org = _app.server.state.getAsJsonObject("org");
        JsonObject features = org.getAsJsonObject("features");
        features.addProperty("2018", Long.toString(Long.parseLong(features.get("2018").getAsString()) & ~4L));
        JsonArray points = new JsonArray();
        for (JsonElement point : org.getAsJsonArray("securityPoints"))
        {
            if (!point.getAsString().equals(removedSecurityPoint))
            {
                points.add(point);
            }
        }
        org.add("securityPoints", points);
        if (moreOnline)
        {
            JsonObject online = new JsonObject();
            online.addProperty("billNumber", "S2001-0");
            online.addProperty("date", "2024-03-01T00:00:00");
            online.addProperty("balance", "10.00");
            online.addProperty("viewed", true);
            online.addProperty("onlineOnly", true);
            _app.server.state.getAsJsonObject("billing").getAsJsonArray("P2").get(0).getAsJsonObject().getAsJsonArray("statements").add(online);
        }
        _app.login("bob", "bob-pw1").tap("Billing").tap("Recent Statements");
    }

    private String screenName()
    {
        return _app.activity().getClass().getSimpleName();
    }

    private boolean pdfRequested()
    {
        for (String request : _app.server.requests)
        {
            if (request.endsWith("billing/statement"))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loneStatementOpensStraightAwayAndBackLeavesTheList() throws Exception
    {
        openBobsStatements(null, false);
        assertEquals("BillingStatementPdfActivity", screenName());
        assertEquals("Apr 1, 2024", _app.activity().getTitle().toString());
        _app.back();
        assertEquals("BillingActivity", screenName());
    }

    @Test
    public void professionalStatementsWithoutDetailSecurityCannotBeOpened() throws Exception
    {
        openBobsStatements("PBSTMTDTL", false);
        assertEquals("RecentStatementActivity", screenName());
        _app.tap("Apr 1, 2024");
        assertEquals("RecentStatementActivity", screenName());
        assertFalse(pdfRequested());
    }

    @Test
    public void statementsOnlyOnTheWebsiteAreToldAndTheLoneOneIsListed() throws Exception
    {
        openBobsStatements(null, true);
        assertEquals("RecentStatementActivity", screenName());
        assertTrue(_app.texts(), _app.texts().contains("More statements are available on the website."));
        assertFalse(_app.texts(), _app.texts().contains("Mar 1, 2024"));
        _app.tap("Apr 1, 2024");
        assertEquals("BillingStatementPdfActivity", screenName());
        assertTrue(pdfRequested());
    }
}
