/*
 * Drives the whole app through HostDriver against its fake server, logging in before each test and
 * stopping after. It checks the track my health list, detail and entry screens by the text they
 * show and by the requests and state the server keeps. The helpers read stored readings from the
 * server's JSON state, count save requests, and find entry rows and visible graphs on the current
 * screen. Screens are reached by taps and back, so each check applies to whichever activity the
 * driver reports at that moment.
 */
package epic.mychart.android.library.trackmyhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackMyHealthTest
{
    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1");
    }

    @After
    public void tearDown()
    {
        _app.stop();
    }

    private JsonArray readings(String episodeId)
    {
        // Looks for the episode among the flowsheets stored under P1. The array returned is the
        // one inside the server state, so removing from it changes what the server holds. An
        // unknown episode fails the test.
        for (JsonElement flowsheet : _app.server.state.getAsJsonObject("flowsheets").getAsJsonArray("P1"))
        {
            if (flowsheet.getAsJsonObject().get("episodeId").getAsString().equals(episodeId))
            {
                return flowsheet.getAsJsonObject().getAsJsonArray("readings");
            }
        }
        throw new AssertionError(episodeId);
    }

    private int saves()
    {
        int saves = 0;
        for (String request : _app.server.requests)
        {
            // Counts only requests whose path ends in the save endpoint, so requests that read
            // flowsheets or readings are not counted.
            saves += request.endsWith("flowsheets/readings/save") ? 1 : 0;
        }
        return saves;
    }

    /** The row of the entry screen that the label names. */
    private View entryRow(String rowName)
    {
        // The label found by its text sits directly inside the row view, so its parent holds the
        // row's value field and options.
        return (View) _app.find(rowName).getParent();
    }

    private void enter(String rowName, String value)
    {
        ((EditText) entryRow(rowName).findViewById(R.id.wp_tmh_add_readings_row_value)).setText(value);
    }

    private void pick(String rowName, String option)
    {
        Spinner options = (Spinner) entryRow(rowName).findViewById(R.id.wp_tmh_add_readings_row_options);
        // Selects the option whose text matches; when none matches, the selection is left as it
        // was.
        for (int i = 0; i < options.getCount(); i++)
        {
            if (option.equals(String.valueOf(options.getItemAtPosition(i))))
            {
                options.setSelection(i);
            }
        }
    }

    private void save()
    {
        _app.tap("wp_tmh_add_readings_save");
    }

    /** The graph the detail shows (drawn once, to be sure it can be), or null for none. */
    private String shownGraph()
    {
        // Checks all three graph views. If more than one were visible the last would be named;
        // null means none is visible.
        String shown = null;
        int[] ids = {R.id.wp_tmh_row_detail_line_graph, R.id.wp_tmh_row_detail_bar_graph, R.id.wp_tmh_row_detail_point_graph};
        for (int id : ids)
        {
            View graph = _app.activity().findViewById(id);
            if (graph.getVisibility() == View.VISIBLE)
            {
                // Lays out and draws the visible graph into a 600 by 300 bitmap, so an error while
                // drawing fails the test here.
                graph.layout(0, 0, 600, 300);
                graph.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)));
                // Returns the resource entry name, such as wp_tmh_row_detail_line_graph, so tests
                // compare plain strings.
                shown = graph.getResources().getResourceEntryName(id);
            }
        }
        return shown;
    }

    /**
     * The list shows each flowsheet's title and Add Readings, then each row with its latest value
     * and unit, in order. The pattern allows any date text between a row's name and its value.
     */
    @Test
    public void listShowsEachFlowsheetWithTheLatestReadingOfEachRow()
    {
        _app.tap("Track My Health");
        assertEquals(TrackMyHealthActivity.class, _app.activity().getClass());
        String list = _app.texts();
        // A blood pressure's two parts show as one row; values carry their units.
        assertTrue(list, list.matches("(?s).*Blood Pressure Log\\s+Add Readings\\s+Systolic/Diastolic\\s+\\S.*\\s+122/78 mmHg\\s+"
                + "Pulse\\s+\\S.*\\s+104 bpm\\s+"
                + "Daily Log\\s+Add Readings\\s+Weight\\s+\\S.*\\s+180\\.6 lb\\s+Steps\\s+\\S.*\\s+8,450 steps\\s+"
                + "Mood\\s+\\S.*\\s+Great\\s+Notes\\s+\\S.*\\s+Knee sore after the walk\\s+.*"));
        // Another patient's flowsheet is not among them.
        assertFalse(list, list.contains("Blood Sugar"));
        // A reading outside the row's warning range stands out.
        int abnormal = _app.activity().getResources().getColor(R.color.wp_tmh_abnormal);
        // 104 bpm is drawn in the abnormal color, while 122/78 mmHg is not.
        assertEquals(abnormal, ((TextView) _app.find("104 bpm")).getCurrentTextColor());
        assertFalse(abnormal == ((TextView) _app.find("122/78 mmHg")).getCurrentTextColor());
        // Showing the list requested the readings of episode EP200 from the server.
        assertTrue(_app.server.requests.toString(), _app.server.requests.contains("GET /./MyChart_2014/0/flowsheets/readings/EP200"));
    }

    @Test
    public void detailShowsTheReadingsAndTheGraphOfTheChosenRange()
    {
        // The title is the row name followed by its unit in brackets. The readings come newest
        // first: 122/78, then 128/82, 142/92, 135/85 and 150/95.
        _app.tap("Track My Health").tap("Systolic/Diastolic");
        assertEquals(FlowsheetRowDetailActivity.class, _app.activity().getClass());
        assertEquals("Systolic/Diastolic (mmHg)", _app.activity().getTitle().toString());
        String detail = _app.texts();
        assertTrue(detail, detail.matches("(?s).*\\s122\\s+/\\s+78\\s.*\\s128\\s+/\\s+82\\s.*\\s142\\s+/\\s+92\\s.*\\s135\\s+/\\s+85\\s.*\\s150\\s+/\\s+95\\s.*"));

        // A month at first: the readings of 3 and 10 days ago make a line.
        assertEquals("wp_tmh_row_detail_line_graph", shownGraph());
        // Day shows today's date without the year in the range text, and with no reading today no
        // graph is visible.
        _app.tap("Day");
        assertEquals(DateUtil.dateToString(_app.activity(), new Date(), DateUtil.DateFormatType.LONG_WITHOUT_YEAR),
                ((TextView) _app.find("wp_day_week_month_year_text")).getText().toString());
        assertNull(shownGraph());
        // A year holds readings again, so the line graph returns.
        _app.tap("Year");
        assertEquals("wp_tmh_row_detail_line_graph", shownGraph());

        // The range chosen stays for the next row; steps are bars, a mood is a point for each entry.
        _app.back().tap("Steps");
        // Steps opens in the year range chosen on the blood pressure detail and draws bars.
        assertEquals("Steps (steps)", _app.activity().getTitle().toString());
        assertEquals("wp_tmh_row_detail_bar_graph", shownGraph());
        _app.back().tap("Mood");
        // A row without a unit has no brackets in its title.
        assertEquals("Mood", _app.activity().getTitle().toString());
        assertEquals("wp_tmh_row_detail_point_graph", shownGraph());
    }

    @Test
    public void enteredReadingsAreCheckedSavedAndShown()
    {
        // The flowsheet's Add Readings opens the entry screen, titled with the flowsheet's name.
        _app.tap("Track My Health").tap("Add Readings");
        assertEquals(AddFlowsheetReadingsActivity.class, _app.activity().getClass());
        assertEquals("Blood Pressure Log", _app.activity().getTitle().toString());

        // Nothing entered, a value over the row's limit, and half a blood pressure are caught here.
        save();
        // Each error shows on its own screen, and back returns to the entry with the entered
        // values kept.
        assertTrue(_app.screen(), _app.texts().contains("Enter at least one reading."));
        _app.back();
        enter("Systolic", "400");
        enter("Diastolic", "90");
        save();
        assertTrue(_app.screen(), _app.texts().contains("Enter a valid value for Systolic."));
        _app.back();
        enter("Systolic", "150");
        enter("Diastolic", "");
        save();
        assertTrue(_app.screen(), _app.texts().contains("Enter a valid value for Diastolic."));
        _app.back();
        // None of the three attempts sent a save request.
        assertEquals(0, saves());

        // Systolic still holds the 150 entered before, so this entry is 150 over 95 with a pulse
        // of 88.
        enter("Diastolic", "95");
        enter("Pulse", "88");
        save();
        assertEquals(TrackMyHealthActivity.class, _app.activity().getClass());
        // The whole entry goes in one save request, after which the episode holds 17 stored
        // readings.
        assertEquals(1, saves());
        assertEquals(17, readings("EP100").size());
        String list = _app.texts();
        assertTrue(list, list.matches("(?s).*Systolic/Diastolic\\s+\\S.*\\s+150/95 mmHg\\s+Pulse\\s+\\S.*\\s+88 bpm\\s+.*"));

        // The new reading leads the detail and is today's graph.
        _app.tap("Systolic/Diastolic").tap("Day");
        // The new 150/95 is listed before the previous latest reading, 122/78.
        assertTrue(_app.texts(), _app.texts().matches("(?s).*Go to Date\\s+\\S.*\\s150\\s+/\\s+95\\s.*\\s122\\s+/\\s+78\\s.*"));
        assertEquals("wp_tmh_row_detail_line_graph", shownGraph());
    }

    @Test
    public void aDayEntryTakesAChoiceAndAReadingIsChangedInPlace()
    {
        _app.tap("Track My Health");
        ((View) _app.find("Daily Log").getParent()).findViewById(R.id.wp_tmh_flowsheet_add).performClick();
        // Lets the entry screen open before its title is checked.
        _app.idle();
        assertEquals("Daily Log", _app.activity().getTitle().toString());
        enter("Weight", "179.8");
        // Fair is chosen from the Mood options by its text.
        pick("Mood", "Fair");
        save();
        String list = _app.texts();
        assertTrue(list, list.matches("(?s).*Weight\\s+\\S.*\\s+179\\.8 lb\\s+Steps\\s+\\S.*\\s+8,450 steps\\s+Mood\\s+\\S.*\\s+Fair\\s+.*"));

        // A reading is opened from the detail, with its value, and changed rather than added.
        int stored = readings("EP200").size();
        // Tapping a value in the detail opens that reading in the entry screen, filled with its
        // value.
        _app.tap("Weight").tap("179.8");
        assertEquals(AddFlowsheetReadingsActivity.class, _app.activity().getClass());
        assertEquals("179.8", ((EditText) entryRow("Weight").findViewById(R.id.wp_tmh_add_readings_row_value)).getText().toString());
        enter("Weight", "179.4");
        // Saving an opened reading returns to the detail and replaces the old value, leaving the
        // server's count unchanged.
        save();
        assertEquals(FlowsheetRowDetailActivity.class, _app.activity().getClass());
        String detail = _app.texts();
        assertTrue(detail, detail.contains("179.4"));
        assertFalse(detail, detail.contains("179.8"));
        assertEquals(stored, readings("EP200").size());
    }

    @Test
    public void aReadingFromTheClinicOpensReadOnlyAndAGoneOneIsNotSaved()
    {
        // Pulse 72 opens with its value field disabled and no Done action.
        _app.tap("Track My Health").tap("Pulse").tap("72");
        assertEquals(AddFlowsheetReadingsActivity.class, _app.activity().getClass());
        assertFalse(_app.find("wp_tmh_add_readings_row_value").isEnabled());
        assertNull(_app.find("Done"));
        _app.back();

        // The server no longer has the reading that is changed: the error shows and nothing is saved.
        _app.tap("80");
        JsonArray stored = readings("EP100");
        // Walks backwards, so that removing an element does not skip the element that moves into
        // its place.
        for (int i = stored.size() - 1; i >= 0; i--)
        {
            if (stored.get(i).getAsJsonObject().get("value").getAsDouble() == 80)
            {
                stored.remove(i);
            }
        }
        int count = stored.size();
        enter("Pulse", "81");
        // Saving the changed reading stays on the entry screen and shows an error dialog, and the
        // server's count does not grow.
        save();
        assertEquals(AddFlowsheetReadingsActivity.class, _app.activity().getClass());
        assertTrue(_app.screen(), _app.showingDialog() != null);
        assertEquals(count, stored.size());
    }
}
