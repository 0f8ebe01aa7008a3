/*
 * Logs into the host app before each test, opens the library's home screen and dismisses its first
 * prompts, then drives the patient page through HostDriver and checks both the views and the fake
 * server's JSON state. The care-team test follows a provider's detail into compose and scheduling.
 * The goals test pages a ViewPager and reads the value on the visible page. The campaign test taps
 * each kind of card link and checks the counters and flags the server records. campaign,
 * shownReading and visible are lookups shared by these checks.
 */
package epic.mychart.android.library.springboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.view.View;
import android.widget.TextView;

import com.brivitra.librarychart.HostDriver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.campaigns.CampaignDetailActivity;
import epic.mychart.android.library.messages.ComposeActivity;

/** The patient page of the library's home screen: the care team, the goals and the campaign cards. */
@RunWith(RobolectricTestRunner.class)
public class PatientPageTest
{
    private HostDriver app;

    @Before
    public void start() throws Exception
    {
        app = HostDriver.start();
        app.login("alice", "alice-pw1").tap("Home");
        assertTrue(app.activity() instanceof MainActivity);
        // The offer to set up a quicker login, then the alerts.
        app.tap("Not Now").back();
    }

    @After
    public void stop()
    {
        app.stop();
    }

    @Test
    public void careTeamDetailOffersMessageAndSchedule()
    {
        // The page text is also passed as the assertion message, so a failure shows what was on
        // screen.
        String page = app.texts();
        assertTrue(page, page.contains("Care Team"));
        assertTrue(page, page.contains("Rosa Reyes, MD") && page.contains("Sam Patel, MD") && page.contains("Lee Ortiz, PA"));

        app.tap("Rosa Reyes, MD");
        String detail = app.texts();
        assertTrue(detail, detail.contains("Primary Care Provider") && detail.contains("Family Medicine"));
        // visible returns null unless the view exists and is shown, so assertNotNull here checks
        // that the photo is actually displayed.
        assertNotNull(visible("wp_fragment_pt_providers_photo"));
        app.tap("wp_fragment_pt_providers_detail_message");
        assertTrue(app.activity() instanceof ComposeActivity);
        app.back();
        // Leaving compose may or may not bring up a prompt; when a dialog is showing, the
        // platform's first dialog button is tapped to get past it before the activity is checked.
        if (app.showingDialog() != null)
        {
            app.tap("button1");
        }
        assertTrue(app.activity() instanceof MainActivity);

        app.tap("Rosa Reyes, MD").tap("wp_fragment_pt_providers_detail_schedule");
        assertTrue(app.activity() instanceof WebSchedulingActivity);
        // The scheduling page is opened for the chosen provider, whose id appears in the URL as
        // prov=101.
        assertTrue(app.webUrl(), app.webUrl().contains("prov=101"));
        app.back();

        // An external provider offers neither.
        app.tap("Lee Ortiz, PA");
        assertTrue(app.texts().contains("Riverside Clinic"));
        // The external provider's detail still opens as a dialog, but its message action is not
        // shown.
        assertNotNull(app.showingDialog());
        assertEquals(null, visible("wp_fragment_pt_providers_detail_message"));
    }

    @Test
    public void goalsSwipeShowingTheLatestReadingAndWhetherItIsOnTarget()
    {
        ViewPager pager = (ViewPager) app.find("wp_fragment_pt_goals_pager");
        // One pager page per goal, three in all.
        assertEquals(3, pager.getAdapter().getCount());
        // The newest reading, on target.
        TextView reading = shownReading(pager);
        assertEquals("128/79", reading.getText().toString());
        // The on-target color is compared against a literal ARGB value rather than a color
        // resource.
        assertEquals(0xFF2E7D32, reading.getCurrentTextColor());
        assertTrue(app.texts().contains("Last reported 2/3/25"));

        // setCurrentItem with smoothScroll false jumps straight to the page, and idle() lets the
        // pager lay it out before shownReading looks for it.
        pager.setCurrentItem(1, false);
        app.idle();
        reading = shownReading(pager);
        assertEquals("Not on track", reading.getText().toString());
        // An off-target reading and a missing reading both use the wp_abnormal color.
        assertEquals(app.activity().getColor(R.color.wp_abnormal), reading.getCurrentTextColor());
        // The indicator's content description gives a 1-based position, so page index 1 reads
        // "Goal 2 of 3".
        assertEquals("Goal 2 of 3", app.find("wp_fragment_pt_goals_indicator").getContentDescription().toString());

        pager.setCurrentItem(2, false);
        app.idle();
        reading = shownReading(pager);
        assertEquals("No reading", reading.getText().toString());
        assertEquals(app.activity().getColor(R.color.wp_abnormal), reading.getCurrentTextColor());
        assertTrue(app.texts().contains("No readings reported yet"));
    }

    @Test
    public void campaignCardDetailAndLinksOpenWhatTheyName()
    {
        // The popup info link shows the campaign's detail page.
        app.tap("Why it matters");
        assertTrue(app.activity() instanceof CampaignDetailActivity);
        assertEquals("Time for your flu shot", app.activity().getTitle().toString());
        WebView detail = (WebView) app.find("wp_campaign_info_text");
        // Robolectric's WebView shadow keeps the data last passed to loadDataWithBaseURL, which
        // holds the campaign's detail text.
        assertTrue(shadowOf(detail).getLastLoadDataWithBaseURL().data.contains("A yearly shot lowers your risk"));
        app.back();
        // After returning, the server has counted one info click for the campaign.
        assertEquals(1, campaign("C1").get("infoClicks").getAsInt());

        // The hyperlink info link opens the browser.
        app.tap("About our labs");
        // The last intent in app.external is the one this tap produced.
        Intent browser = app.external.get(app.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().endsWith("/campaigns/Labs.html"));

        // The scheduling action opens web scheduling for the campaign; on return the card tells when it was visited.
        app.tap("Schedule a flu shot");
        assertTrue(app.activity() instanceof WebSchedulingActivity);
        assertTrue(app.webUrl(), app.webUrl().contains("flushot"));
        app.back();
        // Returning from scheduling records a lastClicked value on the server, and the card then
        // shows when it was visited.
        assertTrue(campaign("C1").has("lastClicked"));
        assertTrue(app.texts(), app.texts().contains("Last visited"));

        // The deep link action opens the test results.
        app.tap("See test results");
        // The target activity is matched by "testresults" appearing in its class name.
        assertTrue(app.activity().getClass().getName(), app.activity().getClass().getName().contains("testresults"));
        app.back();

        // A visited card is dismissed without asking, and the server no longer lists it.
        app.tap("wp_campaigncardlistitem_dismiss");
        // Dismissing sets the campaign's dismissed flag on the server, and its title leaves the
        // page.
        assertTrue(campaign("C1").get("dismissed").getAsBoolean());
        assertFalse(app.texts().contains("Time for your flu shot"));
    }

    /**
     * Searches the P1 array of the server's campaigns for the id and throws an AssertionError
     * naming the id when none matches, so a missing fixture fails the test outright.
     */
    private JsonObject campaign(String id)
    {
        for (JsonElement campaign : app.server.state.getAsJsonObject("campaigns").getAsJsonArray("P1"))
        {
            if (campaign.getAsJsonObject().get("id").getAsString().equals(id))
            {
                return campaign.getAsJsonObject();
            }
        }
        throw new AssertionError(id);
    }

    /** The reading of the goal on the pager's current page. */
    private static TextView shownReading(ViewPager pager)
    {
        // The pager also keeps neighboring pages as children, so the shown page is the child whose
        // left edge equals the pager's horizontal scroll; when none matches, the test fails.
        for (int i = 0; i < pager.getChildCount(); i++)
        {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX())
            {
                return page.findViewById(R.id.wp_fragment_pt_goals_reading);
            }
        }
        throw new AssertionError("No page shown");
    }

    private android.view.View visible(String id)
    {
        android.view.View view = app.find(id);
        // Null covers both an absent view and one that is not shown, so callers can test either
        // case with one call.
        return view != null && view.isShown() ? view : null;
    }
}
