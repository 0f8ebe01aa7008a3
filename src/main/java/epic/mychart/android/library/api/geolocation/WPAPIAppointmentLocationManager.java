package epic.mychart.android.library.api.geolocation;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.geofence.GeofenceStore;
import epic.mychart.android.library.geofence.MyChartAppointmentGeofence;
import epic.mychart.android.library.geofence.MyChartGeofence;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.PermissionUtil;

public class WPAPIAppointmentLocationManager {
    //region Private Constructor to Prevent Instantiation
    private WPAPIAppointmentLocationManager() {
    }
    //endregion

    /**
     * An interface that is notified when an appointment update is finished.
     */
    public interface IWPMonitoredAppointmentUpdateCallback {
        void didFinishUpdate(@Nullable IWPAppointment monitoredAppointment);
    }

    /**
     * Checks whether all criterion for monitoring appointments is met and returns the access result.
     * When the access result is WPAccessResult.ACCESS_ALLOWED that means that the following are true.
     * 1. Appointment Monitoring is supported by the device.
     * 2. Appointment Monitoring is supported by the server.
     * 3. The user has turned on appointment Monitoring functionality through the app settings
     * 4. Appointment Monitoring is supported for the logged in user.
     * 5. The user has granted the appropriate permission for this application.
     *
     * @param context Any context object. Used for checking permissions.
     * @return The {@link WPAccessResult} for monitoring appointments.
     */
    public static WPAccessResult accessResultForAppointmentMonitoring(Context context) {
        // The checks run in order and the first failure decides the result, so a logged-out user
        // gets NOT_AUTHENTICATED even when later checks would also fail.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!AppointmentLocationManager.isAppointmentGeolocationFeatureAvailable()) {
            // The same unavailable feature is reported as a device problem below Lollipop and as a
            // missing server update otherwise. The SDK level only chooses which reason is
            // returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return WPAccessResult.DEVICE_VERSION_NOT_SUPPORTED;
            } else {
                return WPAccessResult.MISSING_SERVER_UPDATE;
            }
        }

        if (!AppointmentLocationManager.isAppointmentGeolocationFeatureEnabledForLoggedInUser()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        // Only fine location is checked. This runs before the local setting, so a missing
        // permission is reported even when the user has also switched the feature off.
        if (!PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return WPAccessResult.MISSING_APP_PERMISSION;
        }

        // The local setting is read only after the setup prompt has been shown. A user who never
        // saw setup passes this step.
        if(AppointmentLocationManager.getGeofenceSetupShown()) {
            if (!AppointmentLocationManager.getAppointmentGeofenceAllowedLocally()) {
                return WPAccessResult.FEATURE_SETTING_DISABLED;
            }
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Checks <code>accessResultForAppointmentMonitoring()</code> and if this is true, request a
     * Geofence update and executes the callback when it is complete.
     *
     * @param context            Any Context. This is used to check permissions.
     * @param updateSuccessBlock This interface is executed when the geofence has been updated.
     */
    public static void requestUpdateForMonitoredAppointment(Context context, final IWPMonitoredAppointmentUpdateCallback updateSuccessBlock) {
        // When access is anything other than ACCESS_ALLOWED, nothing is requested and the callback
        // is never invoked, so callers cannot wait on it to learn of a failure. updateSuccessBlock
        // must be non-null whenever access is allowed, because it is called without a check.
        if (accessResultForAppointmentMonitoring(context) == WPAccessResult.ACCESS_ALLOWED) {
            AppointmentLocationManager.updateRegion(context, new AppointmentLocationManager.IOnGeolocationUpdatedListener() {
                @Override
                public void didFinishUpdate(MyChartAppointmentGeofence regionInfo) {
                    // The MyChartAppointmentGeofence is handed on as an IWPAppointment, which
                    // compiles only while it stays assignable to that interface.
                    updateSuccessBlock.didFinishUpdate(regionInfo);
                }
            });
        }
    }

    /**
     * Gets the current {@link IWPAppointment} for which the application is "monitoring" (tracking
     * to see if the user is present within a radius of the appointment).
     *
     * @param context Any Context.
     * @return Returns the {@link IWPAppointment} where the application is monitoring. This can be null, and this will happen if either the application is not monitoring any appointments or monitoring an Appointment is not supported, allowed, etc. As such, it is recommended to always call <code>accessResultForAppointmentMonitoring()</code> prior to this if you require specific error messaging at the moment of failure.
     */
    public static IWPAppointment getCurrentMonitoredAppointment(Context context) {
        // One fence is looked up, keyed by the organization ID from CustomStrings. No access check
        // is made here, so the result reflects only what the store holds.
        MyChartGeofence geofence = GeofenceStore.getInstance().getFenceFromOrgId(context, CustomStrings.getOrgId());

        // A missing fence and a fence that is not an IWPAppointment both give null, since
        // instanceof is false for null.
        if (geofence instanceof IWPAppointment) {
            return (IWPAppointment) geofence;
        } else {
            return null;
        }
    }

    /**
     * This interface is called when the user has been detected to be within a monitored appointment's
     * location.
     */
    public interface IWPAppointmentArrivalCallback {
        void didArriveForMonitoredAppointment(Context context, IWPAppointment appointment);
    }
}
