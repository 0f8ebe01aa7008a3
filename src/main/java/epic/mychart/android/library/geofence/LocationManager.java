package epic.mychart.android.library.geofence;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import epic.mychart.android.library.general.CustomStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * Main LocationService accessor for checking our fences and local positioning data.
 *
 * Presently is a singleton; grab it with getInstance() and use its methods.
 *
 */
public class LocationManager {

    private static LocationManager sInstance;

    /**
     * Storage is loaded into the store only on the first getInstance. Later calls ignore their
     * context.
     */
    private LocationManager(Context context)
    {
        //Get the updated list
        GeofenceStore.getInstance().reloadAllGeofences(context);
    }

    /**
     * Get a copy of this singleton object
     * @param context the application context to use
     * @return the singleton object
     */
    public static synchronized LocationManager getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new LocationManager(context);
        }
        return sInstance;
    }

    /**
     * simple interface for classes to inherit go set up an enter fence listener
     */
    public interface IOnEnterFenceListener
    {

        /**
         * Called when the device's location enters a region being monitored
         * @param context The context used to enter the location region
         * @param geofence the geofence monitored
         */
        void didArriveForMonitoredRegion(Context context, MyChartGeofence geofence);
    }

    /**
     * Checks if the device is in any active geofence
     *
     * @return true - inside a geofence, false - not inside any geofence
     */
    public boolean insideValidGeofence(Context context)
    {
        Location lastLocation = LocationService.getInstance(context).getLastKnownLocation();

        // Reloading first makes the check use fences as they are in storage now, not as of
        // startup.
        GeofenceStore.getInstance().reloadAllGeofences(context);

        // check each fence in the current geofence list.
        for (MyChartGeofence fence : GeofenceStore.getInstance().getCurrentGeofencesList())
        {
            if (fence.isInsideValidFence(lastLocation))
            {
                return true;
            }
        }
        return false;
    }



    /**
     * Adds a fence to be monitored.
     *
     * @param context the application context to use
     * @param mychartGeofence the mychart-defined geofence to monitor
     */
    public void addMonitoredFence(Context context, MyChartGeofence mychartGeofence)
    {
        List<MyChartGeofence> mychartGeofences = new ArrayList<>();
        mychartGeofences.add(mychartGeofence);
        addMonitoredFence(context, mychartGeofences);
    }

    /**
     * Adds mychart-defined geofences to be monitored
     *
     * @param mychartGeofences The mychart-defined geofences to monitor
     */
    public void addMonitoredFence(Context context, List<MyChartGeofence> mychartGeofences)
    {
        GeofenceStore store = GeofenceStore.getInstance();
        for (MyChartGeofence mychartGeofence: mychartGeofences)
        {
            // Fences already in storage are skipped by the store.
            store.addGeofenceToBuildList(context, mychartGeofence);
        }

        // The whole queue is checked, not just these fences, so entries left from an earlier add
        // that did not finish also start the service.
        List<MyChartGeofence> buildingList = store.getGeofencesToBuildList();
        if (buildingList.size() > 0)
        {
            //Spin off a service to do the work
            Intent intent = new Intent(context, GeofenceConnectionService.class);
            intent.setAction(GeofenceConnectionService.GEOFENCE_ADD_ACTION);
            context.startService(intent);
        }
    }

    /**
     * Removes a fence (if it exists in our monitoring list) from being monitored.
     *
     * @param context the application context to use
     * @param geofenceID the geofence ID (must be the ID - not a Google Play Services ID).
     */
    public void removeMonitoredFence(Context context, String geofenceID)
    {
        List<String> IDs = new ArrayList<>();
        IDs.add(geofenceID);
        removeMonitoredFence(context, IDs);
    }

    /**
     * Removes a fence (if it exists in our monitoring list) from being monitored.
     * @param context the application context to use
     * @param geofenceIDs the geofence ID(s) (must be the mychart ID - not a Google Play Services ID).
     */
    public void removeMonitoredFence(Context context, List<String> geofenceIDs)
    {
        GeofenceStore store = GeofenceStore.getInstance();
        for (String ID: geofenceIDs)
        {
            store.addGeofenceToRemovalList(context, ID);
        }

        // As with adding, leftover queued removals also start the service.
        List<String> deletionList = store.getGeofencesToRemoveList();
        if (deletionList.size() > 0)
        {
            //Spin off a service to do the work
            Intent intent = new Intent(context, GeofenceConnectionService.class);
            intent.setAction(GeofenceConnectionService.GEOFENCE_DELETE_ACTION);
            context.startService(intent);
        }
    }

    /**
     * Removes all fences being monitored.
     *
     * @param context the application context to use
     */
    public void removeAllMonitoredFences(Context context)
    {
        List<String> removalList = new ArrayList<>();
        // This uses the in-memory list from the last reload, not what is in storage.
        for (MyChartGeofence fence : GeofenceStore.getInstance().getCurrentGeofencesList())
        {
            removalList.add(fence.getId());
        }
        removeMonitoredFence(context, removalList);
    }

    /**
     * Removes all fences being monitored for the current organization.
     *
     * @param context the application context to use
     */
    public void removeAllMonitoredFencesforOrg(Context context)
    {
        List<String> removalList = new ArrayList<>();
        for (MyChartGeofence f : GeofenceStore.getInstance().getCurrentGeofencesList())
        {
            // TextUtils.equals treats two nulls as equal, so fences with no org ID match when the
            // current org ID is also null.
            if (TextUtils.equals(f.getOrgId(), CustomStrings.getOrgId())){
                removalList.add(f.getId());
            }

        }
        removeMonitoredFence(context, removalList);
    }
}
