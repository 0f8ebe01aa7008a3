/*
 * Builds result details straight from XML through the app's parser and checks the display rules
 * without a server or login. Each detail is built by wrapping the given child elements in a
 * TestDetail root with a fixed name. The sections helper turns the chosen section classes into a
 * space-separated string of short names, so one assertion compares a whole ordering. The component
 * and numeric helpers build single components. Views built against a plain Robolectric activity
 * are counted by walking their tree.
 */
package epic.mychart.android.library.testresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import epic.mychart.android.library.testresults.detailsections.TestResultDetailSection;
import epic.mychart.android.library.testresults.detailsections.TestResultDetailSectionDiscreteComponents;
import epic.mychart.android.library.testresults.views.TestResultComponentView;
import epic.mychart.android.library.testresults.views.TestResultDetailItemGraphableComponent;
import epic.mychart.android.library.testresults.views.TestResultDetailItemPlainComponent;
import epic.mychart.android.library.utilities.XmlUtil;

/** The rules the detail rests on: which sections each kind of result gets, flags, ranges, graphs. */
@RunWith(RobolectricTestRunner.class)
public class TestResultDisplayManagerTest
{
    @Test
    public void eachKindOfResultGetsItsSectionsInOrder()
    {
        // A panel with a comment and one HTML-valued component (which gets its own section).
        assertEquals("InfoHeader Comments DiscreteComponents HtmlComponent Status", sections(
                "<Status>Final</Status><Comments><Comment><Text>See me</Text></Comment></Comments>"
                        + "<Components><Component><Name>Sodium</Name><Value>139</Value></Component>"
                        + "<Component><Name>Smear</Name><HtmlValue>&lt;b&gt;Normal&lt;/b&gt;</HtmlValue></Component></Components>"));
        // Imaging: note, addenda, HTML transcriptions, narrative, impression.
        assertEquals("InfoHeader ResultNote Addenda Transcriptions Narrative Impression", sections(
                "<Narrative>Lungs clear</Narrative><Impression>Normal</Impression><ResultNote>Fine</ResultNote>"
                        + "<Addenda><Addendum><Text>Added</Text></Addendum></Addenda>"
                        + "<HtmlTranscriptions><Transcription><Text>&lt;p&gt;x&lt;/p&gt;</Text></Transcription></HtmlTranscriptions>"));
        // The HTML narrative and impression stands for both plain ones.
        assertEquals("InfoHeader HtmlNarrativeImpression", sections(
                "<Narrative>Lungs clear</Narrative><Impression>Normal</Impression><HtmlNarrativeImpression>&lt;p&gt;x&lt;/p&gt;</HtmlNarrativeImpression>"));
        // An ECG, or text only in the rich-text transcriptions: the full result is elsewhere.
        assertEquals("InfoHeader IncompleteNote", sections("<IsECG>true</IsECG>"));
        // Unlike HTML transcriptions, plain ones alone yield no Transcriptions section, only the
        // incomplete note.
        assertEquals("InfoHeader IncompleteNote", sections(
                "<Transcriptions><Transcription><Text>rtf</Text></Transcription></Transcriptions>"));
        // Blank comments and transcriptions count as nothing.
        assertEquals("InfoHeader NoData", sections(
                "<Comments><Comment><Text> </Text></Comment></Comments>"
                        + "<HtmlTranscriptions><Transcription><Text> </Text></Transcription></HtmlTranscriptions>"));
    }

    @Test
    public void flagsAndRangesAsTheServerSendsThem()
    {
        // AA maps to Panic. With no reference range, low and high are joined with a dash.
        TestComponent panic = component("<Flag>AA</Flag><Low>70</Low><High>99</High>");
        assertEquals(TestComponentFlagType.Panic, panic.getFlagType());
        assertTrue(panic.isAbnormal());
        assertEquals("70-99", panic.getDisplayRange());

        // Spaces around the flag are ignored, since " A " still maps to Abnormal.
        TestComponent abnormal = component("<Flag> A </Flag><RefRange>Negative</RefRange><Low>1</Low><High>2</High>");
        assertEquals(TestComponentFlagType.Abnormal, abnormal.getFlagType());
        // A reference range stands before low and high.
        assertEquals("Negative", abnormal.getDisplayRange());

        // An empty flag counts as normal, and a low with no high is shown alone. A numeric low
        // that is not a number parses as NaN rather than failing the parse.
        TestComponent normal = component("<Flag></Flag><Low>4.0</Low><NumericLow>x</NumericLow>");
        assertFalse(normal.isAbnormal());
        assertEquals("4.0", normal.getDisplayRange());
        assertTrue(Double.isNaN(normal.getNumericLow()));
    }

    @Test
    public void valuesAreGraphedOnlyWithinFourTimesTheirRange()
    {
        // Range 10-20: the graph reaches 40 with a quarter of the range as margin.
        ArrayList<TestComponent> components = new ArrayList<>();
        // Of the seven components, 15, 45 and -15 are expected as graphs. The values 60 and -30,
        // the zero-width range and the text value are expected as plain rows, which gives the
        // counts of 3 and 4 below.
        components.add(numeric("in range", 10, 20, 15));
        components.add(numeric("high, in reach", 10, 20, 45));
        components.add(numeric("too high", 10, 20, 60));
        components.add(numeric("low, in reach", 10, 20, -15));
        components.add(numeric("too low", 10, 20, -30));
        // Low equal to high leaves no width to scale against, so this one is expected as a plain
        // row.
        components.add(numeric("no range", 10, 10, 10));
        components.add(component("<Name>text</Name><Value>Clear</Value>"));

        // setup takes the bare activity through its lifecycle so it can serve as the context for
        // the section's views.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The section view is built directly, outside any detail screen, and then searched for
        // both row kinds.
        View view = new TestResultDetailSectionDiscreteComponents(components, null).createSectionView(activity);
        assertEquals(3, count(view, TestResultDetailItemGraphableComponent.class));
        assertEquals(4, count(view, TestResultDetailItemPlainComponent.class));
    }

    @Test
    public void aGraphGrowsToItsValue() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestResultComponentView graph = new TestResultComponentView(activity);
        // 160 lies above the 0 to 129 range, so the graph has to grow past the end of the range.
        graph.setComponent(numeric("LDL", 0, 129, 160), true);
        // Idling the main looper for a second lets the animation run out on Robolectric's clock.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Field progress = TestResultComponentView.class.getDeclaredField("_animationProgress");
        progress.setAccessible(true);
        // At the end the graph draws the component's own value at its place, not a value on the way.
        assertEquals(1f, progress.getFloat(graph), 0f);
    }

    @Test
    public void collectionInformationNamesWhatIsKnownOfEachSpecimen()
    {
        // The second specimen's blank source adds nothing. The first gives its date and source and
        // the third its type, joined by new lines.
        TestResultDetail detail = detail("<Specimens>"
                + "<Specimen><CollectionInstant>2025-03-09T07:45:00</CollectionInstant><Source>Blood</Source></Specimen>"
                + "<Specimen><Source> </Source></Specimen>"
                + "<Specimen><Type>Urine</Type></Specimen></Specimens>");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("Collected: Mar 9, 2025\nSource: Blood\nType: Urine",
                TestResultDisplayManager.getCollectionInformation(activity, detail));
    }

    private static TestResultDetail detail(String children)
    {
        // Every detail gets the same root element, namespace and name, so each test supplies only
        // the children it cares about.
        return XmlUtil.parseObject("<TestDetail xmlns=\"urn:Epic-com:MyChartMobile.2017.Services\"><Name>Test</Name>" + children + "</TestDetail>",
                "TestDetail", TestResultDetail.class);
    }

    private static String sections(String children)
    {
        StringBuilder names = new StringBuilder();
        for (TestResultDetailSection<?> section : TestResultDisplayManager.getDetailSections(detail(children), null, null))
        {
            // Strips the shared prefix from each class name, so TestResultDetailSectionNoData
            // becomes NoData, and puts a space before every name but the first.
            names.append(names.length() == 0 ? "" : " ").append(section.getClass().getSimpleName().replace("TestResultDetailSection", ""));
        }
        return names.toString();
    }

    private static TestComponent component(String children)
    {
        // Only the first component of the parsed list is returned, so callers wrap exactly one
        // component.
        return detail("<Components><Component>" + children + "</Component></Components>").getComponents().getObjectList().get(0);
    }

    private static TestComponent numeric(String name, double low, double high, double value)
    {
        // The value goes into both Value and NumericValue, so the shown text and the graphed
        // number agree. Doubles print with a decimal, so a low of 10 is written as 10.0.
        return component("<Name>" + name + "</Name><Value>" + value + "</Value><NumericLow>" + low + "</NumericLow><NumericHigh>" + high
                + "</NumericHigh><NumericValue>" + value + "</NumericValue>");
    }

    private static int count(View view, Class<?> type)
    {
        // Counts this view, then adds the count from each child subtree, so nested matches are all
        // included.
        int count = type.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                count += count(((ViewGroup) view).getChildAt(i), type);
            }
        }
        return count;
    }
}
