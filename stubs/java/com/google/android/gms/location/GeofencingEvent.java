// Stand-in for Google Play services' GeofencingEvent (com.google.android.gms.location.GeofencingEvent):
// reads the transition and fence ids that the stand-in GeofencingClient puts in the intent it fires.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";
    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";

    private final int _errorCode;
    private final int _transition;
    private final List<Geofence> _triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        _errorCode = errorCode;
        _transition = transition;
        _triggeringGeofences = triggeringGeofences;
    }

    /**
     * @return the event carried by the intent, or null when the intent holds no geofencing data
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) {
            return null;
        }
        List<Geofence> fences = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                fences.add(new Geofence(id));
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1), fences);
    }

    public boolean hasError() {
        return _errorCode != -1;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public int getGeofenceTransition() {
        return _transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return _triggeringGeofences;
    }
}
