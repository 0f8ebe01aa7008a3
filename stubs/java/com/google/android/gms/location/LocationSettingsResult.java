// Stand-in for Google Play services' LocationSettingsResult (com.google.android.gms.location.LocationSettingsResult).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * Holds only a status, while Play services' LocationSettingsResult also gives
 * getLocationSettingsStates().
 */
public final class LocationSettingsResult {
    private final Status _status;

    LocationSettingsResult(Status status) {
        _status = status;
    }

    public Status getStatus() {
        return _status;
    }
}
