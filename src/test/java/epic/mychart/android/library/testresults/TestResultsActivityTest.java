package epic.mychart.android.library.testresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.brivitra.librarychart.HostDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.testresults.WPAPITestResults;
import epic.mychart.android.library.general.CustomStrings;

/** Job 1: the results list, from the springboard, a page at a time, new and abnormal results marked. */
@RunWith(RobolectricTestRunner.class)
public class TestResultsActivityTest
{
    private HostDriver _driver;

    @Before
    public void setUp() throws Exception
    {
        _driver = HostDriver.start();
    }

    @After
    public void tearDown()
    {
        _driver.stop();
    }

    @Test
    public void listsEveryPageAndAViewedResultIsNoLongerNew()
    {
        // Before login the host may not open the list.
        assertEquals(WPAccessResult.NOT_AUTHENTICATED, WPAPITestResults.accessResultForTestResultsList());
        assertNull(WPAPITestResults.makeTestResultsListIntent(_driver.activity()));
        _driver.login("alice", "alice-pw1").tap("Test Results");

        assertTrue(_driver.activity() instanceof TestResultsActivity);
        String texts = _driver.texts();
        for (String name : new String[]{"Lipid Panel", "Chest X-Ray, 2 Views", "Basic Metabolic Panel", "Hemoglobin A1c"})
        {
            assertTrue(name + "\n" + texts, texts.contains(name));
        }
        // Four results come in two pages: the second request hands back the server's tracker.
        assertEquals(2, _driver.server.requests.stream().filter(r -> r.contains("/TestResults/List")).count());
        // A new result shows its first comment; an old one with a comment does not.
        assertTrue(texts.contains("Your total cholesterol is a little high."));
        assertTrue(!texts.contains("Your glucose is very high."));

        assertEquals(View.VISIBLE, row("Lipid Panel").findViewById(R.id.wp_testresultslistitem_read).getVisibility());
        assertEquals(View.VISIBLE, row("Lipid Panel").findViewById(R.id.wp_testresultslistitem_abnormal).getVisibility());
        assertEquals(View.INVISIBLE, row("Hemoglobin A1c").findViewById(R.id.wp_testresultslistitem_read).getVisibility());
        assertEquals(View.INVISIBLE, row("Hemoglobin A1c").findViewById(R.id.wp_testresultslistitem_abnormal).getVisibility());

        _driver.tap("Lipid Panel");
        assertTrue(_driver.activity() instanceof TestResultDetailActivity);

        // Back at the springboard and in again: the server now lists it as read.
        _driver.back().back().tap("Test Results");
        assertEquals(View.INVISIBLE, row("Lipid Panel").findViewById(R.id.wp_testresultslistitem_read).getVisibility());
        assertEquals(View.VISIBLE, row("Chest X-Ray, 2 Views").findViewById(R.id.wp_testresultslistitem_read).getVisibility());
        assertTrue(!_driver.texts().contains("Your total cholesterol is a little high."));
    }

    @Test
    public void tappingThePostTextBelowTheListStaysOnTheList()
    {
        _driver.login("alice", "alice-pw1");
        CustomStrings.getStrings().put("TESTRESULTSPOSTTEXT", "Call the clinic with questions about your results.");
        _driver.tap("Test Results");

        // Once every page is in, the post text is the list's footer, and a tap on it opens nothing.
        _driver.tap("Call the clinic with questions about your results.");
        assertTrue(_driver.activity() instanceof TestResultsActivity);
    }

    /** The list row that shows the text. */
    private View row(String text)
    {
        View view = _driver.find(text);
        while (!(view.getParent() instanceof ListView))
        {
            view = (View) view.getParent();
        }
        return view;
    }
}
