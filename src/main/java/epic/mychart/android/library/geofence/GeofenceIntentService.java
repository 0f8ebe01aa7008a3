package epic.mychart.android.library.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.NotificationUtil;

import java.util.List;

/**
 * The intent service called when a geofence is entered or dwelled in.
 */
public class GeofenceIntentService extends IntentService {
    private static final String TAG = GeofenceIntentService.class.getName();

    // We will need one notification at a time here, so no need for a base number
    private static final int FOREGROUND_NOTIFICATION_ID = 436;

    private Notification _notification = null;

    /**
     * Sets the name
     */
    public GeofenceIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        /**
         * Android 8.0 and up has stricter background limitations. Create a foreground notification
         * while the event is handled so the OS does not shut the service down.
         */
        enterForeground();

        // When no geofencing data can be read from the intent, the service only enters and leaves
        // foreground.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent != null)
        {
            // If we didn't have a vaild event, log an error and leave.
            if (geofencingEvent.hasError())
            {
                String errorMessage = GeofenceIntentService.getErrorString(this, geofencingEvent.getErrorCode());
                Log.e(TAG, errorMessage);
                return;
            }

            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            Log.d(TAG, String.valueOf(geofenceTransition));

            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            for (Geofence geofence : triggeringGeofences) {
                String fenceId = geofence.getRequestId();

                // The request ID doubles as the store key. A fence no longer in storage comes back
                // null and is ignored.
                MyChartGeofence mychartFence = GeofenceStore.getInstance().reconstructGeofence(this, fenceId);

                if (mychartFence != null)
                {
                    // Exit transitions are ignored. Only entering or dwelling counts as arrival.
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL
                            || geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
                    {
                        // Only APPOINTMENT fences act. The cast relies on reconstructGeofence
                        // creating a MyChartAppointmentGeofence for that type.
                        switch (mychartFence.getFenceType())
                        {
                            case APPOINTMENT:
                                AppointmentLocationManager.didArriveForAppointment(this, (MyChartAppointmentGeofence) mychartFence);
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Close the foreground mode.
         */
        exitForeground();
    }

    /**
     * Gets an error string to describe what happened
     *
     * @param context
     * @param errorCode The error code form the event
     * @return The string describing the error.
     */
    public static String getErrorString(Context context, int errorCode) {
        Resources mResources = context.getResources();
        // Codes not listed here get the generic message.
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return mResources.getString(R.string.wp_geofence_not_available_error);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return mResources.getString(R.string.wp_geofence_too_many_fence_error);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return mResources.getString(R.string.wp_geofence_too_many_pendingintent_error);
            default:
                return mResources.getString(R.string.wp_geofence_generic_error);
        }
    }

    /**
     * Creates and shows the notification if the API is 8.0 or above
     *
     */
    private void enterForeground()
    {
        /**
         * Android 8.0+ has stricter foreground calls so we need to start a foreground service in order
         * to not have the OS shut us down. Otherwise, the OS will slowly (or quickly) shut you down and
         * cause an error.
         *
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //26
        {
            //Build a notification
            _notification = NotificationUtil.getBuildGeofenceNotification(this);
            // startForeground is called only when a notification was built. exitForeground checks
            // the same field, so stopForeground pairs with it.
            if (_notification != null)
                startForeground(FOREGROUND_NOTIFICATION_ID, _notification);
        }
    }

    /**
     * Removes the notification and closes the service from the foreground for 8.0+.
     *
     */
    private void exitForeground()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (_notification != null)
                stopForeground(true);
        }
        _notification = null;
    }
}
