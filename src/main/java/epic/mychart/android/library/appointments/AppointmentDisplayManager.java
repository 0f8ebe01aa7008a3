/*
 * Builds the display text for a future appointment's start time and arrival time, and decides
 * whether the arrival time is shown at all. Telemedicine visits are formatted in the phone's
 * default timezone and other visits in the appointment's own timezone. A short timezone label from
 * AppointmentService is added when the zone differs from the phone's.
 * getTimeTextForFutureAppointment and its start-label variant build on the Pair from
 * getTimeAndTimezoneTextForFutureAppointment, and the list adapter calls shouldDisplayArrivalTime
 * before getArrivalByString.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.util.Pair;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Date;
import java.util.TimeZone;

public final class AppointmentDisplayManager {
    //Private so we can't instantiate the class.
    private AppointmentDisplayManager() {}

    /**
     * Returns "" when there is no appointment or no arrival time; otherwise the formatted time is
     * wrapped in a "join" string for telemedicine and an "arrival" string for other visits.
     */
    public static String getArrivalByString(Context context, Appointment appointment) {
        if (appointment != null && appointment.getArrivalDateTime() != null) {
            Date arrivalTime = appointment.getArrivalDateTime();
            TimeZone tz = appointment.isTelemedicine() ? TimeZone.getDefault() : appointment.getTimeZone();
            String arrivalTimeString = DateUtil.dateToString(context, arrivalTime, DateUtil.DateFormatType.TIME, tz);

            // Check whether timezone should be added to time
            if (!TimeZone.getDefault().equals(tz)) {
                // For telemedicine, tz is the default zone, so no label is added; the label is
                // also skipped when the lookup returns nothing.
                String shortTimezone = AppointmentService.getShortTimezone(appointment, arrivalTime);
                if (!StringUtil.isNullOrEmpty(shortTimezone)) arrivalTimeString = context.getString(R.string.wp_futureappointmenttime_timetimezone, arrivalTimeString, shortTimezone);
            }

            int textId = appointment.isTelemedicine() ? R.string.wp_futureappointment_jointime : R.string.wp_futureappointment_arrivaltime;
            return context.getString(textId, arrivalTimeString);
        }
        return "";
    }

    public static CharSequence getTimeTextForFutureAppointment(Context context, Appointment appointment) {
        Pair<String, String> timeAndTimezoneStrings = getTimeAndTimezoneTextForFutureAppointment(context, appointment);
        // An empty timezone part means a special case (on-demand, TBD or surgery), no appointment
        // timezone, or a zone equal to the phone's, so the time stands alone.
        if (timeAndTimezoneStrings.second.length() == 0) {
            return timeAndTimezoneStrings.first;
        } else {
            return context.getString(R.string.wp_futureappointmenttime_timetimezone, timeAndTimezoneStrings.first, timeAndTimezoneStrings.second);
        }
    }

    // Returns the time and timezone content strings in a Pair with time as the left member and timezone as the right member
    public static Pair<String, String> getTimeAndTimezoneTextForFutureAppointment(Context context, Appointment appointment) {
        String timeString = "";
        String timezoneString = "";
        // Branch order sets precedence: on-demand beats TBD, TBD beats surgery, and only a regular
        // timed appointment can fill the timezone part.
        if (appointment.isOnDemandVideoVisit()) {
            timeString = context.getString(R.string.wp_futureappointment_time_ondemand);
        } else if (appointment.isTimeTbd()) {
            timeString = context.getString(R.string.wp_futureappointment_time_tbd);
        } else if (appointment.isSurgery()) {
            String timeOfDay = appointment.getSurgeryTimeOfDay();
            if (!StringUtil.isNullOrEmpty(timeOfDay)) {
                // Matching is by substring, so a time of day containing neither "am" nor "pm"
                // leaves timeString empty, and the start-label method then returns "".
                if (timeOfDay.contains("am")) {
                    timeString = context.getString(R.string.wp_futureappointment_amappointment);
                } else if (timeOfDay.contains("pm")) {
                    timeString = context.getString(R.string.wp_futureappointment_pmappointment);
                }
            }
        } else {
            Date appointmentTime = appointment.getDate();
            TimeZone appointmentTimeZone = appointment.getTimeZone();
            if (appointmentTimeZone != null) {
                TimeZone timeZoneToDisplay = appointment.isTelemedicine() ? TimeZone.getDefault() : appointmentTimeZone;
                timeString = DateUtil.dateToString(context, appointmentTime, DateUtil.DateFormatType.TIME, timeZoneToDisplay);
                if (!TimeZone.getDefault().equals(appointmentTimeZone)) {
                    timezoneString = AppointmentService.getShortTimezone(appointment, appointmentTime);
                }
            } else {
                // Default to showing time in phone's timezone when the appointment has no timezone
                timeString = DateUtil.dateToString(context, appointmentTime, DateUtil.DateFormatType.TIME);
            }
        }
        return new Pair<>(timeString, timezoneString);
    }

    /**
     * Surgery, TBD and on-demand text is returned without a label because it is not a clock time;
     * UpcomingAdmission and UpcomingLD visits get an "expected" label, and all others get a "start
     * time" label.
     */
    public static String getTimeTextForFutureAppointmentWithStartLabel(Context context, Appointment appointment) {
        CharSequence timeText = getTimeTextForFutureAppointment(context, appointment);
        if (StringUtil.isNullOrEmpty(timeText)) {
            return "";
        } else if (appointment.isSurgery() || appointment.isTimeTbd() || appointment.isOnDemandVideoVisit()) {
            return timeText.toString();
        } else if (appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingAdmission ||
                   appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingLD) {
            return context.getString(R.string.wp_futureappointment_expected_time, timeText);
        } else {
            return context.getString(R.string.wp_futureappointmenttime_start_time, timeText);
        }
    }

    public static boolean shouldDisplayArrivalTime(Appointment appointment) {
        // Logic to determine whether arrival time should be displayed on future appointments.
        // Returns true when all of the following are true: have arrival time, not surgery
        // not TBD, not on-demand, not admission or LD visit, and have different start and arrival times
        if (appointment == null || appointment.getArrivalDateTime() == null || appointment.isSurgery() ||
                appointment.isTimeTbd() || appointment.isOnDemandVideoVisit() || appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingAdmission ||
                appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingLD) return false;

        // The check uses Date.equals, so an arrival even one millisecond before the start counts
        // as different and is shown; an arrival identical to the start returns false.
        Date appointmentTime = appointment.getDate();
        return !appointment.getArrivalDateTime().equals(appointmentTime);
    }

}
