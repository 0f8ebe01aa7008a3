/*
 * Keeps a Google API client for fused location and, once it is connected, checks the device's
 * location settings against a high-accuracy and a balanced request. A caller passes a listener to
 * start, which connects the client or, if it is already connected, runs the settings check at
 * once; onConnected runs the same check after a connection. The settings result reaches the
 * listener as success, try-again or failure. On success the last fused location is cached when
 * fine-location permission is granted, and getLastKnownLocation only returns that cache, so it
 * stays null until a check or startUpdatingLocation fills it.
 */
package epic.mychart.android.library.geofence;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import epic.mychart.android.library.utilities.PermissionUtil;

/**
 * Handles Retrieving device location
 */
public class LocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    private static final long HIGH_ACCURACY_UPDATE_INTERVAL_MS = 10000;
    /**
     * Half the 10000 ms interval, so high-accuracy updates may arrive as often as every 5000 ms.
     */
    private static final long HIGH_ACCURACY_FASTEST_UPDATE_INTERVAL_MS = HIGH_ACCURACY_UPDATE_INTERVAL_MS / 2;
    private static final long BALANCED_UPDATE_INTERVAL_MS = 60 * 60 * 1000;
    /**
     * 3,600,000 ms / 60 = 60,000 ms, so balanced updates are asked for hourly but may arrive once
     * a minute.
     */
    private static final long BALANCED_FASTEST_UPDATE_INTERVAL_MS = BALANCED_UPDATE_INTERVAL_MS / 60;

    /**
     * Set once by getInstance and never cleared; the constructor is public, so other instances
     * with their own client can still be created.
     */
    private static LocationService sInstance;

    private GoogleApiClient _googleClientApi;

    private Context _baseContext;

    private IOnLocationRequestListener _listener;

    private LocationRequest _highAccuracyRequest;
    private LocationRequest _balancedAccuracyRequest;

    private Location _currentLocation;

    /**
     * Synchronized so concurrent first calls create one instance; later calls ignore baseContext,
     * and the instance keeps the Context from the first call.
     */
    public static synchronized LocationService getInstance(Context baseContext){
        if (sInstance == null) {
            sInstance = new LocationService(baseContext);
        }
        return sInstance;
    }

    public LocationService(Context baseContext){
        _baseContext = baseContext;
        // In a new object the field is always null here, so each construction builds a fresh
        // client and both location requests.
        if(_googleClientApi == null){
            buildGoogleApiClient(baseContext);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Initiates connection to Google Location Service.
     * @param listener The callback for when the location has finished being obtained.
     */
    public void start(IOnLocationRequestListener listener){
        // Stored before connecting because onConnected and onConnectionFailed report through it; a
        // later start replaces it.
        _listener = listener;
        if(!_googleClientApi.isConnected()){
            _googleClientApi.connect();
        }
        else{
            requestAlwaysAuthorization();
        }
    }

    /**
     * Connects to the Google API client if needed, or, when already connected, sets the current
     * location to the last location it knows of.
     */
    public void startUpdatingLocation(){
        if(PermissionUtil.checkPermission(_baseContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (!_googleClientApi.isConnected()) {
                _googleClientApi.connect();
            } else {
                // When already connected, this is the only step that refreshes the cache; without
                // permission the cached value is left unchanged.
                _currentLocation = LocationServices.FusedLocationApi.getLastLocation(_googleClientApi);
            }
        }
    }

    /**
     * Gets the last recorded location observed.
     * @return The last known location.
     */
    public Location getLastKnownLocation(){
        return _currentLocation;
    }
    /**
     * Called by GoogleApi when connection is successfully established
     * @param connectionHint ignored
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        requestAlwaysAuthorization();
    }

    /**
     * Called by GoogleApi when method OnConnectionFailed is called
     * @param result ignored;
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Null check because a connection may come from startUpdatingLocation before any listener
        // was given.
        if (_listener != null) {
            _listener.onLocationRequestFailed();
        }
    }

    /**
     * Builds the Google API client based on the LocationServices API
     */
    private synchronized void buildGoogleApiClient(Context baseContext) {

        // Built from the application context, so the long-lived client is tied to the app rather
        // than to the Context that was passed in.
        _googleClientApi = new GoogleApiClient.Builder(baseContext.getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // The requests must exist before buildLocationSettingRequest adds them to the settings
        // check.
        buildLocationRequests();
    }

    private void buildLocationRequests(){
        _highAccuracyRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(HIGH_ACCURACY_UPDATE_INTERVAL_MS)
                .setFastestInterval(HIGH_ACCURACY_FASTEST_UPDATE_INTERVAL_MS);

        _balancedAccuracyRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(BALANCED_UPDATE_INTERVAL_MS)
                .setFastestInterval(BALANCED_FASTEST_UPDATE_INTERVAL_MS);
    }

    private LocationSettingsRequest buildLocationSettingRequest(){
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

        // Adding both requests makes the check cover the high-accuracy needs as well as the
        // balanced ones.
        builder.addLocationRequest(_highAccuracyRequest);
        builder.addLocationRequest(_balancedAccuracyRequest);
        return builder.build();
    }

    private void requestAlwaysAuthorization(){
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(_googleClientApi, buildLocationSettingRequest());
        // The callback runs later, when the check completes; _listener is read then, so a listener
        // set by a later start gets the result.
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        if (_listener != null) {
                            _listener.onLocationRequestSucceed();
                        }
                        // Permission is checked again because getLastLocation needs it; the
                        // listener has already been told of success even if nothing gets cached.
                        if(PermissionUtil.checkPermission(_baseContext, Manifest.permission.ACCESS_FINE_LOCATION)){
                            _currentLocation = LocationServices.FusedLocationApi.getLastLocation(_googleClientApi);
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        if (_listener != null) {
                            // The whole result is handed over so the listener can act on its
                            // status.
                            _listener.onLocationRequestTryAgain(locationSettingsResult);
                        }
                        break;
                    // Any other status code, with no way to resolve it here, is reported as a
                    // failure.
                    default:
                        if (_listener != null) {
                            _listener.onLocationRequestFailed();
                        }
                        break;
                }
            }
        });
    }
}
