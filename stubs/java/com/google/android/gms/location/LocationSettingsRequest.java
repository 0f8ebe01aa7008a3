// Stand-in for Google Play services' LocationSettingsRequest (com.google.android.gms.location.LocationSettingsRequest).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {
    private final List<LocationRequest> _requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        _requests = requests;
    }

    /**
     * Only addLocationRequest here; Play services' builder also has addAllLocationRequests,
     * setAlwaysShow and setNeedBle.
     */
    public static final class Builder {
        private final List<LocationRequest> _requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            _requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(_requests);
        }
    }
}
