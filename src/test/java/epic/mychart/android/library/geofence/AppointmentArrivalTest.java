/*
 * Tests check-in on arrival from end to end with a driver that can set the device's location. A
 * user whose organization offers the feature allows location and arrival check-in, and the soonest
 * visit's department is then watched. Moving the device there leads to a prompt, a check-in
 * request and a follow-up message. Helpers read and move the user's first visit in the server
 * state and turn the feature on. at() moves the device, watched() asks the public location API
 * which visit is monitored, and checkIns() counts check-in requests. Other tests cover declining,
 * back, Not Now, a server refusal, arriving too early and arriving after logout.
 */
package epic.mychart.android.library.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.CompoundButton;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.utilities.Storage;

/**
 * Arrival by location, from the start: Frank (whose organization offers it to him) turns it on, at
 * the first prompt or in account settings, the soonest visit's department is watched, and arriving
 * there checks him in and tells him what to do next.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentArrivalTest
{
    /** The departments' places in the seed (appointments.json). */
    public static final double[] FAMILY_MEDICINE = {39.7990, -89.6440};
    /**
     * Coordinates for the other department and for a point outside both of them.
     */
    private static final double[] HEART_CENTER = {39.8010, -89.6500};
    private static final double[] ELSEWHERE = {39.7800, -89.6000};
    /**
     * Request strings exactly as the server's request log records them; the tests compare them
     * whole.
     */
    private static final String CHECK_IN = "POST /./MyChart_2017/Visits/CheckInAppointment";
    private static final String DETAILS = "POST /./MyChart_2017/0/Visits/FutureAppointmentDetails";

    private HostDriver _app;

    /** Frank's visit at Family Medicine 20 minutes after the stand-in started (arrival.json). */
    public static JsonObject soonVisit(HostDriver app)
    {
        // Returns patient P7's first visit; Gson hands back the object held in the state, so
        // changes to it change what the server serves.
        return app.server.state.getAsJsonObject("appointments").getAsJsonArray("P7").get(0).getAsJsonObject();
    }

    /** Moves Frank's soon visit to the given minutes from now. */
    private static JsonObject moveSoonVisit(HostDriver app, int minutes)
    {
        // Times are worked in the same zone that startOf uses to read the visit's day and time.
        ZoneId zone = ZoneId.of("America/Chicago");
        ZonedDateTime at = ZonedDateTime.now(zone).plusMinutes(minutes);
        JsonObject visit = soonVisit(app);
        // The day field counts calendar days from today, so 70 minutes from 23:30 gives day 1 with
        // time 00:40.
        visit.addProperty("day", ChronoUnit.DAYS.between(LocalDate.now(zone), at.toLocalDate()));
        // Hours and minutes are written with two digits each, the form LocalTime.parse in startOf
        // expects.
        visit.addProperty("time", String.format("%02d:%02d", at.getHour(), at.getMinute()));
        return visit;
    }

    /** When a visit starts. */
    public static ZonedDateTime startOf(JsonObject visit)
    {
        ZoneId zone = ZoneId.of("America/Chicago");
        // Reverses moveSoonVisit: today plus the day count, at the stored time, in the same zone.
        return LocalDate.now(zone).plusDays(visit.get("day").getAsLong()).atTime(LocalTime.parse(visit.get("time").getAsString())).atZone(zone);
    }

    /** Frank logs in, lets the app use the device's location and allows arrival check-in. */
    public static HostDriver turnOn(HostDriver app)
    {
        // Login, then the location permission, then Allow on the arrival question, in the order
        // the prompts appear.
        return app.login("ffoster", "ffoster-pw1").allow().tap("Allow");
    }

    @Before
    public void setUp() throws Exception
    {
        _app = HostDriver.start();
    }

    @After
    public void tearDown()
    {
        _app.stop();
    }

    private String watched()
    {
        // Null while no visit is monitored; otherwise the visit's getCsn value.
        IWPAppointment appointment = WPAPIAppointmentLocationManager.getCurrentMonitoredAppointment(_app.activity());
        return appointment == null ? null : appointment.getCsn();
    }

    private HostDriver at(double[] place)
    {
        // place holds the latitude first and the longitude second.
        return _app.location(place[0], place[1]);
    }

    private long checkIns()
    {
        // Counts exact matches of the check-in request, so each attempt counts once whether the
        // server accepts or refuses it.
        return _app.server.requests.stream().filter(CHECK_IN::equals).count();
    }

    @Test
    public void turningArrivalOnWatchesTheSoonestVisit()
    {
        // The home screen asks for the device's location, then whether to check in on arrival.
        _app.login("ffoster", "ffoster-pw1").allow();
        // The question shows before Allow is tapped, and nothing is watched yet.
        assertTrue(_app.texts(), _app.texts().contains("Check In on Arrival"));
        assertNull(watched());

        _app.tap("Allow");
        // Allowing starts the watch on visit 7101 with its start time from the server state, and a
        // details request has been made.
        assertEquals("7101", watched());
        IWPAppointment appointment = WPAPIAppointmentLocationManager.getCurrentMonitoredAppointment(_app.activity());
        assertEquals(startOf(soonVisit(_app)).toInstant(), appointment.getStartTime().toInstant());
        assertTrue(_app.server.requests.contains(DETAILS));
    }

    @Test
    public void backDoesNotCloseTheArrivalQuestion()
    {
        // Back while the question is open leaves it showing.
        _app.login("ffoster", "ffoster-pw1").allow().back();
        assertTrue(_app.texts(), _app.texts().contains("Check In on Arrival"));
    }

    @Test
    public void declinedAtFirstThenTurnedOnInAccountSettings()
    {
        _app.login("ffoster", "ffoster-pw1").allow().tap("Don't Allow");
        assertNull(watched());
        // After declining, nothing is watched and no details request is sent.
        assertFalse(_app.server.requests.contains(DETAILS));

        _app.menu("Account Settings");
        // The switch's state is read before and after tapping its text label, so tapping the label
        // must toggle the switch.
        CompoundButton setting = (CompoundButton) _app.find("wp_geofence_setting_switch");
        assertFalse(setting.isChecked());
        _app.tap("Check in when I arrive");
        assertTrue(setting.isChecked());
        assertEquals("7101", watched());

        // Turning it off again stops the watch.
        _app.tap("Check in when I arrive");
        assertFalse(setting.isChecked());
        assertNull(watched());
    }

    @Test
    public void arrivingAtTheClinicChecksInAndTellsWhereToWait()
    {
        turnOn(_app);
        // Nearby is not there: nothing is asked.
        at(ELSEWHERE);
        // A point outside the fence brings up no dialog.
        assertNull(_app.showingDialog());

        at(FAMILY_MEDICINE);
        assertTrue(_app.texts(), _app.texts().contains("Arrived for your appointment?"));
        _app.tap("Yes, I'm Here");
        assertEquals(1, checkIns());
        // After the accepted check-in, the server marks the visit with arrivalStatus 1.
        assertEquals(1, soonVisit(_app).get("arrivalStatus").getAsInt());
        String next = _app.texts();
        assertTrue(next, next.contains("You're Checked In"));
        assertTrue(next, next.contains("Please take a seat in the waiting room of Building A"));

        // That visit is done with; the next one (in three days) is watched now.
        _app.tap("OK");
        assertEquals("7102", watched());
    }

    @Test
    public void arrivingWithECheckInToDoOffersIt()
    {
        // The visit is changed before login so the app loads the new provider and eCheck-In value;
        // the arrival is then at the heart center.
        soonVisit(_app).addProperty("provider", "REYES");
        soonVisit(_app).addProperty("echeckin", 3);
        turnOn(_app);
        at(HEART_CENTER).tap("Yes, I'm Here");
        String next = _app.texts();
        assertTrue(next, next.contains("Complete eCheck-In now to save time at the front desk."));

        _app.tap("Start eCheck-In");
        assertTrue(_app.activity() instanceof WebCheckInOnlineActivity);
        // The eCheck-In page opens for the same visit.
        assertTrue(_app.webUrl(), _app.webUrl().contains("mode=Echeckin") && _app.webUrl().contains("csn=7101"));
    }

    @Test
    public void notNowAsksAgainOnTheNextArrival()
    {
        turnOn(_app);
        at(FAMILY_MEDICINE).tap("Not Now");
        assertNull(_app.showingDialog());
        assertEquals(0, checkIns());
        assertFalse(soonVisit(_app).has("arrivalStatus"));
        assertEquals("7101", watched());

        at(ELSEWHERE);
        at(FAMILY_MEDICINE);
        assertTrue(_app.texts(), _app.texts().contains("Arrived for your appointment?"));
    }

    @Test
    public void aCheckInTheServerRefusesIsNotOfferedAgain()
    {
        // The app watches from 30 minutes before the arrival time (45 minutes early here); the
        // server takes arrivals only from an hour before the start.
        moveSoonVisit(_app, 70).addProperty("arriveEarly", 45);
        // The visit is 70 minutes ahead and arrival is 45 minutes early, so arrival falls 25
        // minutes ahead and watching starts 30 before that, which includes now; the server's
        // window opens 60 minutes before the start, 10 minutes from now.
        turnOn(_app);
        at(FAMILY_MEDICINE).tap("Yes, I'm Here");
        assertEquals(1, checkIns());
        // The refusal costs one request and leaves the visit unmarked.
        assertFalse(soonVisit(_app).has("arrivalStatus"));
        assertTrue(_app.texts(), _app.texts().contains("Please go to the front desk."));

        _app.tap("OK");
        // The refused visit's id goes into the stored set so it is not offered again, and the
        // watch moves on to the next visit.
        assertTrue(Storage.getApplicationHashSet("wp_arrival_blacklist").contains("7101"));
        assertEquals("7102", watched());
    }

    @Test
    public void arrivingLongBeforeTheVisitAsksNothing()
    {
        // The visit is moved 180 minutes ahead, too far for a prompt, though it is still the
        // watched visit.
        moveSoonVisit(_app, 180);
        turnOn(_app);
        assertEquals("7101", watched());
        at(FAMILY_MEDICINE);
        assertNull(_app.showingDialog());
        assertEquals(0, checkIns());
    }

    @Test
    public void arrivingAfterLoggingOutPostsANotification()
    {
        // After logout the watch keeps running: arriving posts one notification instead of a
        // dialog, and nothing is checked in.
        turnOn(_app).menu("Log Out");
        at(FAMILY_MEDICINE);
        assertNull(_app.showingDialog());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = Shadows.shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("It looks like you have arrived for your appointment. Open the app to check in.",
                String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(0, checkIns());
    }
}
