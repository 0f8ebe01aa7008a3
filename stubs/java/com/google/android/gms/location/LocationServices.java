// Stand-in for Google Play services' LocationServices (com.google.android.gms.location.LocationServices):
// the fused location and the location-settings check answer from a device location kept in memory,
// which the host sets with setDeviceLocation; a new location is checked against the registered
// geofences (see GeofencingClient).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private static Location sDeviceLocation;

    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }

    /**
     * Sets the device location (called by the host, which plays the device) and fires the
     * geofences it enters.
     */
    public static void setDeviceLocation(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        synchronized (LocationServices.class) {
            sDeviceLocation = location;
        }
        GeofencingClient.onDeviceLocationChanged();
    }

    static synchronized boolean isDeviceInside(Geofence fence) {
        return sDeviceLocation != null && GeofencingClient.contains(fence, sDeviceLocation);
    }

    public static final class FusedLocationProviderApi {
        /**
         * @return a copy of the device location, or null while none has been set
         */
        public Location getLastLocation(GoogleApiClient client) {
            synchronized (LocationServices.class) {
                return sDeviceLocation == null ? null : new Location(sDeviceLocation);
            }
        }
    }

    public static final class SettingsApi {
        /** Location is always switched on for the stand-in device. */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                         LocationSettingsRequest request) {
            return new PendingResult<>(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS)));
        }
    }
}
