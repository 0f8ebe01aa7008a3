package epic.mychart.android.library.geofence;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Appointment;
import epic.mychart.android.library.appointments.AppointmentListResult;
import epic.mychart.android.library.appointments.AppointmentService;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Manager class that handles sending out web service calls and geofencing calls needed to use the next-gen geofencing feature.
 * Handles setup/teardown alerts.
 *
 */
public final class AppointmentLocationManager {
    /**
     * Cancelled in updateRegion before the monitored region is refreshed.
     */
    public static final int APPOINTMENT_ARRIVAL_NOTIFICATION_ID = 199;  // Arbitrary number, used to cancel previous arrival notifications.
    public static final int REQUEST_CODE_LOCATION_REQUEST = 999;  // Arbitrary number, used for the result of permissions needed for the location service to run.
    private static boolean sArrivalAlertShown = false;  // Whether the alert to check in via geofence is currently displayed or not (prevents redundant calls).
    private static boolean sNextStepAlertShown = false;  // Whether the alert to inform the user of the next steps is currently displayed or not.
    private static boolean sIsInitialUpdate;  // Whether the current update session is the first time geofencing has been enabled or not.
    /**
     * Set false to request a refresh. getSetGeolocationInfoUpToDate reads it and sets it true in
     * one step.
     */
    protected final static AtomicBoolean GEOLOCATION_INFO_UP_TO_DATE = new AtomicBoolean(false); // A flag for the status of geolocation settings: user preferences for enabling/disabling/etc; and up-to-date information about future appointments for the user.
    private static final AtomicBoolean UPDATE_IN_PROGRESS = new AtomicBoolean(false); // A flag to tell if the async update async task is running, so we don't infinitely loop the update call.
    private static IOnGeolocationUpdatedListener sGeolocationAppointmentUpdateCallback = getDefaultGeolocationUpdateListener(); // Optional callback to receive an update on the appointment that was selected.
    private static LocationManager.IOnEnterFenceListener sAppointmentArrivalCallback = new LocationManager.IOnEnterFenceListener() {
        @Override
        public void didArriveForMonitoredRegion(Context context, MyChartGeofence geofence) {
            // We only care if the inbound fence is for appointments; other fences are dropped.
            if (geofence instanceof MyChartAppointmentGeofence) {
                geofence.handleArrival(context);
            }
        }
    }; // Default arrival callback, used when no custom callback is registered.
    private static LocationManager.IOnEnterFenceListener sAppointmentArrivalCustomCallback;

    // Can't instantiate.
    private AppointmentLocationManager() {
    }

    /**
     * Checks whether or not the geofencing feature is enabled for the current app (for any user). This has pretty hard criteria.
     * Must be on Lollipop (21) or higher with this feature turned on, for starters. <para/>
     * For this check to return true, the host app MUST have the feature @c GEOLOCATION_SIGNIN available.
     *
     * @return If the app supports geolocation at all or not.
     */
    public static boolean isAppointmentGeolocationFeatureAvailable() {
        // Both the server-side feature and API level 21 or higher are required.
        return Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.GEOLOCATION_SIGNIN) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns whether or not any of the patients being attached to the current logged in user have the ability to use this feature.
     *
     * @return @c true if this feature is supported by the host app AND by at least one of the patients logged in, @c false if not. <para/>
     * Note that the individual user is still free to To turn this feature on or off via
     * @c AppointmentLocationManager::changeAppointmentGeofenceAllowedLocally, even if this is @c true (second order).
     */
    public static boolean isAppointmentGeolocationFeatureEnabledForLoggedInUser() {
        for (PatientAccess patient : Session.getPatientList()) {
            if (AppointmentLocationManager.isAppointmentGeolocationFeatureAvailableForPatient(patient)) {
                // Once any patient qualifies, the result depends only on the app-level check.
                return AppointmentLocationManager.isAppointmentGeolocationFeatureAvailable();
            }
        }
        return false;
    }

    /**
     * Returns whether a specific patient/proxy has the right privileges to utilize the geofence feature.
     *
     * @param patient Patient object of the logged in user to check for feature access.
     * @return @c true if this feature is supported by the current patient's server configuration.
     */
    public static boolean isAppointmentGeolocationFeatureAvailableForPatient(PatientAccess patient) {
        // Both server features must be on for this patient's index, matching the filter used in
        // getUpcomingFences.
        return Session.isFeatureEnabled("GEOLOCATIONSELFARRIVAL", patient.getPatientIndex()) &&
                Session.isFeatureEnabled("APPTREVIEW", patient.getPatientIndex());
    }

    /**
     * Returns whether or not an appointment can be monitored, regardless of distance from the geofence center
     *
     * @param appointment The appt object to check
     * @return @c true if the appointment can be monitored, @c false if not.
     */
    public static boolean canBeMonitored(Appointment appointment) {
        // Server hasn't disabled geolocation for the user's organization
        if (appointment.isGeolocationDisabled()) {
            return false;
        }

        // Not available if they already have naturally arrived.
        if (appointment.getArrivalStatus() != Appointment.ArrivalStatus.DEFAULT) {
            return false;
        }

        // We ignore telemed appointment.
        if (appointment.isTelemedicine()) {
            return false;
        }

        // We ignore non-host appointments:
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) &&
                appointment.getOrganizationInfo().isExternal()) {
            return false;
        }

        // We ignore TBDs for now.
        if (appointment.isTimeTbd() || appointment.isTimeNull()) {
            return false;
        }

        // Be nice to old appointments and coordinate-less appointments
        if (appointment.getArrivalCoordinates().longitude == 0 && appointment.getArrivalCoordinates().latitude == 0) {
            return false;
        }

        // If we don't have a date (empty?) we can't display a message.
        if (appointment.getDate() == null) {
            return false;
        }

        // If the appointment is in the past, don't bother.
        Calendar calendar = Calendar.getInstance();
        if (appointment.getDate().before(calendar.getTime())) {
            return false;
        }

        // Not too little, not too much...
        Date furthestFutureAppointmentDateToAllow = AppointmentService.getFutureSoonEndDate();
        // The window is open at both ends: after now and strictly before getFutureSoonEndDate().
        // An appointment exactly at the end date is rejected.
        if (appointment.getDate().before(furthestFutureAppointmentDateToAllow)) {
            return true;
        }

        return false;
    }

    /**
     * Convenience method to return whether or not an appointment is currently being monitored (as opposed to a different one, or no appt).
     * @param appointment The appointment to check against.
     * @param context  Context for grabbing the org ID.
     * @return True if the appointment is the same as the one currently being monitored (same CSN, date and coordinates), or false if else.
     */
    public static boolean isCurrentlyMonitored(Appointment appointment, Context context) {
        MyChartGeofence geofence = GeofenceStore.getInstance().getFenceFromOrgId(context, CustomStrings.getOrgId());
        // A null fence makes isSameAppt return false.
        return isSameAppt((MyChartAppointmentGeofence)geofence, appointment);
    }

    /**
     * Allows geofencing to be turned on or off at a patient level.
     * @param locallyAllowed Whether the WP users wants Geofencing turned on or not.
     * @param context Context needed for grabbing the location service instance.
     *
     */
    public static void changeAppointmentGeofenceAllowedLocally(boolean locallyAllowed, Context context) {
        // If locallyAllowed IS true, we can reset this so that update calls will still occur. But making it false means there's less to compute/run
        if (!locallyAllowed) {
            // Disabling removes fences at once. Enabling only marks the info stale so the next
            // update refetches. The preference is stored either way.
            LocationManager.getInstance(context).removeAllMonitoredFencesforOrg(context);
        } else {
            setGeolocationInfoUpToDate(false);
        }

        Storage.setApplicationBoolean(GenericUtil.patientEnableGeolocationKey(Session.getUserWprId()), locallyAllowed);
    }

    /**
     * Gets the patient's selected preference for enabling appointment geofencing. This is categorically DIFFERENT than isAppointmentGeofenceEnabledForLoggedInUser,
     * which returns more about whether they are able to once they have logged in to one or more valid and suitable accounts for use with Geofencing.
     * This method simply returns how the user has answered questions about this feature on their WP app.
     *
     * @return The user's choice of whether to enable or disable the geofencing feature on WP.
     */
    public static boolean getAppointmentGeofenceAllowedLocally() {
        return Storage.getApplicationBoolean(GenericUtil.patientEnableGeolocationKey(Session.getUserWprId()), false);
    }

    public static void setGeolocationInfoUpToDate(boolean upToDate) {
        GEOLOCATION_INFO_UP_TO_DATE.set(upToDate);
    }

    public static boolean getSetGeolocationInfoUpToDate() {
        // Test-and-set: returns the previous value and leaves the flag true. Only the first caller
        // after setGeolocationInfoUpToDate(false) sees false, so exactly one caller reacts to a
        // stale state.
        return GEOLOCATION_INFO_UP_TO_DATE.getAndSet(true);
    }

    // Resets the flags indicating whether the arrival alert or the next-step alert is shown,
    // as well as the up-to-date flag and the flag indicating whether any Geofence updates are in progress.
    public static synchronized void resetAppointmentFenceState() {
        // Clears both alert flags and both atomics, which unblocks a stuck update and forces the
        // next one to refetch.
        AppointmentLocationManager.sArrivalAlertShown = false;
        AppointmentLocationManager.sNextStepAlertShown = false;
        setGeolocationInfoUpToDate(false);
        UPDATE_IN_PROGRESS.set(false);
    }

    /**
     * Attaches a callback function for when the user arrives for an appointment. The provided callback is required to filter out the message types (e.g. don't use it for geofence fences unless you know what you're doing)
     * @param appointmentArrivalCustomCallback The custom callback. You *MUST* validate the types or there may be unpredictable effects. See the source for this class for en example.
     */
    public static void registerCustomArrivalCallback(LocationManager.IOnEnterFenceListener appointmentArrivalCustomCallback) {
        // A custom callback fully replaces the default one, including its appointment-fence
        // filter. Passing null restores the default.
        AppointmentLocationManager.sAppointmentArrivalCustomCallback = appointmentArrivalCustomCallback;
    }

    public static boolean getGeofenceSetupShown() {
        return Storage.getApplicationBoolean(GenericUtil.patientGeolocationAlertShownKey(), false);
    }

    public static void setGeofenceSetupShown(Boolean status) {
        Storage.setApplicationBoolean(GenericUtil.patientGeolocationAlertShownKey(), status);
    }

    public static void didArriveForAppointment(Context context, MyChartAppointmentGeofence geofence) {
        // The arrival callback only runs for a fence that passes validateFence.
        if (geofence.validateFence()) {
            getAppointmentArrivalCallback().didArriveForMonitoredRegion(context, geofence);
        }
    }

    public static void updateRegion(Context context) {
        updateRegion(context, sGeolocationAppointmentUpdateCallback);
    }

    public static void updateRegion(final Context context, final IOnGeolocationUpdatedListener geolocationUpdateCallback) {
        // Not available.
        if (!isAppointmentGeolocationFeatureEnabledForLoggedInUser()) {
            return;
        }

        // Don't call again while running.
        if (UPDATE_IN_PROGRESS.getAndSet(true)) {
            return;
        }

        // It's the initial update if the setup alert has not been shown yet.
        sIsInitialUpdate = !getGeofenceSetupShown();

        // If it's not null, we should always overwrite. Once this gets passed in in most contexts, it should be a permanent fixture.
        if (geolocationUpdateCallback != null) {
            sGeolocationAppointmentUpdateCallback = geolocationUpdateCallback;
        }

        // Initial path: location updates are not started and no old fence is passed.
        // processSoonestAppointment will only show the setup alert.
        if (sIsInitialUpdate == true) {
            getUpcomingFences(context, null);
        }
        else {
            LocationService.getInstance(context).startUpdatingLocation();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears any arrival notification left from an earlier fence before the monitored
            // appointment may change.
            notificationManager.cancel(APPOINTMENT_ARRIVAL_NOTIFICATION_ID);
            getUpcomingFences(context, (MyChartAppointmentGeofence)GeofenceStore.getInstance().getFenceFromOrgId(context, CustomStrings.getOrgId()));
        }
    }

    private static void getUpcomingFences(Context context, final MyChartAppointmentGeofence oldFence) {
        final Map<Integer, ArrayList<Appointment>> validMap = new ConcurrentHashMap<>();

        // Make sure each user is turned on for geofencing if they are connected.
        for (int i = 0; i < Session.getPatientCount(); i++) {
            if (Session.isFeatureEnabled("APPTREVIEW", i) && Session.isFeatureEnabled("GEOLOCATIONSELFARRIVAL", i)) {
                validMap.put(i, new ArrayList<Appointment>());
            }
        }

        // If we still don't have users, *turn off Geofencing!*
        if (validMap.size() > 0) {
            final AtomicInteger rendezvous = new AtomicInteger(0);
            final AtomicBoolean errors = new AtomicBoolean(false);

            for (final Integer key : validMap.keySet()) {
                AppointmentService.loadFutureAppointmentWithRequest(key, new AppointmentService.IOnFutureAppointmentsPostLoadListener() {
                    @Override
                    public void onFutureAppointmentsLoaded(String xml) {
                        try {
                            AppointmentListResult appts = new AppointmentListResult();
                            appts.parse(XmlUtil.getParser(xml), "GetFutureAppointmentsResponse");
                            validMap.get(key).addAll(appts.getAppointments());
                            // Each response, successful or not, increments the counter exactly
                            // once. The callback that brings it to validMap.size() is the last one
                            // and finishes the update. This works because the keys are all
                            // inserted before any request is sent, so the size never changes while
                            // responses arrive.
                            if (rendezvous.incrementAndGet() == validMap.size()) {

                                if (!errors.get()) {
                                    processSoonestAppointment(context, oldFence, validMap);
                                }
                                // All responses have come back
                                else {
                                    displayError(context, true);
                                }
                            }
                        } catch (XmlPullParserException | IOException e) {
                            // A parse failure still counts toward the rendezvous but does not set
                            // errors. That patient's list stays empty, and the other patients'
                            // results are still processed.
                            if (rendezvous.incrementAndGet() == validMap.size()) {
                                //Ignore the one we couldn't parse, display the other results that have come in so far.
                                if (!errors.get()) {
                                    processSoonestAppointment(context, oldFence, validMap);
                                }
                                // All responses have come back
                                else {
                                    displayError(context, true);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFutureAppointmentsNotLoaded(CallInformation callInformation) {
                        // Set before incrementing, so if this is the last response, or an earlier
                        // one was the last, the final callback sees the error. Any single failed
                        // load turns the whole update into displayError.
                        errors.set(true);
                        if (rendezvous.incrementAndGet() == validMap.size()) {
                            displayError(context, true);
                        }
                    }
                });
            }
        }
        // Disable geofencing, clean up after invalid geofences.
        else {
            // No eligible patient: drop every fence for the org, notify the listener with null,
            // and end the update.
            LocationManager.getInstance(context).removeAllMonitoredFencesforOrg(context);
            handleUpdateCallback(null);
            UPDATE_IN_PROGRESS.set(false);
        }
    }

    private static void processSoonestAppointment(Context context, MyChartAppointmentGeofence geofence, Map<Integer, ArrayList<Appointment>> apptMap) {

        // The list of appointments that we should not show again until they get rescheduled.
        // Only the blacklisted CSNs that are still among the loaded appointments are kept.
        Set<String> blacklist = Storage.getApplicationHashSet("wp_arrival_blacklist");
        Set<String> newBlacklist = new HashSet<>();

        Appointment dateSoonestAppointment = null;
        int soonestPatientIndex = -1;
        // Only the first monitorable, non-blacklisted appointment of each patient is considered,
        // so each patient's list is treated as ordered soonest-first. Across patients a later one
        // wins only when strictly sooner, so on equal dates the earlier-iterated patient is kept.
        for (Integer patientKey : apptMap.keySet()) {
            for (Appointment appt : apptMap.get(patientKey)) {
                // Some appointments are blacklisted due to the patient having closed the alert or ignoring it.
                if (blacklist.contains(appt.getCsn())) {
                    // Blacklisted CSNs are carried over only if they still appear among the loaded
                    // appointments. For example, a stored {A, B} with loaded A and C is saved back
                    // as {A}. A blacklisted appointment is skipped even if it could be monitored.
                    newBlacklist.add(appt.getCsn());
                }

                else if (canBeMonitored(appt)) {
                    // Take the first monitorable appointment of this patient if it is sooner than the current choice.
                    if (dateSoonestAppointment != null && !appt.getDate().before(dateSoonestAppointment.getDate())) {
                        break;
                    }
                    dateSoonestAppointment = appt;
                    soonestPatientIndex = patientKey;
                    break;
                }
            }
        }

        // Store the blacklisted appointments that are still upcoming.
        Storage.setApplicationStringSet("wp_arrival_blacklist", newBlacklist);

        // We have a valid appointment to monitor.
        if (dateSoonestAppointment != null) {
            // If it's the first update for this install, show the setup alert.
            if (sIsInitialUpdate) {
                UPDATE_IN_PROGRESS.set(false);
                AppointmentLocationManager.showSetupAlert(context);
            }
            // If the soonest appointment is the one already monitored, handle arrival if we are inside its fence.
            else if (isSameAppt(geofence, dateSoonestAppointment)) {
                handleUpdateCallback(geofence);
                if (geofence.isInsideValidFence(LocationService.getInstance(context).getLastKnownLocation())) {
                    // Make sure we aren't still accepting a geofence for another user we changed out of.
                    if (TextUtils.equals(geofence.getPatientId(), Session.getWprId(soonestPatientIndex)) && MyChartManager.isAppLoggedInAndActive()) {
                        // This branch leaves UPDATE_IN_PROGRESS set. It is cleared later by the
                        // arrival alert's handlers or by displayResultAlert.
                        AppointmentLocationManager.didArriveForAppointment(context, geofence);
                    }
                    else {
                        AppointmentLocationManager.UPDATE_IN_PROGRESS.set(false);
                    }
                }
                else {
                    AppointmentLocationManager.UPDATE_IN_PROGRESS.set(false);
                }
            }
            // A different appointment is now the soonest, so stop monitoring the older fence.
            else {
                if (geofence != null) {
                    LocationManager.getInstance(context).removeMonitoredFence(context, geofence.getId());
                }

                getFenceDetailAndSetup(context, dateSoonestAppointment, soonestPatientIndex);
            }
        }
        // No appointment to monitor; remove all fences.
        else {
            LocationManager.getInstance(context).removeAllMonitoredFencesforOrg(context);
            handleUpdateCallback(null);
            UPDATE_IN_PROGRESS.set(false);
        }
    }

    private static void getFenceDetailAndSetup(final Context context, final Appointment appt, final int patientIndex) {
        // Sanity check. We won't call the details function if there isn't a CSN to get details about.
        if (StringUtils.isNullOrWhiteSpace(appt.getCsn())) {
            addFence(context, appt, patientIndex);
        }

        else {
            AppointmentService.loadFutureAppointmentDetails(appt.getCsn(), false, patientIndex, appt.getOrganizationInfo(), new AppointmentService.IOnFutureAppointmentDetailsLoadListener() {
                @Override
                public void onFutureAppointmentDetailsLoaded(String apptDetailsXml) {
                    try {
                        // Parsing fills the same Appointment object. On a parse error whatever was
                        // read so far is kept, and the fence is still added in finally.
                        appt.parse(XmlUtil.getParser(apptDetailsXml), "Appointment");
                    } catch (XmlPullParserException | IOException ignored) {
                    } finally {
                        addFence(context, appt, patientIndex);
                    }
                }

                @Override
                public void onFutureAppointmentDetailsNotLoaded(CallInformation callInfo) {
                    // A failed detail load still adds the fence with the list data, so the update
                    // always ends in addFence.
                    addFence(context, appt, patientIndex);
                }
            });
        }
    }

    private static void addFence(final Context context, final Appointment appt, final int patientIndex) {
        final MyChartAppointmentGeofence newFence = new MyChartAppointmentGeofence(appt, Session.getWprId(patientIndex));
        LocationManager.getInstance(context).addMonitoredFence(context, newFence);
        handleUpdateCallback(newFence);
        // Cleared before the arrival check below, so updateRegion calls made by the arrival and
        // next-step flow are not blocked by this update.
        AppointmentLocationManager.UPDATE_IN_PROGRESS.set(false);

        // A fence added while the device is already inside it would not report an entry, so
        // arrival is triggered once here from the last known location.
        if (newFence.isInsideValidFence(LocationService.getInstance(context).getLastKnownLocation())) { // If we detect we are already too close (or inside), immediately run next steps once.
            AppointmentLocationManager.didArriveForAppointment(context, newFence);
        }
    }

    private static LocationManager.IOnEnterFenceListener getAppointmentArrivalCallback() {
        // Custom callback if one is registered, otherwise the default one that only handles
        // appointment fences.
        return (sAppointmentArrivalCustomCallback == null) ? sAppointmentArrivalCallback : sAppointmentArrivalCustomCallback;
    }

    /**
     * Generates and returns an alert dialog that handles arrival check-in for appointments.
     * @param context The Context for the dialog to display in.
     * @param csn The CSN of the active appointment.
     * @param apptDateTime The time/date of the appointment for arrival.
     * @param patient The PatientAccess object for the patient the appointment is registered to.
     *
     * @return An AlertDialog that will handle geolocation arrival for the user in a consistent way.
     */
    public static AlertDialog getArrivalAlert(final Context context, final String csn, final Date apptDateTime, final PatientAccess patient) {
        // Don't do anything if input is missing or an alert is already shown
        if (StringUtils.isNullOrWhiteSpace(csn) || apptDateTime == null || patient == null || sArrivalAlertShown || sNextStepAlertShown) {
            return null;
        }

        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        String message;
        int posId;
        final int patientIndex = patient.getPatientIndex();
        final String apptDateTimeStr = DateUtil.dateToString(context, apptDateTime, DateUtil.DateFormatType.TIME);

        // Craft a different message if the alert is being shown for proxy access. (But not if we can just say "for you").
        // If it's the user (or proxy for self) use the "for you" message short string.
        if ((patientIndex == 0 && Session.getUser().isPatient()) || patient.isSelfProxy()) {
            message = StringUtils.isNullOrWhiteSpace(apptDateTimeStr) ? context.getString(R.string.wp_geofence_correct_time_dwell_message_long_no_time) : context.getString(R.string.wp_geofence_correct_time_dwell_message_long, apptDateTimeStr);
            posId = R.string.wp_geofence_alert_yes;
        }
        // Otherwise use the "for x" long string.
        else {
            message = StringUtils.isNullOrWhiteSpace(apptDateTimeStr) ? context.getString(R.string.wp_geofence_correct_time_dwell_message_long_other_no_time, Session.getPatientAtIndex(patientIndex).getNickname()) : context.getString(R.string.wp_geofence_correct_time_dwell_message_long_other, Session.getPatientAtIndex(patientIndex).getNickname(), apptDateTimeStr);
            posId = R.string.wp_geofence_alert_subject_yes;
        }

        alert.setTitle(R.string.wp_geofence_notification_title)
                .setMessage(message)
                .setPositiveButton(posId,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                doSignInCall(csn, patientIndex, new IOnGeolocationSignInLoadListener() {
                                    @Override
                                    public void onGeolocationSignInResultLoaded(String checkInResponseXml) {
                                        try {
                                            CheckInAppointmentResponse response = new CheckInAppointmentResponse();
                                            response.parse(XmlUtil.getParser(checkInResponseXml), "CheckInAppointmentResponse");
                                            // An ERROR result blacklists the CSN so
                                            // processSoonestAppointment skips that appointment
                                            // from then on. The result alert is still shown.
                                            if (response.getResult() == CheckInAppointmentResponse.ArrivalStatus.ERROR) {
                                                // Blacklist the CSN so the alert doesn't show again.
                                                Set<String> blacklist = Storage.getApplicationHashSet("wp_arrival_blacklist");
                                                blacklist.add(csn);
                                                Storage.setApplicationStringSet("wp_arrival_blacklist", blacklist);
                                            }
                                            displayResultAlert(context, csn, patientIndex, response);
                                        } catch (XmlPullParserException | IOException e) {
                                            displayError(context, false);
                                        }
                                    }

                                    @Override
                                    public void onGeolocationSignInResultNotLoaded(CallInformation callInfo) {
                                        displayError(context, false);
                                    }
                                });
                            }
                        })
                .setNegativeButton(R.string.wp_geofence_alert_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining marks the info up to date and ends the update, so the next
                        // getSetGeolocationInfoUpToDate call does not trigger a refresh.
                        UPDATE_IN_PROGRESS.set(false);
                        GEOLOCATION_INFO_UP_TO_DATE.set(true);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UPDATE_IN_PROGRESS.set(false);
                        GEOLOCATION_INFO_UP_TO_DATE.set(true);
                    }
                });

        // Ensure this alert is single-serving, for this user, until the location update.
        final AlertDialog arrivalAlert = alert.create();
        arrivalAlert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                sArrivalAlertShown = true;
            }
        });

        arrivalAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sArrivalAlertShown = false;
            }
        });
        // Back and outside touches do not dismiss the alert, so the user must answer with one of
        // the two buttons.
        arrivalAlert.setCancelable(false);
        arrivalAlert.setCanceledOnTouchOutside(false);

        return arrivalAlert;
    }


    private static void displayError(Context context, boolean updateCallback) {
        // Erases all set geofences since we can't guarantee that they're up-to-date.
        UPDATE_IN_PROGRESS.set(false);
        LocationManager.getInstance(context).removeAllMonitoredFencesforOrg(context);
        // The sign-in path passes false, so the one-shot update listener is not consumed by a
        // check-in failure.
        if (updateCallback) {
            handleUpdateCallback(null);
        }
        // The toast is only shown while logged in.
        if (GenericUtil.isLoggedIn()) {
            Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
        }
    }

    private static void displayResultAlert(final Context context, final String csn, final int patientIndex, CheckInAppointmentResponse result) {
        // Default behavior is that if it's not sit down, tell them what happens
        String alertMessage;
        String positiveBtnText;
        AlertDialog.Builder alert;
        // eCheck-In is only offered when the result is not SIT_DOWN, the server asks for it, and
        // both the ECHECKIN feature and mobile-optimized pages are available.
        final boolean useECheckin = (result.promptForECheckin() && Session.isFeatureEnabled("ECHECKIN", patientIndex) && WebPageService.isMobileOptimizedFeatureAvailable() && result.getResult() != CheckInAppointmentResponse.ArrivalStatus.SIT_DOWN);

        UPDATE_IN_PROGRESS.set(false);

        alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.wp_geofence_nextStep_title);

        switch (result.getResult()) {
            case SIT_DOWN: {
                alertMessage = context.getString(R.string.wp_geofence_nextStep_checkedin_message);
                positiveBtnText = context.getString(R.string.wp_generic_ok);
                break;
            }
            default: {
                if (useECheckin) {
                    alertMessage = context.getString(R.string.wp_geofence_nextStep_echeckin_message, CustomStrings.get(context, CustomStrings.StringType.ECheckIn));
                    positiveBtnText = context.getString(R.string.wp_geofence_echeckin_yes, CustomStrings.get(context, CustomStrings.StringType.ECheckIn));
                } else {
                    alertMessage = context.getString(R.string.wp_geofence_nextStep_default_message);
                    positiveBtnText = context.getString(R.string.wp_generic_ok);
                }
                break;
            }
        }

        // Non-blank instructions from the server replace the locally chosen message, but not the
        // button text.
        alertMessage = StringUtils.isNullOrWhiteSpace(result.getNextStepInstructions()) ? alertMessage : result.getNextStepInstructions();

        final boolean doEcheckIn = useECheckin;
        alert.setMessage(alertMessage)
                .setPositiveButton(positiveBtnText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The eCheck-In path marks the info up to date instead of calling
                                // updateRegion, so no region refresh follows from this button.
                                if (doEcheckIn) {
                                    setGeolocationInfoUpToDate(true);
                                    Intent intent = WebCheckInOnlineActivity.makeCheckInOnlineIntentForGeofenceArrival(context, csn, patientIndex);
                                    context.startActivity(intent);
                                }
                                else {
                                    // Without eCheck-In, refresh the monitored region.
                                    updateRegion(context, sGeolocationAppointmentUpdateCallback);
                                }
                            }
                        })
                // Cancelling via the back button will still trigger an update to ensure the system doesn't stall out.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling also runs updateRegion, which clears the update and may pick
                        // the next fence.
                        AppointmentLocationManager.updateRegion(context, sGeolocationAppointmentUpdateCallback);
                    }
                });

        // Ensure this alert is single-serving, for this user, until the location update.
        final AlertDialog nextStepAlert = alert.create();
        nextStepAlert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                sNextStepAlertShown = true;
            }
        });

        nextStepAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sNextStepAlertShown = false;
            }
        });

        nextStepAlert.show();
    }

    private static void showSetupAlert(Context context) {
        // Only a FragmentActivity can host the dialog. Otherwise nothing is shown and the setup
        // flag stays false, so the next update is again treated as initial.
        if(context instanceof FragmentActivity) {
            // Set before the dialog is added, so later updates take the non-initial path.
            // commitAllowingStateLoss avoids an exception if the activity state has already been
            // saved.
            setGeofenceSetupShown(true);
            ((FragmentActivity)context).getSupportFragmentManager().beginTransaction().add(new AppointmentEnableDialogFragment(), "geofence_enable_dialog").commitAllowingStateLoss();
        }
    }

    private static boolean isSameAppt(MyChartAppointmentGeofence geofence, Appointment appt) {
        if (geofence == null) {
            return false;
        }

        // Both CSNs must be non-blank. The fence ending time is compared with the appointment
        // date, so a rescheduled appointment with the same CSN counts as a different appointment.
        return !(StringUtils.isNullOrWhiteSpace(geofence.getCsn()) || StringUtils.isNullOrWhiteSpace(appt.getCsn()))
                && geofence.getFenceEndingTime().equals(appt.getDate())
                && geofence.getCsn().equals(appt.getCsn())
                && geofence.getCoordinates().equals(appt.getArrivalCoordinates());
    }

    private static void doSignInCall(final String csn, final int patientIndex, final IOnGeolocationSignInLoadListener geolocationSignInCallback) {
        CustomAsyncTask task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                if (geolocationSignInCallback != null) {
                    geolocationSignInCallback.onGeolocationSignInResultLoaded(result);
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformationWrapper) {
                if (geolocationSignInCallback != null) {
                    geolocationSignInCallback.onGeolocationSignInResultNotLoaded(callInformationWrapper);
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

        try {
            task.post("Visits/CheckInAppointment", xmlForGeolocationSignIn(csn, patientIndex));
        } catch (IOException e) {
            // An IOException from building the request is reported through the same not-loaded
            // callback as a failed call. With a null callback it is dropped.
            if (geolocationSignInCallback != null) {
                Log.d("Geofence Test", "IO Exception");
                geolocationSignInCallback.onGeolocationSignInResultNotLoaded(new CallInformation(e));
            }
        }
    }

    public static void handleUpdateCallback(MyChartAppointmentGeofence createdFence) {
        // The listener fires at most once and is then replaced by a no-op. A callback passed to
        // updateRegion therefore only hears about that one update, unless it is passed in again.
        sGeolocationAppointmentUpdateCallback.didFinishUpdate(createdFence);
        // After sending the callback, reset it.
        sGeolocationAppointmentUpdateCallback = getDefaultGeolocationUpdateListener();
    }

    private static IOnGeolocationUpdatedListener getDefaultGeolocationUpdateListener() {
        return new IOnGeolocationUpdatedListener() {
            @Override
            public void didFinishUpdate(MyChartAppointmentGeofence fenceWithDetails) {
            }
        };
    }

    private static String xmlForGeolocationSignIn(String csn, int patientIndex) throws IOException {
        CustomXmlSerializer xmlSerializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);
        xmlSerializer.startDocument();
        xmlSerializer.startTag("CheckInAppointmentRequest");

        // A null CSN is sent as an empty tag rather than omitted.
        xmlSerializer.writeTag("CSN", csn == null ? "" : csn);
        xmlSerializer.writeTag("PatientIndex", String.valueOf(patientIndex));

        xmlSerializer.endTag("CheckInAppointmentRequest");
        xmlSerializer.endDocument();

        return xmlSerializer.toString();
    }

    // Internal listeners
    public interface IOnGeolocationUpdatedListener {
        void didFinishUpdate(MyChartAppointmentGeofence fenceWithDetails);
    }

    public interface IOnGeolocationSignInLoadListener {
        void onGeolocationSignInResultLoaded(String checkInResponseXml);
        void onGeolocationSignInResultNotLoaded(CallInformation callInformation);
    }
}
