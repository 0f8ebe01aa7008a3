package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import epic.mychart.android.library.general.DeepLinkManager;

/**
 * The appointments list from the springboard: wait-list offers, the next seven days, later
 * visits collapsed behind "load more", and past visits a page at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsActivityTest
{
    private static final String PAST = "POST /./MyChart_2017/0/Visits/PastAppointments";

    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").tap("Appointments");
        // The first screen after login asks once about checking in on arrival.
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
    public void showsUpcomingAndPastVisitsAPageAtATime()
    {
        assertEquals("AppointmentsActivity", _app.activity().getClass().getSimpleName());
        String screen = _app.texts();
        assertTrue(screen, screen.contains("Wait List Offers"));
        assertTrue(screen, screen.contains("Next 7 Days"));
        assertTrue(screen, screen.contains("Starts at 9:30 AM"));
        assertTrue(screen, screen.contains("Arrive by 9:15 AM"));
        // The first page of past visits comes with the list.
        assertEquals(1, Collections.frequency(_app.server.requests, PAST));

        // Five later visits: three show, the rest behind "load more".
        _app.scroll("LOAD MORE");
        assertFalse(_app.texts().contains("Annual Physical"));
        _app.tap("LOAD MORE").scroll("Annual Physical");
        assertTrue(_app.texts().contains("Lab Work"));

        // Scrolling to the end of the past visits loads the second and last page.
        _app.scroll(null);
        assertTrue(_app.texts().contains("Flu Shot"));
        _app.scroll(null);
        assertEquals(2, Collections.frequency(_app.server.requests, PAST));
    }

    @Test
    public void aDeepLinkOpensTheList()
    {
        _app.back();
        assertEquals(DeepLinkManager.DeepLinkLaunchResult.LaunchSuccess, DeepLinkManager.launchActivityForDeepLink(_app.activity(), "epichttp://appointments"));
        _app.idle();
        assertEquals("AppointmentsActivity", _app.activity().getClass().getSimpleName());
        assertTrue(_app.texts().contains("Starts at 9:30 AM"));
    }
}
