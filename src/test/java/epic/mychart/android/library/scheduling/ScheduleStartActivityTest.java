package epic.mychart.android.library.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import epic.mychart.android.library.R;

/**
 * Scheduling: the patient picks a center, a date with open times and a time, and books it; the
 * visit is then in the appointments list. Booking wants a time of the chosen date, and a time
 * taken meanwhile is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleStartActivityTest
{
    private static final ZoneId CLINIC_ZONE = ZoneId.of("America/Chicago");
    private final TimeZone _deviceZone = TimeZone.getDefault();
    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
        // The phone is where the clinics are, so times show without a zone.
        TimeZone.setDefault(TimeZone.getTimeZone(CLINIC_ZONE));
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1");
    }

    @After
    public void tearDown()
    {
        _app.stop();
        TimeZone.setDefault(_deviceZone);
    }

    @Test
    public void fromTheTileABookedTimeJoinsTheList() throws Exception
    {
        _app.tap("Schedule an Appointment");
        assertEquals(Arrays.asList("Main Street Clinic", "Oak Avenue Campus", "All Locations"), centers());

        // The first date with open times is picked: its time, with the provider and department.
        _app.tap("Main Street Clinic");
        String screen = _app.texts();
        assertTrue(screen, screen.contains("9:00 AM\nDana Park, MD\nSpringfield Family Medicine"));
        assertFalse(screen, screen.contains("2:30 PM"));

        _app.tap("9:00 AM").tap("Book");
        assertTrue(_app.screen().contains("toast: Your appointment has been scheduled."));
        assertEquals("CustomSpringboardActivity", screenName());
        assertTrue(booked("1501"));
        assertFalse(open("S1"));

        _app.tap("Appointments");
        answerArrivalPrompt();
        _app.scroll("Starts at 9:00 AM").tap("Starts at 9:00 AM");
        assertEquals("FutureAppointmentActivity", screenName());
        screen = _app.texts();
        assertTrue(screen, screen.contains("Office Visit"));
        assertTrue(screen, screen.contains("Dana Park, MD"));
    }

    @Test
    public void bookingWantsATimeOfTheChosenDate() throws Exception
    {
        _app.tap("Schedule an Appointment").tap("Main Street Clinic");
        _app.tap("Book");
        assertTrue(_app.texts().contains("Choose a time first."));
        _app.tap("OK");

        // The day between the clinic's two open times has none.
        _app.tap(String.valueOf(LocalDate.now(CLINIC_ZONE).plusDays(9).getDayOfMonth()));
        String screen = _app.texts();
        assertTrue(screen, screen.contains(", no times available"));
        assertFalse(screen, screen.contains("Dana Park, MD"));
        _app.tap("Book");
        assertTrue(_app.texts().contains("Choose a time first."));
        _app.tap("OK");
        assertEquals(3, _app.server.state.getAsJsonArray("apptSlots").size());

        // Back goes to the centers, then out.
        _app.back();
        assertEquals(Arrays.asList("Main Street Clinic", "Oak Avenue Campus", "All Locations"), centers());
        _app.back();
        assertEquals("CustomSpringboardActivity", screenName());
    }

    @Test
    public void aTimeTakenMeanwhileIsRefusedAndTheListLoadsAnewAfterABooking() throws Exception
    {
        _app.tap("Appointments");
        answerArrivalPrompt();
        _app.tap("wp_appointment_schedule").tap("Main Street Clinic").tap("9:00 AM");

        // Meanwhile someone else books 9:00.
        JsonArray slots = _app.server.state.getAsJsonArray("apptSlots");
        slots.remove(slots.get(0));
        _app.tap("Book");
        assertTrue(_app.texts().contains("This time is no longer open. Choose another time."));
        _app.tap("OK");
        assertFalse(booked("1501"));

        // The open times are loaded again: the clinic's first is now 2:30.
        String screen = _app.texts();
        assertFalse(screen, screen.contains("9:00 AM"));
        _app.tap("2:30 PM").tap("Book");
        assertEquals("AppointmentsActivity", screenName());
        assertTrue(booked("1502"));
        _app.scroll("Starts at 2:30 PM");
    }

    @Test
    public void theStripRunsFromTodayToTheLastOpenTimeAndMarksTheDatesWithOpenTimes() throws Exception
    {
        _app.tap("Schedule an Appointment").tap("All Locations");
        RecyclerView strip = (RecyclerView) _app.activity().findViewById(R.id.wp_sch_start_dates);
        SlotDateRecyclerAdapter dates = (SlotDateRecyclerAdapter) strip.getAdapter();
        List<Integer> open = new ArrayList<>();
        for (int i = 0; i < dates.getItemCount(); i++)
        {
            if (dates.getItem(i).getStatus() == SlotDate.SlotStatus.Available)
            {
                open.add(i);
            }
        }
        // The seed's open times are 8, 10 and 12 days from today.
        assertEquals(13, dates.getItemCount());
        assertEquals(Arrays.asList(8, 10, 12), open);
    }

    private List<String> centers()
    {
        ListView list = (ListView) _app.activity().findViewById(R.id.wp_sch_start_centers);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
        {
            names.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return names;
    }

    /** Whether Alice has the visit booked from the open time with this CSN. */
    private boolean booked(String csn)
    {
        for (JsonElement visit : _app.server.state.getAsJsonObject("appointments").getAsJsonArray("P1"))
        {
            if (csn.equals(visit.getAsJsonObject().get("csn").getAsString()))
            {
                return true;
            }
        }
        return false;
    }

    private boolean open(String id)
    {
        for (JsonElement slot : _app.server.state.getAsJsonArray("apptSlots"))
        {
            if (id.equals(slot.getAsJsonObject().get("id").getAsString()))
            {
                return true;
            }
        }
        return false;
    }

    private String screenName()
    {
        return _app.activity().getClass().getSimpleName();
    }

    private void answerArrivalPrompt()
    {
        // Screens after login ask about checking in on arrival until the patient answers.
        if (_app.showingDialog() != null)
        {
            _app.tap("Don't Allow");
        }
    }
}
