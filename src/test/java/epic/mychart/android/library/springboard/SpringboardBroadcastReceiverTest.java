package epic.mychart.android.library.springboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.CommunityUtil;

/** The springboard's cached care team and campaigns, cleared by the broadcasts that name them. */
@RunWith(RobolectricTestRunner.class)
public class SpringboardBroadcastReceiverTest
{
    private HostDriver app;

    @Before
    public void start() throws Exception
    {
        app = HostDriver.start();
        app.login("alice", "alice-pw1").tap("Home");
        app.tap("Not Now").back();
    }

    @After
    public void stop()
    {
        app.stop();
    }

    /** Leaves the home screen for another and comes back, which shows the page again. */
    private String comeBack()
    {
        app.tap("Health Library").back();
        assertTrue(app.activity() instanceof MainActivity);
        return app.texts();
    }

    private void broadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(app.activity()).sendBroadcast(intent);
        app.idle();
    }

    @Test
    public void communityUpdateClearsTheCareTeam()
    {
        app.server.state.getAsJsonObject("careTeam").getAsJsonArray("P1")
                .add(JsonParser.parseString("{\"id\": \"103\", \"name\": \"Kim Ng, NP\", \"canMessage\": true}"));
        assertFalse(comeBack().contains("Kim Ng, NP"));

        // As the community screens tell of a newly linked organization.
        CommunityUtil.communityConnectionUpdated(app.activity());
        assertTrue(comeBack().contains("Kim Ng, NP"));
    }

    @Test
    public void campaignsRefreshClearsOnlyThePatientItNames()
    {
        // The flu shot card is dismissed elsewhere (on the web).
        app.server.state.getAsJsonObject("campaigns").getAsJsonArray("P1").get(0).getAsJsonObject().addProperty("dismissed", true);
        // Without the patient's index, and for another patient, the cards stay.
        broadcast(new Intent(SpringboardBroadcastReceiver.PATIENT_CAMPAIGNS_REFRESH));
        broadcast(new Intent(SpringboardBroadcastReceiver.PATIENT_CAMPAIGNS_REFRESH).putExtra(SpringboardBroadcastReceiver.PATIENT_INDEX_KEY, 1));
        assertTrue(comeBack().contains("Time for your flu shot"));

        broadcast(new Intent(SpringboardBroadcastReceiver.PATIENT_CAMPAIGNS_REFRESH).putExtra(SpringboardBroadcastReceiver.PATIENT_INDEX_KEY, 0));
        String page = comeBack();
        assertFalse(page, page.contains("Time for your flu shot"));
        assertTrue(page, page.contains("Check your test results"));
    }
}
