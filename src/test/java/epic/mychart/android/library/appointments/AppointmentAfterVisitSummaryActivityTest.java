/*
 * Walks the past-visit list after login and opens each kind of after-visit summary, checking which
 * activity and content each one produces. It also reads the fake server's appointment state to see
 * that opening unread notes clears their notViewed flag. The visit() helper finds a visit in that
 * state by its CSN.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.R;

/**
 * Past visits open their after-visit summary: the notes, one PDF, a list of PDFs, or the
 * organization's summary page; the list's visit guide opens as a PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentAfterVisitSummaryActivityTest
{
    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
        // Every test starts on the Appointments screen as alice.
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").tap("Appointments");
        // A dialog may or may not be shown on arrival; when one is, it is declined so that the
        // taps below reach the list.
        if (_app.showingDialog() != null)
        {
            _app.tap("Don't Allow");
        }
    }

    @After
    public void tearDown()
    {
        _app.stop();
    }

    @Test
    public void eachKindOfSummaryAndTheVisitGuide()
    {
        // The list's visit guide opens in the PDF viewer with a single page.
        _app.tap("Patient Visit Guide");
        assertEquals("PdfViewerActivity", _app.activity().getClass().getSimpleName());
        assertTrue(_app.texts().contains("Page 1 of 1"));
        _app.back();

        // The notes of a visit not read before; reading them tells the server.
        assertTrue(visit("0901").get("notViewed").getAsBoolean());
        // Scrolling first brings the item into view so that the tap can reach it.
        _app.scroll("Sick Visit").tap("Sick Visit");
        String notes = _app.texts();
        for (String part : new String[] {"Reason for Visit", "Cough", "Acute bronchitis", "Benzonatate 100 mg capsule", "118/76",
                "Rest and drink plenty of fluids.", "Return if the cough lasts more than two weeks."})
        {
            // The failure message carries the missing part and the whole screen text.
            assertTrue(part + "\n" + notes, notes.contains(part));
        }
        // Opening the notes removes the notViewed flag from the server's copy of the visit.
        assertFalse(visit("0901").has("notViewed"));
        _app.back();

        // A visit with a single PDF opens it directly, titled "Visit Summary".
        _app.scroll("Cardiology Consult").tap("Cardiology Consult");
        assertEquals("Visit Summary", _app.activity().getTitle().toString());
        assertTrue(_app.texts().contains("Page 1 of 1"));
        _app.back();

        // A visit with several PDFs shows a list first; tapping one opens it, so two back steps
        // are needed to reach the visit list.
        _app.scroll("Blood Draw").tap("Blood Draw").tap("Lab Instructions");
        assertEquals("AppointmentAvsPdfActivity", _app.activity().getClass().getSimpleName());
        assertEquals("Lab Instructions", _app.activity().getTitle().toString());
        _app.back().back();

        _app.scroll("Yearly Checkup").tap("Yearly Checkup");
        assertEquals("AppointmentAvsWebViewActivity", _app.activity().getClass().getSimpleName());
        // The organization's summary page is checked through the URL last loaded into the web
        // view, not through rendered text.
        String url = shadowOf((WebView) _app.activity().findViewById(R.id.WebView_WebView)).getLastLoadedUrl();
        assertTrue(url, url.contains("mode=avs") && url.contains("csn=0906"));
    }

    /**
     * Scans patient P1's appointments in the server state and returns the first visit whose csn
     * matches, or null if none does.
     */
    private JsonObject visit(String csn)
    {
        for (JsonElement visit : _app.server.state.getAsJsonObject("appointments").getAsJsonArray("P1"))
        {
            if (csn.equals(visit.getAsJsonObject().get("csn").getAsString()))
            {
                return visit.getAsJsonObject();
            }
        }
        return null;
    }
}
