package epic.mychart.android.library.customactivities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.geofence.IOnLocationRequestListener;
import epic.mychart.android.library.geofence.LocationService;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.timer.IdleTimer;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

/**
 * Base activity to be used for all MyChart activities after login, providing handling
 * of post-login logic and session management.
 */
public abstract class PostLoginMyChartActivity extends MyChartActivity implements TextWatcher, IOnLocationRequestListener {
    /**
     * The key to a passed proxy index, if one exists within a bundle. If this index exists in the bundle,
     * the session's proxy context is changed to this proxy index.
     */
    public static final String EXTRAS_INT_PATIENT_INDEX = "PostLoginMyChartActivity#patientIndex";
    /**
     * Flag indicates that push notification from wrong org id app has triggered login page
     */
    public static boolean sPushNotificationWrongOrg = false;
    /**
     * Flag indicates that push notification from wrong org id app has triggered login page before login
     */
    public static boolean sPnArriveBeforeLogin = false;

    /**
     * Log out if the session is no longer valid, otherwise restore state and perform post login setup.
     * @param outState The saved instance state.
     */
    @Override
    protected void onCreate(Bundle outState) {
        super.onCreate(outState);

        //If the session is no longer valid, we cannot continue on so just log us out
        if (!GenericUtil.isLoggedIn()) {
            // With no valid session, go to the login screen and finish so this activity cannot be
            // returned to. Subclasses check isFinishing() after super.onCreate to skip their own
            // setup.
            doLogout();
            finish();
            //Otherwise, run through the post login things as normal
        } else {
            //Update all the in-memory localized strings in MyChart
            LocaleUtil.setAll(getResources());

            // The proxy switch must come before restoreState and onCreateInitialize so that
            // subclass setup sees the selected patient. A missing key keeps the current context.
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey(EXTRAS_INT_PATIENT_INDEX)) {
                Session.changeProxyContext(extras.getInt(EXTRAS_INT_PATIENT_INDEX));
            }

            // Saved state is restored before the subclass hook runs, so onCreateInitialize can use
            // restored fields.
            restoreState(outState);
            onCreateInitialize(outState);
            handleTheme();
        }
    }

    /**
     * Hook to perform stuff during {@link #onCreate(Bundle)}
     * @param outState The saved instance state.
     */
    protected void onCreateInitialize(Bundle outState) {
    }

    /**
     * If logged in, load in and display data, otherwise just finish off the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //If the session is no longer valid, we cannot continue on so just finish
        if (!GenericUtil.isLoggedIn()) {
            // onStart can run after the session expires while the activity is in the background.
            // Finishing here stops data from loading without a session.
            finish();
        } else if (!isFinishing()) {
            // The isFinishing check skips loading for an activity that was already finished, for
            // example by a subclass in onCreate.
            loadAndDisplayData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These flags are static and shared by every activity. Clearing the flag first means only
        // the first activity resumed after the push shows the message.
        if (sPushNotificationWrongOrg) {
            sPushNotificationWrongOrg = false;
            // If the push arrived before login, the cached org id is dropped and a toast is shown.
            // After login, the user is asked whether to log out instead.
            if (sPnArriveBeforeLogin) {
                LoginActivity.sCacheOrgIdForPushNotification = null;
                Toast.makeText(this, R.string.wp_pn_wrong_org_android, Toast.LENGTH_LONG).show();
            } else {
                DialogUtil.showYesNoDialog(this, 0, R.string.wp_pn_wrong_org_logout_android, 0, 0,
                        new DialogUtil.IOnTwoButtonClickListener() {
                            @Override
                            public void onYesClick(DialogInterface dialog, int id) {
                                doLogout();
                            }

                            @Override
                            public void onNoClick(DialogInterface dialog, int id) {

                            }

                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
            }
        }
        // This flag is cleared on every resume, even when no wrong-org push is pending, so it
        // lasts only until the next resume.
        sPnArriveBeforeLogin = false;
    }

    /**
     * If user didn't successfully complete geofencing checks, some may be pending. Run the geolocation setup again.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Skip the geolocation setup in AccountSettingsActivity, MainActivity and WebCheckInOnlineActivity.
        if ((!(this instanceof AccountSettingsActivity)) && !(this instanceof MainActivity) && !(this instanceof WebCheckInOnlineActivity)) {
            callGeolocationSetup();
        }
    }

    /**
     * Handle some generic post login logic, then call a hook to handle the rest.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Just handle the activity result if we are logged in. Logged out stuff should be taken care of
        //by the other activity result.
        if (GenericUtil.isLoggedIn()) {
            // The subclass hook gets every result first, including request code 999.
            onPostLoginActivityResult(requestCode, resultCode, data);

            switch(requestCode){
                // Location settings resolution request
                case 999:{
                    if(resultCode == Activity.RESULT_OK){
                        onLocationRequestSucceed(); // if Activity.RESULT_OK returned
                    } else if(resultCode == Activity.RESULT_CANCELED){
                        onLocationRequestFailed();
                    }
                }
            }
        }
    }

    /**
     * Hook to perform stuff during {@link #onActivityResult(int, int, Intent)}
     * @param requestCode Code to represent the activity that just finished executing
     * @param resultCode Code to represent the result status of the finished activity
     * @param data Any returned data from the finished activity
     */
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Update in-memory strings when the locale is changed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        //Update all the in-memory localized strings in MyChart
        LocaleUtil.setAll(getResources());
    }

    //--------------------------
    // region Implementing TextWatcher (relegate responsibility to IdleTimer)
    //--------------------------

    @Override
    public void beforeTextChanged(CharSequence chars, int start, int count, int after) {
        // Intentionally left blank
    }

    @Override
    public void onTextChanged(CharSequence chars, int start, int before, int count) {
        // Intentionally left blank
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any text edit in a field watched by this activity counts as user activity and resets the
        // idle timer.
        IdleTimer.resetTimer();
    }

    //endregion

    /**
     * Called when a location setting request succeeds; updates the appointment regions.
     */
    @Override
    public void onLocationRequestSucceed() {
        AppointmentLocationManager.updateRegion(this);
    }

    /**
     * The location settings are not satisfactory for this location request,
     * so start the resolution and let the user try again.
     *
     * @param state represent the state of user's location settings
     */
    @Override
    public void onLocationRequestTryAgain(LocationSettingsResult state) {
        Status status = state.getStatus();
        try {
            // Show the dialog - onActivityResult will be called with the result
            status.startResolutionForResult(this, 999);
        } catch (IntentSender.SendIntentException sendException) {
            onLocationRequestFailed();
        }
    }

    @Override
    public void onLocationRequestFailed() {
        Toast.makeText(this, R.string.wp_geofence_api_connection_error, Toast.LENGTH_LONG).show();
        // With the local flag off, callGeolocationSetup stops requesting permission on each
        // resume.
        AppointmentLocationManager.changeAppointmentGeofenceAllowedLocally(false, this);
    }

    protected PermissionUtil.IRequestPermissionListener _permissionLocationListener = new PermissionUtil.IRequestPermissionListener() {
        @Override
        public void onAllPermissionsGranted() {
            // The location service starts only after the Play services check passes. Otherwise
            // nothing is started.
            if (DeviceService.checkPlayServices(PostLoginMyChartActivity.this, true)) {
                LocationService.getInstance(PostLoginMyChartActivity.this).start(PostLoginMyChartActivity.this);
            }
        }

        @Override
        public void onAllPermissionsNotGrantedRetry() {
            // The retry re-requests with this same listener, so the cycle repeats until permission
            // is granted, denied, or dismissed.
            PermissionUtil.checkAndRequestForPermissions(PostLoginMyChartActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                    R.string.wp_geofence_permission_error_title, R.string.wp_geofence_permission_error_message,
                    _permissionLocationListener);
        }

        @Override
        public void onAllPermissionsNotGranted() {
            // Denial and dismissal both turn geofencing off locally, which stops further
            // permission prompts from callGeolocationSetup.
            Toast.makeText(PostLoginMyChartActivity.this, R.string.wp_geofence_location_permission_error, Toast.LENGTH_LONG).show();
            AppointmentLocationManager.changeAppointmentGeofenceAllowedLocally(false, PostLoginMyChartActivity.this);
        }

        @Override
        public void onPermissionsDismissed() {
            Toast.makeText(PostLoginMyChartActivity.this, R.string.wp_geofence_location_permission_error, Toast.LENGTH_LONG).show();
            AppointmentLocationManager.changeAppointmentGeofenceAllowedLocally(false, PostLoginMyChartActivity.this);
        }
    };

    /**
     * Utility method to set application theme.
     */
    private void handleTheme() {
        // The theme and status bar color come from the session, which is why this runs only on the
        // logged-in path.
        setTheme(Session.getServerThemeRes());
        UiUtil.setStatusBarColor(this, Session.getStatusBarColor());
    }

    /**
     * Utility method to handle logging out the current session and transitioning
     * the user back to the login page.
     */
    public final void doLogout() {
        // The session is cleared before navigating, so the login screen never opens with a live
        // session.
        GenericUtil.doLogout(this);
        GenericUtil.goToLoginIntent(this);
    }

    /**
     * Check whether the Geolocation setup process for registered appointments is necessary.  If so, check if it appropriate to request permission & start.
     * Otherwise if the feature is disabled, turn off the local setting.
     */
    public void callGeolocationSetup() {
        // There are three outcomes. If the feature is off for this user, local geofencing is
        // turned off. If setup has never been shown, regions are updated. Otherwise permission is
        // requested, but only if the user allowed geofencing. Nothing happens when the info is
        // already up to date.
        if (!AppointmentLocationManager.isAppointmentGeolocationFeatureEnabledForLoggedInUser()) {
            // Feature disabled for this user - deactivate if active.
            if (AppointmentLocationManager.getAppointmentGeofenceAllowedLocally()) {
                AppointmentLocationManager.changeAppointmentGeofenceAllowedLocally(false, this);
            }
        } else if (!AppointmentLocationManager.getSetGeolocationInfoUpToDate()) {
            // Feature enabled for user. Now check on whether the geofence setup has been shown.
            if (!AppointmentLocationManager.getGeofenceSetupShown()) {
                AppointmentLocationManager.updateRegion(this);
            } else {
                // The setup has been shown; request permission if the user allowed geofencing
                if (AppointmentLocationManager.getAppointmentGeofenceAllowedLocally()) {
                    checkGeolocationPermission();
                }
            }
        }
    }

    /**
     * Check and request the fine location permission; the result is handled by the location permission listener.
     */
    public void checkGeolocationPermission() {
        // This request must stay the same as the retry in _permissionLocationListener, because
        // both feed the same listener.
        PermissionUtil.checkAndRequestForPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                R.string.wp_geofence_permission_error_title, R.string.wp_geofence_permission_error_message,
                _permissionLocationListener);
    }
}
