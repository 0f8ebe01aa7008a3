/*
 * Checks the geofence rules against parsed appointment XML, built fences and the shared store.
 * Visits come from XML built by visit(), and in() sets their start times relative to now, so each
 * window assertion holds whenever the test runs. The store test sets the app's organization id
 * first and restores it in a finally block, because the fence a lookup returns and whether it is
 * valid both depend on that id. Stored fences are built as the JSON records the store reads back,
 * keyed by organization and CSN joined with "|".
 */
package epic.mychart.android.library.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import epic.mychart.android.library.appointments.Appointment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * The rules arrival by location rests on: which visits can be watched, the fence's place, size and
 * time window, what the store keeps across a reload and finds by organization, and the server's
 * answer to a check-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceRulesTest
{
    /**
     * Whole seconds and an offset such as -06:00, matching the DateTime and ArrivalDateTime
     * elements the appointment parser reads.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    /**
     * Department coordinates shared by every visit; they are the fence centre, so the distance
     * checks below offset latitude from 39.7990.
     */
    private static final String PLACE = "<Latitude>39.7990</Latitude><Longitude>-89.6440</Longitude>";

    private static ZonedDateTime in(long minutes)
    {
        // Truncated to whole seconds because ISO drops fractions: a start with milliseconds would
        // parse back slightly earlier and the Date equality checks would fail.
        return ZonedDateTime.now().plusMinutes(minutes).truncatedTo(ChronoUnit.SECONDS);
    }

    /** A visit at the given time whose department has the given extra elements, plus the visit's own. */
    private static Appointment visit(ZonedDateTime start, String department, String extra) throws Exception
    {
        // Each visit has CSN 1020 and one provider; a null start leaves out DateTime entirely,
        // department elements go inside Department, and extra elements sit at the visit level
        // beside Providers.
        Appointment appointment = new Appointment();
        appointment.parse(XmlUtil.getParser("<Appointment><CSN>1020</CSN>"
                + (start == null ? "" : "<DateTime>" + ISO.format(start) + "</DateTime>")
                + "<Providers><Provider><Name>Dana Park, MD</Name><Department><Name>Family Medicine</Name>" + department
                + "</Department></Provider></Providers>" + extra + "</Appointment>"), "Appointment");
        return appointment;
    }

    private static Location location(double latitude, double longitude)
    {
        // Only latitude and longitude are set; the provider name is arbitrary.
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void onlyUpcomingInPersonVisitsWithAPlaceWithinAWeekAreWatched() throws Exception
    {
        // Twenty minutes ahead with a place is the baseline; each rejected case below changes one
        // thing about it, named by the assertion message.
        assertTrue(AppointmentLocationManager.canBeMonitored(visit(in(20), PLACE, "")));
        // Seven days ahead moved to hour ten is still watched, while the same hour on the eighth
        // day is not, so a visit later on the seventh day counts but none on the eighth.
        assertTrue(AppointmentLocationManager.canBeMonitored(visit(in(7 * 24 * 60).withHour(10), PLACE, "")));
        assertFalse("past", AppointmentLocationManager.canBeMonitored(visit(in(-20), PLACE, "")));
        assertFalse("beyond the week", AppointmentLocationManager.canBeMonitored(visit(in(8 * 24 * 60).withHour(10), PLACE, "")));
        assertFalse("no time", AppointmentLocationManager.canBeMonitored(visit(null, PLACE, "")));
        assertFalse("time to be decided", AppointmentLocationManager.canBeMonitored(visit(in(20), PLACE, "<IsTimeTBD>true</IsTimeTBD>")));
        assertFalse("time missing", AppointmentLocationManager.canBeMonitored(visit(in(20), PLACE, "<IsTimeNull>true</IsTimeNull>")));
        assertFalse("video visit", AppointmentLocationManager.canBeMonitored(visit(in(20), PLACE, "<IsTelemedicine>true</IsTelemedicine>")));
        assertFalse("no place", AppointmentLocationManager.canBeMonitored(visit(in(20), "", "")));
        assertFalse("turned off for the department", AppointmentLocationManager.canBeMonitored(visit(in(20), PLACE + "<GeolocationDisabled>true</GeolocationDisabled>", "")));
        // Arrival statuses 1 and 2 both rule a visit out.
        assertFalse("signed in", AppointmentLocationManager.canBeMonitored(visit(in(20), PLACE, "<ArrivalStatus>1</ArrivalStatus>")));
        assertFalse("checked in", AppointmentLocationManager.canBeMonitored(visit(in(20), PLACE, "<ArrivalStatus>2</ArrivalStatus>")));
    }

    @Test
    public void theFenceOpensHalfAnHourBeforeArrivalAndClosesAtTheStart() throws Exception
    {
        ZonedDateTime start = in(20);
        MyChartAppointmentGeofence fence = new MyChartAppointmentGeofence(
                visit(start, PLACE, "<ArrivalDateTime>" + ISO.format(start.minusMinutes(15)) + "</ArrivalDateTime>"), "WPR1");
        // An arrival fifteen minutes before a start twenty minutes away opens the fence half an
        // hour earlier still: start minus 45 minutes, about 25 minutes ago, so validateFence is
        // true now.
        assertEquals(Date.from(start.minusMinutes(45).toInstant()), fence.getFenceStartingTime());
        assertEquals(Date.from(start.toInstant()), fence.getFenceEndingTime());
        assertEquals(Date.from(start.toInstant()), fence.getStartTime());
        assertEquals("1020", fence.getCsn());
        assertTrue(fence.validateFence());

        // An arrival time after the start does not count: half an hour before the start.
        fence = new MyChartAppointmentGeofence(visit(start, PLACE, "<ArrivalDateTime>" + ISO.format(start.plusMinutes(5)) + "</ArrivalDateTime>"), "WPR1");
        // With arrival five minutes after the start, the fence opens 30 minutes before the start,
        // ten minutes ago.
        assertEquals(Date.from(start.minusMinutes(30).toInstant()), fence.getFenceStartingTime());

        // Not open yet, and closed once the visit starts.
        assertFalse(new MyChartAppointmentGeofence(visit(in(60), PLACE, ""), "WPR1").validateFence());
        // The visit started a minute ago, and the window ended at the start.
        assertFalse(new MyChartAppointmentGeofence(visit(in(-1), PLACE, ""), "WPR1").validateFence());
    }

    @Test
    public void theFenceIsAtLeastAHundredMetresAcross() throws Exception
    {
        // 0.0009 degrees of latitude is about 100 m.
        MyChartAppointmentGeofence small = new MyChartAppointmentGeofence(visit(in(20), PLACE + "<Radius>50</Radius>", ""), "WPR1");
        // 0.0008 degrees is about 89 m and 0.0010 about 111 m, so a radius of 50 acts as a larger
        // one: the first point is inside and the second outside.
        assertTrue(small.isInsideValidFence(location(39.7990 + 0.0008, -89.6440)));
        assertFalse(small.isInsideValidFence(location(39.7990 + 0.0010, -89.6440)));
        // A null location counts as outside rather than raising an error.
        assertFalse(small.isInsideValidFence(null));
        MyChartAppointmentGeofence large = new MyChartAppointmentGeofence(visit(in(20), PLACE + "<Radius>250</Radius>", ""), "WPR1");
        // About 222 m north lies within a 250 m radius, so the larger radius takes effect.
        assertTrue(large.isInsideValidFence(location(39.7990 + 0.0020, -89.6440)));
        // Outside its time window a fence holds no one.
        assertFalse(new MyChartAppointmentGeofence(visit(in(90), PLACE, ""), "WPR1").isInsideValidFence(location(39.7990, -89.6440)));
    }

    /**
     * Builds a fence the way the store keeps it, as JSON with "fence."-prefixed keys; the window
     * runs from 30 minutes before the start to the start, the delay is 60000 ms, and the id joins
     * organization and CSN with "|".
     */
    private static MyChartGeofence appointmentFence(String org, String csn, ZonedDateTime start) throws Exception
    {
        JSONObject json = new JSONObject();
        json.put("fence.orgid", org);
        json.put("fence.lat", 39.799);
        json.put("fence.long", -89.644);
        json.put("fence.radius", 150.0);
        json.put("fence.delay", 60000);
        json.put("fence.startTime", MyChartTimedGeofence.FENCE_DATE_FORMAT.format(Date.from(start.minusMinutes(30).toInstant())));
        json.put("fence.endTime", MyChartTimedGeofence.FENCE_DATE_FORMAT.format(Date.from(start.toInstant())));
        json.put("fence.csn", csn);
        json.put("fence.wprId", "WPR1");
        return new MyChartAppointmentGeofence(org + "|" + csn, json);
    }

    @Test
    public void theStoreKeepsFencesAcrossAReloadAndFindsAnOrganizationsVisit() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        GeofenceStore store = GeofenceStore.getInstance();
        ZonedDateTime start = in(20);
        // The app's organization, whose fences are the valid ones; another one that starts alike.
        String org = "ORG";
        // "ORG2" begins with "ORG", so the lookups below show that an organization id is not
        // matched by prefix.
        String other = org + "2";
        String before = CustomStrings.getOrgId();
        // Sets the app's organization before any fence is added; validateFence compares against
        // it, and it is put back in finally so later tests see the old value.
        CustomStrings.setOrgId(org);
        try
        {
            store.addGeofenceToBuildList(context, appointmentFence(org, "1020", start));
            // A second organization's visit, with its own CSN, goes into the same build list.
            store.addGeofenceToBuildList(context, appointmentFence(other, "2020", start));
            // A fence added by hand on the debug screen is known by the bare organization id.
            store.addGeofenceToBuildList(context, new MyChartTimedGeofence(org, org, new LatLng(40, -89), new Date(), null, 100));
            // The build list is committed before the reload, and the reload then expects all three
            // fences back.
            store.onGeofencesBuilt(context);

            // Reading the fences back from storage checks that every asserted field survives the
            // round trip.
            store.reloadAllGeofences(context);
            assertEquals(3, store.getCurrentGeofencesList().size());
            // Among "ORG|1020", "ORG2|2020" and the bare "ORG", the lookup for "ORG" is expected
            // to return the appointment fence whose id is the organization followed by "|".
            MyChartAppointmentGeofence found = (MyChartAppointmentGeofence) store.getFenceFromOrgId(context, org);
            assertEquals(org + "|1020", found.getId());
            assertEquals("1020", found.getCsn());
            assertEquals("WPR1", found.getPatientId());
            assertEquals(new LatLng(39.799, -89.644), found.getCoordinates());
            assertEquals(Date.from(start.toInstant()), found.getFenceEndingTime());
            assertTrue(found.validateFence());
            // Another organization's fence is found by its own id, and is not valid for this one.
            MyChartGeofence others = store.getFenceFromOrgId(context, other);
            assertEquals(other + "|2020", others.getId());
            // A fence from another organization is found but fails validation while the app's
            // organization is "ORG".
            assertFalse(others.validateFence());
            // "OR" is a prefix of every stored id, yet it finds nothing.
            assertNull(store.getFenceFromOrgId(context, org.substring(0, org.length() - 1)));

            // The timed fence comes back as one, with its quarter-hour window.
            MyChartGeofence timed = store.reconstructGeofence(context, org);
            assertEquals(MyChartGeofence.FenceType.TIMED, timed.getFenceType());
            MyChartTimedGeofence window = (MyChartTimedGeofence) timed;
            // A quarter hour is 15 * 60 * 1000 = 900000 ms between the stored start and end.
            assertEquals(15 * 60 * 1000, window.getFenceEndingTime().getTime() - window.getFenceStartingTime().getTime());

            // A fence that is already stored is not built again.
            store.addGeofenceToBuildList(context, appointmentFence(org, "1020", start));
            assertTrue(store.getGeofencesToBuildList().isEmpty());
        }
        finally
        {
            CustomStrings.setOrgId(before);
        }
    }

    @Test
    public void readsTheNextStepOfACheckIn() throws Exception
    {
        // Each row gives the PatientNextStep and PromptForECheckin text sent, then the result name
        // and prompt flag expected; "7" and "x" show unknown or non-numeric steps falling back to
        // FRONT_DESK, and "TRUE" versus "1" show the prompt read as true in any letter case but
        // not as a digit.
        String[][] cases = {
                // PatientNextStep, PromptForECheckin -> result, prompt
                {"1", "true", "SIT_DOWN", "true"},
                {"0", "TRUE", "FRONT_DESK", "true"},
                {"2", "1", "OTHER", "false"},
                {"-1", "false", "ERROR", "false"},
                {"7", "", "FRONT_DESK", "false"},
                {"x", "", "FRONT_DESK", "false"},
        };
        for (String[] c : cases)
        {
            CheckInAppointmentResponse response = new CheckInAppointmentResponse();
            // The 2017 services namespace is on the root element.
            response.parse(XmlUtil.getParser("<CheckInAppointmentResponse xmlns=\"urn:Epic-com:MyChartMobile.2017.Services\">"
                    + "<PatientNextStep>" + c[0] + "</PatientNextStep><PatientNextStepInstructions>Take a seat.</PatientNextStepInstructions>"
                    + "<PromptForECheckin>" + c[1] + "</PromptForECheckin></CheckInAppointmentResponse>"), "CheckInAppointmentResponse");
            // The raw step code is the failure message, so a failing row names itself.
            assertEquals(c[0], c[2], response.getResult().name());
            assertEquals(c[1], Boolean.parseBoolean(c[3]), response.promptForECheckin());
            assertEquals("Take a seat.", response.getNextStepInstructions());
        }
        CheckInAppointmentResponse empty = new CheckInAppointmentResponse();
        // With no child elements, the result defaults to FRONT_DESK and the instructions stay
        // null.
        empty.parse(XmlUtil.getParser("<CheckInAppointmentResponse/>"), "CheckInAppointmentResponse");
        assertEquals(CheckInAppointmentResponse.ArrivalStatus.FRONT_DESK, empty.getResult());
        assertNull(empty.getNextStepInstructions());
    }
}
