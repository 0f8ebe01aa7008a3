/*
 * Drives the app against its test server to mark a health reminder complete. setUp changes the
 * organization's 2017 features before logging in, so that the reminders open on their own screen.
 * The test then checks the due list, that it survives rotation, the submit screen, the refreshed
 * list and the server's record.
 */
package epic.mychart.android.library.healthadvisories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.general.AuthenticateResponse;

@RunWith(RobolectricTestRunner.class)
public class HealthAdvisoriesTest
{
    /**
     * Started fresh before each test and stopped after it.
     */
    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
        _app = HostDriver.start();
        // An organization whose server has no To Do: health reminders have their own screen.
        _app.server.state.getAsJsonObject("org").getAsJsonObject("features")
                .addProperty("2017", String.valueOf(-1L & ~AuthenticateResponse.Available2017Features.TODO.getValue()));
        _app.login("alice", "alice-pw1");
    }

    @After
    public void tearDown()
    {
        _app.stop();
    }

    @Test
    public void markingAReminderCompleteMovesItOutOfTheDueList()
    {
        _app.tap("Health Reminders");
        assertEquals(HealthAdvisoriesActivity.class, _app.activity().getClass());
        // (?s) lets .* span lines; the pattern fixes the order: the Overdue group with its dates
        // and action link, then the Due group.
        String dueList = "(?s).*\\nOverdue\\s+Colorectal cancer screening\\s+Overdue since Jun 1, 2021\\s+Last done on Jun 1, 2011\\s+Mark as complete"
                + "\\s+Due\\s+Flu shot\\s+Due since Sep 1, 2024.*";
        String list = _app.texts();
        assertTrue(list, list.matches(dueList));
        // Turning the device keeps the list.
        list = _app.rotate().texts();
        assertTrue(list, list.matches(dueList));

        _app.tap("Mark as complete");
        assertEquals(HealthAdvisoryMarkCompleteActivity.class, _app.activity().getClass());
        assertEquals("Colorectal cancer screening", _app.activity().getTitle().toString());
        // The submit control is named by its id rather than by a label.
        _app.tap("wp_had_mark_complete_submit");

        assertEquals(HealthAdvisoriesActivity.class, _app.activity().getClass());
        list = _app.texts();
        assertFalse(list, list.contains("Overdue"));
        assertTrue(list, list.matches("(?s).*Waiting for review\\s+Colorectal cancer screening\\s+Last submitted on .*"));
        // The first reminder in patient P1's server state is the one submitted, and it now has a
        // completedDate.
        JsonObject reminder = _app.server.state.getAsJsonObject("health").getAsJsonObject("P1").getAsJsonArray("reminders").get(0).getAsJsonObject();
        assertTrue(reminder.has("completedDate"));
    }
}
