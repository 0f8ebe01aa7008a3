/*
 * Drives the medications screens end to end through HostDriver, which starts the app, logs in a
 * fixture patient and exposes the server's JSON state. Tests read the screen as one string of
 * texts and match it with regular expressions. They then look into the server state to confirm
 * what was stored. Setup logs in before each test and teardown stops the driver, so every test
 * begins from a fresh app and server.
 */
package epic.mychart.android.library.medications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MedicationsTest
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

    private JsonObject records()
    {
        // Health records of patient P1 in the server state; refill requests are appended to its
        // refillRequests array.
        return _app.server.state.getAsJsonObject("health").getAsJsonObject("P1");
    }

    @Test
    public void listHasATabPerOrganizationAndOpensAMedication()
    {
        _app.tap("Medications");
        String list = _app.texts();
        // (?s) lets .* cross line breaks, and \s+ absorbs whatever separates adjacent texts, so
        // only the order is fixed: organization tabs, then each medication with its refill line,
        // then the Request refills button.
        assertTrue(list, list.matches("(?s).*LibraryChart Health\\s+Riverside Clinic\\s+"
                + "Common name: Lipitor\\s+Generic name: atorvastatin\\s+3 refills remaining\\s+"
                + "lisinopril 10 mg tablet\\s+1 refill remaining\\s+"
                + "Coumadin 5 mg tablet\\s+Refill not available\\s+"
                + "Request refills\\s+ProAir HFA inhaler\\s+.*"));

        // Tapping the display name opens the detail screen for that medication.
        _app.tap("Common name: Lipitor");
        assertEquals(MedicationBodyActivity.class, _app.activity().getClass());
        String detail = _app.texts();
        assertTrue(detail, detail.matches("(?s).*Common name: Lipitor\\s+Generic name: atorvastatin\\s+Rx #RX1001\\s+3 refills remaining\\s+Request Refill\\s+"
                + "Main Street Pharmacy\\s+217-555-0140\\s+12 Main St Springfield, IL 62701.*Take 1 tablet by mouth every evening\\.\\s+"
                + "Prescribed on January 10, 2024 by Dana Reyes, MD.*"));
    }

    @Test
    public void refillIsRequestedAtTheChosenPharmacy()
    {
        _app.tap("Medications").tap("Request refills");
        assertEquals(MedRefillListActivity.class, _app.activity().getClass());
        // Only the medications that can be refilled are offered.
        String offered = _app.texts();
        assertFalse(offered, offered.contains("Coumadin"));
        assertFalse(offered, offered.contains("ProAir"));

        // The comment is saved before the second medication is picked, and the list shows it at
        // once.
        _app.tap("Common name: Lipitor").tap("Add comment");
        _app.type("medicationrefill_commententry", "Running low").tap("Save");
        assertTrue(_app.texts(), _app.texts().contains("Comment: Running low"));
        _app.tap("lisinopril 10 mg tablet").tap("Next");
        assertEquals(MedRefillActivity.class, _app.activity().getClass());
        // Picks a pharmacy in the submit screen's chooser before submitting.
        _app.choose("wp_med_refill_submit_pharmacy", "Lakeside Drug").tap("wp_med_refill_submit_button");

        assertEquals(MedicationsActivity.class, _app.activity().getClass());
        String list = _app.texts();
        assertTrue(list, list.matches("(?s).*Lipitor.*Refill requested from Lakeside Drug.*lisinopril.*Refill requested from Lakeside Drug.*"));
        // One request is stored per medication, in the order they were picked, each with its own
        // comment and pharmacy ID.
        JsonArray requests = records().getAsJsonArray("refillRequests");
        assertEquals(2, requests.size());
        assertEquals("M1", requests.get(0).getAsJsonObject().get("medicationId").getAsString());
        assertEquals("Running low", requests.get(0).getAsJsonObject().get("comment").getAsString());
        assertEquals("M2", requests.get(1).getAsJsonObject().get("medicationId").getAsString());
        // PH2 is the ID the server holds for the pharmacy chosen in the spinner.
        assertEquals("PH2", requests.get(1).getAsJsonObject().get("pharmacyId").getAsString());

        // A requested medication is not offered again until the request is handled, and the
        // refill screens are gone.
        assertFalse(list, list.contains("Request refill"));
        _app.back();
        // Back from the list lands on the springboard, so the refill screens were finished rather
        // than left beneath the list.
        assertEquals("com.brivitra.librarychart.customspringboard.CustomSpringboardActivity", _app.activity().getClass().getName());
    }
}
