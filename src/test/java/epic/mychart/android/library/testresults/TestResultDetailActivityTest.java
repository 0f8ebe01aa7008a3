/*
 * Each test logs in and opens the results list, then taps a result and reads the detail screen. It
 * reads through the texts the driver collects and through component views found in the window's
 * view tree. The views and collect helpers walk that tree depth first, so the lists they return
 * follow layout order, which the index-based checks on graphs rely on. The last test opens the
 * detail by intent with an id the server lacks, skipping the list.
 */
package epic.mychart.android.library.testresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.librarychart.HostDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.testresults.views.TestResultDetailItemGraphableComponent;
import epic.mychart.android.library.testresults.views.TestResultDetailItemPlainComponent;

/** Job 2: a result's detail, section by section, for each kind of result. */
@RunWith(RobolectricTestRunner.class)
public class TestResultDetailActivityTest
{
    private HostDriver _driver;

    @Before
    public void setUp() throws Exception
    {
        _driver = HostDriver.start();
        _driver.login("alice", "alice-pw1").tap("Test Results");
    }

    @After
    public void tearDown()
    {
        _driver.stop();
    }

    @Test
    public void labPanelGraphsItsValuesInRangeAndAsksTheProvider()
    {
        _driver.tap("Lipid Panel");
        // All visible texts are gathered once and passed as the assertion message, so a failed
        // check shows what was on screen.
        String texts = _driver.texts();
        assertTrue(texts, texts.contains("Ordered by Dana Hart, MD"));
        assertTrue(texts, texts.contains("Collected: Mar 9, 2025 Source: Blood Type: Venous"));
        assertTrue(texts, texts.contains("Comments"));
        assertTrue(texts, texts.contains("Final result"));

        // The two numeric components are graphed, the flagged one marked abnormal; the text one is a row.
        List<TestResultDetailItemGraphableComponent> graphs = views(TestResultDetailItemGraphableComponent.class);
        // Two graphs and one plain row cover the panel's three components. Index 0 is the first
        // graph in layout order, the cholesterol one.
        assertEquals(2, graphs.size());
        assertEquals("Total Cholesterol mg/dL", name(graphs.get(0)));
        assertEquals(View.VISIBLE, graphs.get(0).findViewById(R.id.wp_testdetail_abnormal_icon).getVisibility());
        assertEquals(View.GONE, graphs.get(1).findViewById(R.id.wp_testdetail_abnormal_icon).getVisibility());
        List<TestResultDetailItemPlainComponent> rows = views(TestResultDetailItemPlainComponent.class);
        assertEquals(1, rows.size());
        assertEquals("Clear", ((TextView) rows.get(0).findViewById(R.id.wp_testdetail_component_value)).getText().toString());

        _driver.tap("Ask a Question");
        assertTrue(_driver.activity() instanceof ComposeActivity);
        // The subject travels as an intent extra, so it is checked there rather than on screen.
        assertEquals("Question about Lipid Panel", _driver.activity().getIntent().getStringExtra("extras_subject"));
        assertTrue(_driver.texts().contains("Dana Hart, MD"));

        // The result's provider is not among the usual recipients; the question goes to them all the same.
        _driver.tap("Compose_SubjectButton").tap("Test result question").type("Compose_Message", "Should I eat less fat?").menu("Send");
        assertTrue(_driver.texts(), _driver.texts().contains("Your message has been sent."));
        // Backing out to the springboard and reading the sent folder shows the stored message with
        // the provider as its recipient.
        _driver.tap("OK").back().back().tap("Messages").tap("Sent");
        texts = _driver.texts();
        assertTrue(texts, texts.contains("Dana Hart, MD") && texts.contains("Should I eat less fat?"));
        // The provider's inbox in the server state holds exactly this one message, so the question
        // reached them even though they are not a usual recipient.
        assertEquals(1, _driver.server.state.getAsJsonObject("recipientInboxes").getAsJsonArray("DR1").size());
    }

    @Test
    public void imagingAndCommentedResultsShowTheirSections()
    {
        _driver.tap("Chest X-Ray, 2 Views");
        String texts = _driver.texts();
        assertTrue(texts, texts.contains("Transcriptions"));
        assertTrue(texts, texts.contains("The lungs are clear."));
        assertTrue(texts, texts.contains("No acute disease of the chest."));
        // Unlike the lab panel, this imaging result offers no question button.
        assertFalse(texts, texts.contains("Ask a Question"));

        _driver.back().tap("Basic Metabolic Panel");
        texts = _driver.texts();
        assertTrue(texts, texts.contains("Your glucose is very high. Please call the clinic today."));
        assertTrue(texts, texts.contains("Viewed on Feb 21, 2025 at 10:15 AM"));
        assertTrue(texts, texts.contains("Signed by Lee Park, MD"));
        assertTrue(texts, texts.contains("Glucose was repeated on a second sample with the same result."));
        // Far out of its range, the panic value is not graphed but shown with its range and comment.
        List<TestResultDetailItemPlainComponent> rows = views(TestResultDetailItemPlainComponent.class);
        assertEquals(1, rows.size());
        // The value and its 70-99 range sit in their own text views of the plain row, so each is
        // read by its view id.
        assertEquals("480", ((TextView) rows.get(0).findViewById(R.id.wp_testdetail_component_value)).getText().toString());
        assertEquals("70-99", ((TextView) rows.get(0).findViewById(R.id.wp_testdetail_component_stdrange)).getText().toString());
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.wp_testdetail_abnormal_icon).getVisibility());
        assertTrue(texts, texts.contains("Repeated and confirmed."));

        _driver.back().tap("Hemoglobin A1c");
        assertTrue(_driver.texts().contains("Normal. No change to your care is needed."));
    }

    @Test
    public void aResultTheServerDoesNotKnowIsNotAvailable()
    {
        // As a new-result alert whose result is gone opens it.
        _driver.activity().startActivity(TestResultDetailActivity.makeIntent(_driver.activity(), 0, "R999"));
        // Idling runs the detail request and the dialog it raises before the checks.
        _driver.idle();
        assertTrue(_driver.texts(), _driver.texts().contains("The details of this test result are not available."));
        _driver.tap("OK");
        // Dismissing the message closes the detail and leaves the results list showing.
        assertTrue(_driver.activity() instanceof TestResultsActivity);
    }

    private String name(View component)
    {
        // Reads the single label that holds name and units together, as in "Total Cholesterol
        // mg/dL".
        return ((TextView) component.findViewById(R.id.wp_testdetail_component_name_units)).getText().toString();
    }

    private <T extends View> List<T> views(Class<T> type)
    {
        List<T> found = new ArrayList<>();
        // Starting at the decor view means views in every part of the window are searched.
        collect(_driver.activity().getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found)
    {
        // A match is added before its children are visited, so parents come before descendants and
        // siblings keep layout order. A matching group is still searched for nested matches.
        if (type.isInstance(view))
        {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
