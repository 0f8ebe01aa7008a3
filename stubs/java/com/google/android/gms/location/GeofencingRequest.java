// Stand-in for Google Play services' GeofencingRequest (com.google.android.gms.location.GeofencingRequest).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_EXIT = 2;
    public static final int INITIAL_TRIGGER_DWELL = 4;

    final List<Geofence> _geofences;
    final int _initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        _geofences = geofences;
        _initialTrigger = initialTrigger;
    }

    public static final class Builder {
        private final List<Geofence> _geofences = new ArrayList<>();
        private int _initialTrigger = INITIAL_TRIGGER_ENTER | INITIAL_TRIGGER_DWELL;

        /**
         * A null fence is accepted here, unlike Play services, which throws at once.
         */
        public Builder addGeofence(Geofence geofence) {
            _geofences.add(geofence);
            return this;
        }

        public Builder setInitialTrigger(int initialTrigger) {
            _initialTrigger = initialTrigger;
            return this;
        }

        public GeofencingRequest build() {
            if (_geofences.isEmpty()) {
                throw new IllegalArgumentException("No geofence has been added to this request.");
            }
            return new GeofencingRequest(new ArrayList<>(_geofences), _initialTrigger);
        }
    }
}
