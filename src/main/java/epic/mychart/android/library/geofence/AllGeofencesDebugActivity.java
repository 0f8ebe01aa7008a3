package epic.mychart.android.library.geofence;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.utilities.PermissionUtil;

/**
 * Shows all geofences within the monitored storage and also allows the user to add or take some action on
 * the current geofences being monitored
 */
public class AllGeofencesDebugActivity extends TitledMyChartActivity implements IOnLocationRequestListener {
    /**
     * Passed to startResolutionForResult and matched again in onPostLoginActivityResult.
     */
    static final int REQUEST_CODE_LOCATION_REQUEST = 1;

    /**
     * Create intent for AllGeofencesDebugActivity
     */
    @NonNull
    public static Intent makeIntent(Context context) {
        return new Intent(context, AllGeofencesDebugActivity.class);
    }

    @Override
    protected void doLoad() {
        // Location work only starts through _permissionLocationListener once the fine-location
        // permission is granted.
        PermissionUtil.checkAndRequestForPermissions(this, new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION }, PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, R.string.wp_geofence_permission_error_title, R.string.wp_geofence_permission_error_message, _permissionLocationListener);
    }

    @Override
    protected void onCreateInitialize(Bundle savedInstanceState) {
        super.onCreateInitialize(savedInstanceState);

        // On re-creation the fragment manager restores the existing fragment. Adding another one
        // here would stack a duplicate list.
        if (savedInstanceState == null) {
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.wp_geofence_activity_container, new AllGeofencesDebugFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wp_debug_geofence_menu_all, menu);

        MenuItem deleteAllMenu = menu.findItem(R.id.wp_action_delete_all);
        MenuItem insideFenceCheckMenu = menu.findItem(R.id.wp_action_inside_fence_check);

        // By default we don't want to show delete if there's no geofences
        if (GeofenceStore.getInstance().getCurrentGeofencesListDebug().size() == 0) {
            // The inside-fence check is hidden along with delete-all when the store is empty. The
            // fragment's refresh invalidates the menu so this gets re-evaluated.
            deleteAllMenu.setVisible(false);
            insideFenceCheckMenu.setVisible(false);
        }

        return true;
    }

    @Override
    protected void setupBasicLayout() {
        this.setTitle("Geofence Testing");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so the error dialog reappears each time the screen returns
        // while Play services are unavailable.
        int googlePlayServicesCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        Log.i(AllGeofencesDebugActivity.class.getSimpleName(), "googlePlayServicesCode = " + googlePlayServicesCode);

        if (googlePlayServicesCode != ConnectionResult.SUCCESS) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, googlePlayServicesCode, 0);
            dialog.show();
        }
    }

    @Override
    protected void displayData() {

    }

    @Override
    protected int layoutID() {
        return R.layout.wp_geo_activity_all_debug;
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) { }

    @Override
    protected void packInstanceState(Bundle outState) { }

    @Override
    protected boolean unpackNonConfigurationInstance(Object savedInstance) {
        return false;
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected boolean isDataReady() {
        return false;
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    /**
     * Executed if the location request is denied for some reason. Show the error message.
     */
    @Override
    public void onLocationRequestFailed() {
        Toast.makeText(this, "There was an issue connecting to the Google API client. Please try again later.", Toast.LENGTH_LONG).show();
        // Failure closes the screen, because nothing on it works without the location service.
        finish();
    }

    /**
     * Handles location request success, which means starting up the location updates
     */
    @Override
    public void onLocationRequestSucceed() {
        LocationService.getInstance(this).startUpdatingLocation();
    }

    /**
     * The user has the option to retry the location request if on this screen. The user is prompted with a Google Dialog
     * which has a try again button
     * @param result The result of the location request
     */
    @Override
    public void onLocationRequestTryAgain(LocationSettingsResult result) {
        // The status carries the resolution intent that lets the user retry the location-settings
        // prompt.
        final Status status = result.getStatus();
        try {
            // Ask again
            status.startResolutionForResult(this, REQUEST_CODE_LOCATION_REQUEST);
        } catch (IntentSender.SendIntentException e) {
            // Failed again, we can't use the location service
            onLocationRequestFailed();
        }
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_LOCATION_REQUEST) {
            // Result codes other than OK and CANCELED are ignored for this request.
            if (resultCode == Activity.RESULT_OK) {
                onLocationRequestSucceed();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                onLocationRequestFailed();
            }
        }
    }

    // Handles the result of the location permission request
    private PermissionUtil.IRequestPermissionListener _permissionLocationListener = new PermissionUtil.IRequestPermissionListener() {
        @Override
        public void onAllPermissionsGranted() {
            // The activity is passed as the IOnLocationRequestListener, so this screen receives
            // the succeed, fail and try-again callbacks.
            LocationService.getInstance(AllGeofencesDebugActivity.this).start(AllGeofencesDebugActivity.this);
        }

        @Override
        public void onAllPermissionsNotGrantedRetry() {
            // We can ask again for the permission
            PermissionUtil.checkAndRequestForPermissions(AllGeofencesDebugActivity.this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                    R.string.wp_geofence_permission_error_title,
                    R.string.wp_geofence_permission_error_message,
                    // Note - From this part, this will be a recursive call
                    _permissionLocationListener);
        }

        @Override
        public void onAllPermissionsNotGranted() {
            // We cannot use the location service. Show the error warning and abort.
            Toast.makeText(AllGeofencesDebugActivity.this, "Location permission is not granted. Unable to start geolocation function.", Toast.LENGTH_LONG).show();
            finish();
        }

        // Dismissing the prompt ends the screen, the same as a denial.
        @Override
        public void onPermissionsDismissed() {
            // The result is the same as not granting the permission, we cannot use the location service onwards
            // Toast warning and abort.
            Toast.makeText(AllGeofencesDebugActivity.this, "Location permission is not granted. Unable to start geolocation function.", Toast.LENGTH_LONG).show();
            finish();
        }
    };
}
