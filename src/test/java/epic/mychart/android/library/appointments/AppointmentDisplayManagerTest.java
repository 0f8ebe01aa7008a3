/*
 * Checks how the upcoming-visit screens word a visit's start and arrival times. Each test parses a
 * visit at a clinic whose department zone is Chicago and compares the display manager's text. The
 * phone's zone is set through TimeZone.setDefault: it is UTC in setUp, and the original zone is
 * put back in tearDown.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import epic.mychart.android.library.utilities.XmlUtil;

/**
 * How an upcoming visit's time reads: in the clinic's zone, with the zone's short name when the
 * phone is elsewhere; video visits in the phone's zone; the arrival time only when it differs;
 * and the words that stand for times not yet known.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentDisplayManagerTest
{
    /**
     * Captured when the test instance is built, before setUp changes it, so that tearDown can
     * restore the zone for the rest of the JVM.
     */
    private final TimeZone _deviceZone = TimeZone.getDefault();
    private final Context _context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        // A UTC phone is outside the clinic's zone, so clinic times carry a zone name.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown()
    {
        TimeZone.setDefault(_deviceZone);
    }

    @Test
    public void clinicVisitsShowTheClinicsTimeAndZone() throws Exception
    {
        // 9:30 at -06:00 in January falls in Chicago standard time, so the label reads CST. The
        // arrival at 9:15 differs from the start, so it is shown.
        Appointment winter = parse("<DateTime>2027-01-15T09:30:00-06:00</DateTime><ArrivalDateTime>2027-01-15T09:15:00-06:00</ArrivalDateTime>");
        assertEquals("Starts at 9:30 AM CST", AppointmentDisplayManager.getTimeTextForFutureAppointmentWithStartLabel(_context, winter));
        assertTrue(AppointmentDisplayManager.shouldDisplayArrivalTime(winter));
        assertEquals("Arrive by 9:15 AM CST", AppointmentDisplayManager.getArrivalByString(_context, winter));

        // The zone's name follows daylight saving time on the visit's date.
        Appointment summer = parse("<DateTime>2027-07-15T09:30:00-05:00</DateTime>");
        assertEquals("Starts at 9:30 AM CDT", AppointmentDisplayManager.getTimeTextForFutureAppointmentWithStartLabel(_context, summer));

        // A phone in the clinic's zone shows no zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        // The same winter visit seen from a phone set to Chicago shows no zone name.
        assertEquals("Starts at 9:30 AM", AppointmentDisplayManager.getTimeTextForFutureAppointmentWithStartLabel(_context, parse("<DateTime>2027-01-15T09:30:00-06:00</DateTime>")));
    }

    @Test
    public void videoVisitsShowThePhonesTimeAndAJoinTime() throws Exception
    {
        // A video visit uses the phone's zone. 9:30 at -06:00 is 15:30 UTC, so it reads 3:30 PM,
        // and the 9:20 arrival reads "Join by 3:20 PM".
        Appointment video = parse("<DateTime>2027-01-15T09:30:00-06:00</DateTime><ArrivalDateTime>2027-01-15T09:20:00-06:00</ArrivalDateTime>"
                + "<IsTelemedicine>true</IsTelemedicine>");
        assertEquals("Starts at 3:30 PM", AppointmentDisplayManager.getTimeTextForFutureAppointmentWithStartLabel(_context, video));
        assertEquals("Join by 3:20 PM", AppointmentDisplayManager.getArrivalByString(_context, video));
    }

    @Test
    public void arrivalShowsOnlyWhenItDiffersFromTheStart() throws Exception
    {
        // With no arrival element there is nothing to show.
        assertFalse(AppointmentDisplayManager.shouldDisplayArrivalTime(parse("<DateTime>2027-01-15T09:30:00-06:00</DateTime>")));
        // An arrival equal to the start is not shown.
        assertFalse(AppointmentDisplayManager.shouldDisplayArrivalTime(
                parse("<DateTime>2027-01-15T09:30:00-06:00</DateTime><ArrivalDateTime>2027-01-15T09:30:00-06:00</ArrivalDateTime>")));
        // A surgery hides its arrival even when it is half an hour before the start.
        assertFalse(AppointmentDisplayManager.shouldDisplayArrivalTime(
                parse("<DateTime>2027-01-15T09:30:00-06:00</DateTime><ArrivalDateTime>2027-01-15T09:00:00-06:00</ArrivalDateTime><IsSurgery>true</IsSurgery>")));
    }

    @Test
    public void timesNotYetKnownReadAsWords() throws Exception
    {
        String start = "<DateTime>2027-01-15T09:30:00-06:00</DateTime>";
        // The on-demand case is a video visit with both flags set.
        assertEquals("On Demand", AppointmentDisplayManager.getTimeTextForFutureAppointmentWithStartLabel(_context,
                parse(start + "<IsTelemedicine>true</IsTelemedicine><IsOnDemand>true</IsOnDemand>")));
        assertEquals("Time to be determined", AppointmentDisplayManager.getTimeTextForFutureAppointmentWithStartLabel(_context, parse(start + "<IsTimeTBD>true</IsTimeTBD>")));
        // A surgery with SurgeryTimeOfDay "pm" shows a part of the day instead of a clock time.
        assertEquals("Afternoon", AppointmentDisplayManager.getTimeTextForFutureAppointmentWithStartLabel(_context,
                parse(start + "<IsSurgery>true</IsSurgery><SurgeryTimeOfDay>pm</SurgeryTimeOfDay>")));
        // With VisitCategory 7 the label becomes "Expected at" instead of "Starts at", while the
        // time and zone follow the same rules.
        assertEquals("Expected at 9:30 AM CST", AppointmentDisplayManager.getTimeTextForFutureAppointmentWithStartLabel(_context,
                parse(start + "<VisitCategory>7</VisitCategory>")));
    }

    /** A visit at a Chicago clinic with these elements. */
    private static Appointment parse(String elements) throws Exception
    {
        Appointment appointment = new Appointment();
        // The clinic's zone comes from the provider's department TimeZone element; the root uses
        // the 2017 services namespace.
        appointment.parse(XmlUtil.getParser("<Appointment xmlns=\"urn:Epic-com:MyChartMobile.2017.Services\"><CSN>1</CSN>" + elements
                + "<Providers><Provider><Name>Dana Park, MD</Name><Department><TimeZone>America/Chicago</TimeZone></Department></Provider></Providers>"
                + "</Appointment>"), "Appointment");
        return appointment;
    }
}
