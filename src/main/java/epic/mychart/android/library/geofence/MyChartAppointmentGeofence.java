package epic.mychart.android.library.geofence;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.location.Geofence;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.Tickler;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.appointments.Appointment;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MyChartAppointmentGeofence is the extension of geofence specifically tailored to scheduled appointments.
 */
public class MyChartAppointmentGeofence extends MyChartTimedGeofence implements IWPAppointment {

    /**
     * DAYS is declared below. The qualified name allows this forward reference, and because DAYS
     * is a constant the result is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. The long operand keeps
     * the product from overflowing int.
     */
    private static final long EXPIRATION_DURATION_IN_MILLISECONDS = MyChartAppointmentGeofence.EXPIRATION_DURATION_IN_DAYS * 24 * 60 * 60 * 1000;
    private static final long EXPIRATION_DURATION_IN_DAYS = 7;

    private static final String WPR_ID_KEY = "fence.wprId";
    private static final String CSN_KEY = "fence.csn";
    /**
     * Fence IDs take the form orgId|csn, for example "A|42".
     */
    private static final String APPOINTMENT_FENCE_ID_DELIMITER = "|";

    // Contains information about the Appointment's geofence
    private String _csn;
    private String _accountId;

    /**
     * Created a fence for an appointment
     * @param appointment The appointment to create the fence for.
     * @param accountId The accountId of the appointment's patient.
     */
    public MyChartAppointmentGeofence(Appointment appointment, String accountId){

        // Set the radius of this geofence equal to the appointment's arrival radius
        super(getAppointmentFenceId(CustomStrings.getOrgId(), appointment),
                CustomStrings.getOrgId(),
                appointment.getArrivalCoordinates(),
                getAppointmentStartTime(appointment),
                appointment.getDate(),
                appointment.getRadius()
                );

        // A blank or whitespace CSN is stored as "". The fence ID above uses the raw CSN, so the
        // two can differ.
        if(!StringUtils.isNullOrWhiteSpace(appointment.getCsn())) {
            _csn = appointment.getCsn();
        }else{
            _csn = "";
        }

        if(!StringUtils.isNullOrWhiteSpace(accountId)){
            _accountId = accountId;
        }else{
            _accountId = "";
        }
    }

    /**
     * Restores a fence from stored JSON. If either key is missing, both the CSN and the account ID
     * fall back to "", even if the CSN was read.
     */
    public MyChartAppointmentGeofence(String id, JSONObject jsonObj){
        super(id, jsonObj);
        try{
            _csn = jsonObj.getString(CSN_KEY);
            _accountId = jsonObj.getString(WPR_ID_KEY);
        } catch(Exception ex){
            _csn = "";
            _accountId = "";
        }
    }

    @Override
    public void handleArrival(Context context) {

        // Without fine location permission the arrival is dropped without any notice.
        if(!PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)){
            return;
        }
        boolean appIsForeground = context instanceof AppCompatActivity || context instanceof Activity;

        // A null active org skips this check. Otherwise a fence from another org only posts the
        // wrong-provider notice and does nothing more.
        if (CustomStrings.getOrgId() != null && !TextUtils.equals(CustomStrings.getOrgId(), _orgId)) {
            NotificationUtil.postGeneralNotification(context,
                    context.getString(R.string.app_name),
                    context.getString(R.string.wp_geofence_wrong_provider_error),
                    199,
                    Tickler.Unknown.getType(),
                    getOrgId(),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            return;
        }

        // When logged in, the arrival is shown as a dialog in the foreground or broadcast locally
        // in the background. When not logged in, a notification is posted and the stored
        // geolocation info is marked stale.
        if(MyChartManager.isAppLoggedInAndActive()) {
            if (appIsForeground) {
                AlertDialog dialog = AppointmentLocationManager.getArrivalAlert(context, getCsn(), getStartTime(), getPatient());
                // getArrivalAlert can return null, in which case nothing is shown.
                if(dialog != null){
                    dialog.show();
                }
            } else {
                broadcastLocation(LOCAL_ARRIVAL_INTENT, context);
            }
        }else{
            NotificationUtil.postGeneralNotification(context,
                context.getString(R.string.app_name),
                context.getString(R.string.wp_geofence_correct_time_dwell_message),
                199,
                Tickler.Unknown.getType(),
                getOrgId(),
                PendingIntent.FLAG_UPDATE_CURRENT
                );
            AppointmentLocationManager.setGeolocationInfoUpToDate(false);
        }
    }

    @Override
    public FenceType getFenceType(){
        return FenceType.APPOINTMENT;
    }

    @Override
    public String getCsn() {
        return _csn;
    }

    public String getPatientId() {
        return _accountId;
    }

    @Override
    public PatientAccess getPatient() {
        return Session.getPatient(_accountId);
    }

    /**
     * The fence's window ends at the appointment date, so its end time serves as the appointment
     * start.
     */
    @Override
    public Date getStartTime() {
        // The fence's end time is used as the appointment's start time
        return _endTime;
    }

    @Override
    Geofence getFence(){
        return new Geofence.Builder()
                .setRequestId(_id)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL)
                .setCircularRegion(_coordinates.latitude,
                        _coordinates.longitude,
                        _radius)
                .setLoiteringDelay(_loiterDelay)
                .setNotificationResponsiveness(RESPONSIVENESSMS)
                .setExpirationDuration(EXPIRATION_DURATION_IN_MILLISECONDS)
                .build();
    }

    /**
     * Adds the appointment's CSN and account ID to the fence's JSON data.
     */
    @Override
    protected void generateFenceJson() {
        // The base keys are written first. A failure here nulls the whole object, and
        // getStorableFenceInfo then returns "".
        super.generateFenceJson();

        if(_jsonObj != null) {
            try{
                _jsonObj.put(CSN_KEY, _csn);
                _jsonObj.put(WPR_ID_KEY, _accountId);
            }catch(JSONException ex){
                _jsonObj = null;
            }
        }
    }

    /**
     * Generates the ID to create a new geofence for the given organization and associated with the given
     * appointment.  If one already exists for the given account's appointment, the ID of this fence
     * will be the same and will override the older one.
     * @param orgId The organization ID
     * @param appointment The fence's associated appointment
     * @return An ID for the appointment's new Geofence
     */
    private static String getAppointmentFenceId(String orgId, Appointment appointment) {
        // The same org and CSN always give the same ID, so registering a fence again replaces the
        // older one.
        return orgId + APPOINTMENT_FENCE_ID_DELIMITER + appointment.getCsn();
    }

    /**
     * Sets geofence start time to 30 minutes before the arrival time if it is before the appointment date,
     * otherwise to 30 minutes before the appointment date
     * @param appointment The appointment to set the start time from.
     * @return The calendar date for the fence start time.
     */
    private static Date getAppointmentStartTime(Appointment appointment) {

        Calendar startTime = Calendar.getInstance();

        // The arrival time is used only when it is present and earlier than the appointment. For
        // example, arrival 9:40 with appointment 10:00 gives a start of 9:10. With no arrival
        // time, or a later one, the start is 9:30.
        if(appointment.getArrivalDateTime() != null && appointment.getArrivalDateTime().before(appointment.getDate())){
            startTime.setTime(appointment.getArrivalDateTime());
        }else{
            startTime.setTime(appointment.getDate());
        }

        // The window constant is -30, so this moves the start 30 minutes earlier.
        startTime.add(Calendar.MINUTE, START_TIME_WINDOW_IN_MIN_DEFAULT);
        return startTime.getTime();
    }
}
