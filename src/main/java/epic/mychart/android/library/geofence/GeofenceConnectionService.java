package epic.mychart.android.library.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import epic.mychart.android.library.utilities.PermissionUtil;

import java.util.List;

/**
 * Connects to google play services and manages Geofencing
 *
 */
public class GeofenceConnectionService extends Service {
    public static final String GEOFENCE_ADD_ACTION = "epic.mychart.android.library.geofence.ACTION_ADD_GEOFENCE";
    public static final String GEOFENCE_DELETE_ACTION = "epic.mychart.android.library.geofence.ACTION_REMOVE_GEOFENCE";
    public static final String GEOFENCE_REBUILD_ACTION = "epic.mychart.android.library.geofence.ACTION_REBUILD";
    public static final String REBUILD_KEY = "rebuild_fence_key";

    private GeofencingClient _geofencingClient;
    private PendingIntent _geofencePendingIntent;
    private Intent _intent;
    private String _action;

    /**
     * Override for starting the service. Will build the GeofencingClient.
     *
     * @param intent the intent with an action to build or remove fences
     * @param flags
     * @param startId
     * @return the mode of the intent
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent is kept so that rebuildFence can read REBUILD_KEY later. With
        // START_NOT_STICKY the system does not restart a killed service with a null intent.
        _intent = intent;
        _action = intent.getAction();
        // The client is built and the requested action is started within this same call.
        buildGoogleApiClient();
        return Service.START_NOT_STICKY;
    }

    /**
     * Base Service method - clears out the action.
     *
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Once the action is cleared, a late onResult only calls stopSelf and does not touch the
        // store.
        _action = null;
    }

    // We add geofences or remove them here, so we do not need an onBind() class
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Intent passes the last action we want to take after the client is built as we are doing
     * async tasks. So when the client is built, we use the action to see if we should do something
     * with the geofence or not.
     *
     */
    public void onGeofencingClientBuilt()
    {
        // With no client or no action there is nothing to do, so the service stops at once.
        if (_geofencingClient == null
                || StringUtils.isNullOrWhiteSpace(_action))
        {
            stopSelf();
        }
        else
        {
            switch (_action)
            {
                case GEOFENCE_ADD_ACTION:
                    buildFence();
                    break;
                case GEOFENCE_DELETE_ACTION:
                    removeFences();
                    break;
                case GEOFENCE_REBUILD_ACTION:
                    rebuildFence();
                    break;
                default:
                    stopSelf();
            }
        }
    }

    /**
     * Result Methods:
     *
     * Updates the geofence store after the client finished and stops the service.
     *
     */
    public void onResult()
    {
        // The store is updated only from the success listeners, so a failed request leaves the
        // build or removal queue as it was.
        if (StringUtils.isNullOrWhiteSpace(_action))
        {
            stopSelf();
        }
        else
        {
            switch (_action)
            {
                // A rebuilt fence came from storage already, so no store update is made here.
                case GEOFENCE_REBUILD_ACTION:
                    stopSelf();
                    break;
                case GEOFENCE_ADD_ACTION:
                    GeofenceStore.getInstance().onGeofencesBuilt(this);
                    stopSelf();
                    break;
                case GEOFENCE_DELETE_ACTION:
                    GeofenceStore.getInstance().onGeofencesDeleted(this);
                    stopSelf();
                    break;
            }
        }
    }

    /**
     * Geofence Methods
     *
     */

    // Build the geofencing client, then act on the requested action
    private synchronized void buildGoogleApiClient()
    {
        _geofencingClient = LocationServices.getGeofencingClient(this);
        onGeofencingClientBuilt();
    }

    /**
     * This is used for setting up a listener for triggered events. The PendingIntent is then sent
     * with the GeofencingRequest via Location services, which monitors for the geofences.
     *
     * @return A basic pending intent. (an intent with an action and flags)
     */
    private PendingIntent getGeofencePendingIntent()
    {
        // The PendingIntent is created once per service instance and reused. Request code 0 with
        // FLAG_UPDATE_CURRENT keeps a single matching intent.
        if (_geofencePendingIntent == null)
        {
            Intent intent = new Intent(this, GeofenceIntentService.class);
            // From API 26, background service starts are limited, so the intent starts
            // GeofenceIntentService as a foreground service. That service then calls
            // startForeground.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) //26
            {
                _geofencePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                _geofencePendingIntent = PendingIntent.getForegroundService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        return _geofencePendingIntent;
    }

    /**
     * Builds the fence by getting the Geofences from geofence store and building a geofencerequest
     * then sending a pending intent to the Google API
     */
    private void buildFence()
    {
        // Without fine location permission, no request is sent and the queues stay untouched.
        if ( _geofencingClient != null
                && PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            List<MyChartGeofence> geofenceList = GeofenceStore.getInstance().getGeofencesToBuildList();
            if (geofenceList.size() > 0)
            {
                // Build the request
                GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

                for (MyChartGeofence fence: geofenceList)
                {
                    builder.addGeofence(fence.getFence());
                }

                // ENTER | DWELL makes a fence fire right away if the device is already inside it
                // when the fence is added.
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);


                // Now actually add the fences
                _geofencingClient.addGeofences(builder.build(), getGeofencePendingIntent())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                onResult();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                stopSelf();
                            }
                        });
                return;
            }
        }
        stopSelf();
    }

    /**
     * Gets the list to remove from the geofence store and uses the client to remove the geofences
     */
    private void removeFences()
    {
        if ( _geofencingClient != null &&
                PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            // The removal list holds the same IDs that were used as store keys when the fences
            // were built.
            List<String> fenceToRemoveList = GeofenceStore.getInstance().getGeofencesToRemoveList();
            if (!fenceToRemoveList.isEmpty())
            {
                _geofencingClient.removeGeofences(fenceToRemoveList)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                onResult();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                stopSelf();
                            }
                        });
                return;
            }
        }
        stopSelf();
    }

    /**
     * Rebuilds a Geofence by putting its storage into the building part of geofence store. After
     * adding it back in, it builds the fence again.
     */
    private void rebuildFence()
    {
        // prepareFenceforBuilding queues only IDs found in storage. For an unknown ID, buildFence
        // sends whatever is already queued, if anything.
        String fenceId = _intent.getStringExtra(REBUILD_KEY);
        GeofenceStore.getInstance().prepareFenceforBuilding(this, fenceId);
        buildFence();
    }
}
