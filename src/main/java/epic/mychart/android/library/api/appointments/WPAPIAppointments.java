package epic.mychart.android.library.api.appointments;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.appointments.AppointmentService;
import epic.mychart.android.library.appointments.FutureAppointmentActivity;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebPageService;

import java.util.Date;

/**
 * Static entry points that check access to appointment features and build intents for them. Each
 * make method returns null unless its access check allows.
 */
public final class WPAPIAppointments {
    private WPAPIAppointments() {
    }

    /**
     * Returns the access result for the appointments list.
     */
    public static WPAccessResult accessResultForAppointmentsList() {
        // Checks run in a fixed order: login, then server support, then security. The first one
        // that fails decides the result.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!BaseFeatureType.APPOINTMENTS_LIST.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!BaseFeatureType.APPOINTMENTS_LIST.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns an intent to start the appointments list activity.
     */
    public static Intent makeAppointmentsListIntent(@NonNull final Context context) {
        // Returns null instead of an intent when access is not allowed, so callers must check for
        // null.
        if (accessResultForAppointmentsList() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return new Intent(context, BaseFeatureType.APPOINTMENTS_LIST.getActivityClass());
    }

    /**
     * Returns the access result for the future appointment detail.
     */
    public static WPAccessResult accessResultForFutureAppointment() {
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!AppointmentService.isFutureAppointmentEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns an intent to start the future appointment activity.
     *
     * @param matchId the match id of the appointment, this is used to get the appointment details.
     */
    public static Intent makeFutureAppointmentIntent(@NonNull final Context context, @NonNull final String matchId) {
        // matchId is passed through without validation.
        if (accessResultForFutureAppointment() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return FutureAppointmentActivity.makeIntent(context, matchId);
    }

    /**
     * Returns the access result for the native or web scheduling.
     */
    public static WPAccessResult accessResultForScheduling() {
        // Allowed if either native or web scheduling is allowed, with native tried first.
        WPAccessResult result = accessResultForNativeScheduling();
        if (result == WPAccessResult.ACCESS_ALLOWED) {
            return WPAccessResult.ACCESS_ALLOWED;
        }

        if (accessResultForWebScheduling() == WPAccessResult.ACCESS_ALLOWED) {
            return WPAccessResult.ACCESS_ALLOWED;
        }

        // Neither is allowed: report the native scheduling result.
        return result;
    }

    /**
     * Returns the access result for the native scheduling.
     */
    private static WPAccessResult accessResultForNativeScheduling() {
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!BaseFeatureType.SCHEDULE_APPOINTMENT.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!BaseFeatureType.SCHEDULE_APPOINTMENT.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns the access result for the web scheduling.
     */
    private static WPAccessResult accessResultForWebScheduling() {
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!BaseFeatureType.WEB_SCHEDULE_APPOINTMENT.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!BaseFeatureType.WEB_SCHEDULE_APPOINTMENT.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns an intent to start the scheduling activity.
     */
    public static Intent makeSchedulingIntent(@NonNull final Context context) {
        // Native scheduling wins when both are allowed, matching the order in
        // accessResultForScheduling.
        if (accessResultForNativeScheduling() == WPAccessResult.ACCESS_ALLOWED) {
            return ScheduleStartActivity.makeStartIntent(context, ScheduleStartActivity.Origin.LIBRARY);
        }

        if (accessResultForWebScheduling() == WPAccessResult.ACCESS_ALLOWED) {
            return new Intent(context, WebSchedulingActivity.class);
        }

        return null;
    }

    /**
     * Returns the access result for appointment check in.
     */
    public static WPAccessResult accessResultForAppointmentCheckIn() {
        // This check has no security step, only login and server feature availability.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.GEOLOCATION_SIGNIN)) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Gets the check-in alert dialog for the appointment if possible.
     *
     * @param appointment the appointment to get check-in dialog for.
     * @return the check-in alert dialog that the user can interact with, null if not available.
     */
    public static AlertDialog getCheckInAlertDialog(final Context context, final IWPAppointment appointment) {
        // appointment must not be null, since it is read before any check.
        return getCheckInAlertDialog(context, appointment.getCsn(), appointment.getStartTime(), appointment.getPatient());
    }

    /**
     * Gets the check-in alert dialog for the appointment if possible.
     *
     * @param appointmentId        the appointment id.
     * @param appointmentStartTime the appointment start time.
     * @param patient              the patient for the appointment.
     * @return the check-in alert dialog that the user can interact with, null if not available.
     */
    public static AlertDialog getCheckInAlertDialog(final Context context, final String appointmentId, final Date appointmentStartTime, final IWPPatient patient) {
        // Access, a non-blank id, a start time and a patient are all required, and any missing one
        // gives null. The patient must be a PatientAccess for the cast.
        if (accessResultForAppointmentCheckIn() == WPAccessResult.ACCESS_ALLOWED && !StringUtils.isNullOrWhiteSpace(appointmentId) && appointmentStartTime != null && patient != null) {
            return AppointmentLocationManager.getArrivalAlert(context, appointmentId, appointmentStartTime, (PatientAccess) patient);
        }
        return null;
    }

    /**
     * Returns the access result for ECheck-In.
     */
    public static WPAccessResult accessResultForECheckIn() {
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!WebPageService.isMobileOptimizedFeatureAvailable()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!Session.isFeatureEnabled("ECHECKIN")) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns an intent to start the eCheck-In activity for a specific appointment.
     *
     * @param appointmentId the appointment id to start eCheck-In for.
     */
    public static Intent makeECheckInIntent(@NonNull final Context context, String appointmentId) {
        // A null or blank id gives null, the same as denied access.
        if (accessResultForECheckIn() == WPAccessResult.ACCESS_ALLOWED && !StringUtils.isNullOrWhiteSpace(appointmentId)) {
            return WebCheckInOnlineActivity.makeCheckInOnlineIntent(context, appointmentId, new OrganizationInfo(false));
        }

        return null;
    }

    /**
     * Returns an intent to start the eCheck-In activity for an appointment.
     *
     * @param appointment the appointment to start eCheck-In for.
     */
    public static Intent makeECheckInIntent(@NonNull final Context context, IWPAppointment appointment) {
        // A null appointment gives null rather than throwing.
        if (appointment == null) {
            return null;
        }

        // The value from getCsn serves as the eCheck-In appointment id.
        return makeECheckInIntent(context, appointment.getCsn());
    }

    /**
     * Returns the access result for on demand video visits.
     */
    public static WPAccessResult accessResultForOnDemandVideoVisit() {
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!BaseFeatureType.QUICKSCHEDULE.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!BaseFeatureType.QUICKSCHEDULE.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns an intent to start the on demand video visit activity.
     */
    public static Intent makeOnDemandVideoVisitIntent(@NonNull final Context context) {
        if (accessResultForOnDemandVideoVisit() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        Intent onDemandVideoIntent = new Intent(context, BaseFeatureType.QUICKSCHEDULE.getActivityClass());
        // The feature type adjusts the intent before it is returned, so callers receive it ready
        // to start.
        BaseFeatureType.QUICKSCHEDULE.modifyIntent(onDemandVideoIntent);
        return onDemandVideoIntent;
    }
}
