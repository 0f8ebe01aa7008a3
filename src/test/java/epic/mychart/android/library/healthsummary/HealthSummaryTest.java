/*
 * Runs the app against its test server to open the Health Summary. Each test starts the app
 * itself, so the second can remove security points from the organization's server state before
 * logging in. The first checks each tab's content and that a tab asks the server for its data only
 * when it is first shown.
 */
package epic.mychart.android.library.healthsummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthSummaryTest
{
    /**
     * Set by each test and stopped after it.
     */
    private HostDriver _app;

    @After
    public void tearDown()
    {
        _app.stop();
    }

    @Test
    public void tabsShowAllergiesImmunizationsAndHealthIssues() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").tap("Health Summary");
        assertEquals(HealthSummaryActivity.class, _app.activity().getClass());
        String allergies = _app.texts();
        // The Allergies tab shows first, under the three tab names, and the third allergy carries
        // the external organization's name.
        assertTrue(allergies, allergies.matches("(?s).*Allergies\\s+Immunizations\\s+Health Issues\\s+"
                + "Penicillin\\s+Hives, Swelling\\s+Peanuts\\s+Anaphylaxis\\s+Cat dander\\s+Sneezing\\s+From Riverside Clinic\\s+.*"));

        // Each tab loads when it is first shown.
        assertTrue(_app.server.requests.stream().noneMatch(request -> request.contains("immunizations")));
        _app.tap("Immunizations");
        String immunizations = _app.texts();
        // Doses of one vaccine are listed on one line, newest first.
        assertTrue(immunizations, immunizations.matches("(?s).*Influenza\\s+Oct 12, 2023, Oct 5, 2022\\s+"
                + "Tetanus, diphtheria and pertussis \\(Tdap\\)\\s+Mar 14, 2019\\s+.*"));

        _app.tap("Health Issues");
        String issues = _app.texts();
        assertTrue(issues, issues.matches("(?s).*High cholesterol\\s+Noted Jan 10, 2024\\s+Hypertension\\s+Noted Nov 2, 2023\\s+"
                + "Asthma\\s+Noted May 30, 2012\\s+From Riverside Clinic\\s+.*"));
    }

    @Test
    public void onlyThePartsThePatientMaySeeHaveTabs() throws Exception
    {
        _app = HostDriver.start();
        // The organization's security points decide which parts the patient may see; removing two
        // leaves only allergies.
        JsonArray points = _app.server.state.getAsJsonObject("org").getAsJsonArray("securityPoints");
        points.remove(new JsonPrimitive("IMMUNIZATIONS"));
        points.remove(new JsonPrimitive("HEALTHISSUES"));
        _app.login("alice", "alice-pw1").tap("Health Summary");

        // One part left: no tab bar, and the screen is named after it.
        assertEquals("Allergies", _app.activity().getTitle().toString());
        String screen = _app.texts();
        assertTrue(screen, screen.contains("Penicillin"));
        assertFalse(screen, screen.contains("Immunizations"));
        // Parts the patient may not see are never requested from the server.
        assertTrue(_app.server.requests.stream().noneMatch(request -> request.contains("immunizations") || request.contains("HealthIssues")));
    }
}
