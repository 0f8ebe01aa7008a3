// Stand-in for Google Play services' GeofencingClient (com.google.android.gms.location.GeofencingClient):
// keeps the registered fences in memory and, when the device location set through
// LocationServices.setDeviceLocation enters one of them, sends the fence's PendingIntent with the
// data GeofencingEvent.fromIntent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final String TAG = "GeofencingClient";

    /** A fence as the stand-in monitors it. */
    private static final class Registered {
        final Geofence fence;
        final PendingIntent pendingIntent;
        final long expiresAt;
        boolean inside;

        Registered(Geofence fence, PendingIntent pendingIntent) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.expiresAt = fence._expirationDuration < 0
                    ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence._expirationDuration;
        }
    }

    private static final Map<String, Registered> sFences = new LinkedHashMap<>();
    private static Context sContext;

    GeofencingClient(Context context) {
        sContext = context.getApplicationContext();
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (sFences) {
            for (Geofence fence : request._geofences) {
                Registered registered = new Registered(fence, pendingIntent);
                sFences.put(fence.getRequestId(), registered);
                registered.inside = LocationServices.isDeviceInside(fence);
                // Of the initial triggers only ENTER is honoured; a DWELL or EXIT initial trigger
                // fires nothing here, unlike Play services.
                if (registered.inside && (request._initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0
                        && (fence._transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    fire(registered, Geofence.GEOFENCE_TRANSITION_ENTER);
                }
            }
        }
        // The task is already complete and never fails, while Play services fails it past 100
        // fences per app or without location permission.
        return new Task<>(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (sFences) {
            for (String id : requestIds) {
                sFences.remove(id);
            }
        }
        return new Task<>(null);
    }

    /** Re-evaluates every fence against a new device location and fires the ones entered. */
    static void onDeviceLocationChanged() {
        List<Registered> entered = new ArrayList<>();
        synchronized (sFences) {
            long now = SystemClock.elapsedRealtime();
            Iterator<Registered> it = sFences.values().iterator();
            while (it.hasNext()) {
                Registered registered = it.next();
                if (registered.expiresAt <= now) {
                    it.remove();
                    continue;
                }
                boolean inside = LocationServices.isDeviceInside(registered.fence);
                // Exit and dwell transitions are never reported, though Play services fires them
                // for fences that ask for them.
                if (inside && !registered.inside
                        && (registered.fence._transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    entered.add(registered);
                }
                registered.inside = inside;
            }
        }
        for (Registered registered : entered) {
            fire(registered, Geofence.GEOFENCE_TRANSITION_ENTER);
        }
    }

    private static void fire(Registered registered, int transition) {
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[] { registered.fence.getRequestId() });
        try {
            registered.pendingIntent.send(sContext, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "Geofence PendingIntent was cancelled", e);
        }
    }

    static boolean contains(Geofence fence, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(fence._latitude, fence._longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= fence._radius;
    }
}
