// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location.LocationRequest):
// the priority and intervals the app asks for; the stand-in settings check accepts any request.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int _priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long _interval;
    private long _fastestInterval;

    public LocationRequest setPriority(int priority) {
        _priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        _interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        _fastestInterval = millis;
        return this;
    }
}
