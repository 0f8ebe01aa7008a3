/*
 * Logs in as alice before each test and walks host screens built on the library's public calls.
 * The test checks the care team and goals page for a provider, a goal and a reading. It then opens
 * the campaigns and checks the first one's view count in the server state. Finally it dismisses
 * both cards, expecting the screen to close back to the springboard after the second.
 */
package com.brivitra.librarychart.customspringboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's own screens of the patient page, built from the library's public calls. */
@RunWith(RobolectricTestRunner.class)
public class HostPatientPageTest
{
    private HostDriver app;

    @Before
    public void start() throws Exception
    {
        app = HostDriver.start();
        app.login("alice", "alice-pw1");
    }

    @After
    public void stop()
    {
        app.stop();
    }

    @Test
    public void careTeamAndGoalsThenCampaignsUntilAllAreDismissed()
    {
        app.tap("Care Team and Goals");
        assertTrue(app.activity() instanceof CareTeamAndGoalsActivity);
        String page = app.texts();
        assertTrue(page, page.contains("Rosa Reyes, MD") && page.contains("Lower my blood pressure") && page.contains("128/79"));
        app.back();

        app.tap("Campaigns");
        assertTrue(app.activity() instanceof CampaignsActivity);
        // This is the server's own state, so the view count and dismissed flags read from it
        // reflect the app's requests.
        JsonArray campaigns = app.server.state.getAsJsonObject("campaigns").getAsJsonArray("P1");
        assertTrue(app.texts().contains("Time for your flu shot"));
        assertEquals(1, campaigns.get(0).getAsJsonObject().get("views").getAsInt());
        // Neither action was taken, so each removal is confirmed; the screen closes after the last.
        app.tap("wp_campaigncardlistitem_dismiss").tap("Remove");
        // After the first removal one card is left, so the screen stays open.
        assertTrue(app.activity() instanceof CampaignsActivity);
        app.tap("wp_campaigncardlistitem_dismiss").tap("Remove");
        assertTrue(app.activity() instanceof CustomSpringboardActivity);
        assertTrue(campaigns.get(0).getAsJsonObject().get("dismissed").getAsBoolean());
        assertTrue(campaigns.get(1).getAsJsonObject().get("dismissed").getAsBoolean());
    }
}
