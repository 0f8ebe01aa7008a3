package epic.mychart.android.library.healthsummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthSummaryTest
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

    @Test
    public void tabsShowAllergiesImmunizationsAndHealthIssues()
    {
        _app.tap("Health Summary");
        assertEquals(HealthSummaryActivity.class, _app.activity().getClass());
        String allergies = _app.texts();
        assertTrue(allergies, allergies.matches("(?s).*Allergies\\s+Immunizations\\s+Health Issues\\s+"
                + "Penicillin\\s+Hives, Swelling\\s+Peanuts\\s+Anaphylaxis\\s+Cat dander\\s+Sneezing\\s+From Riverside Clinic\\s+.*"));

        // Each tab loads when it is first shown.
        assertTrue(_app.server.requests.stream().noneMatch(request -> request.contains("immunizations")));
        _app.tap("Immunizations");
        String immunizations = _app.texts();
        assertTrue(immunizations, immunizations.matches("(?s).*Influenza\\s+Oct 12, 2023, Oct 5, 2022\\s+"
                + "Tetanus, diphtheria and pertussis \\(Tdap\\)\\s+Mar 14, 2019\\s+.*"));

        _app.tap("Health Issues");
        String issues = _app.texts();
        assertTrue(issues, issues.matches("(?s).*High cholesterol\\s+Noted Jan 10, 2024\\s+Hypertension\\s+Noted Nov 2, 2023\\s+"
                + "Asthma\\s+Noted May 30, 2012\\s+From Riverside Clinic\\s+.*"));
    }
}
