// Stand-in for Google Play services' Geofence (com.google.android.gms.location.Geofence):
// a circular region with an id, the transitions it reports and an optional expiry.
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private final String _requestId;
    final int _transitionTypes;
    final double _latitude;
    final double _longitude;
    final float _radius;
    final long _expirationDuration;

    private Geofence(Builder builder) {
        _requestId = builder._requestId;
        _transitionTypes = builder._transitionTypes;
        _latitude = builder._latitude;
        _longitude = builder._longitude;
        _radius = builder._radius;
        _expirationDuration = builder._expirationDuration;
    }

    /** A fence known by its id only, as a triggering event reports it. */
    Geofence(String requestId) {
        _requestId = requestId;
        _transitionTypes = 0;
        _latitude = 0;
        _longitude = 0;
        _radius = 0;
        _expirationDuration = NEVER_EXPIRE;
    }

    public String getRequestId() {
        return _requestId;
    }

    public static final class Builder {
        private String _requestId;
        private int _transitionTypes;
        private double _latitude;
        private double _longitude;
        private float _radius;
        private long _expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            _requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            _transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            _latitude = latitude;
            _longitude = longitude;
            _radius = radius;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            // Dwelling is not modelled: entering the region is reported at once.
            return this;
        }

        public Builder setNotificationResponsiveness(int notificationResponsivenessMs) {
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            _expirationDuration = durationMillis;
            return this;
        }

        /**
         * Only a missing request id is rejected; the Play services builder also throws when no
         * transition types or circular region were set.
         */
        public Geofence build() {
            if (_requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            return new Geofence(this);
        }
    }
}
