package epic.mychart.android.library.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import epic.mychart.android.library.utilities.Crypto;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stores the geofences to be added or removed and has a list of the current geofences (at the time
 * of the latest resume). Updates the list before doing any stuff, so you should always be current.
 *
 */
public class GeofenceStore {
    /**
     * Created eagerly. The three lists live only in memory for the process; the preference files
     * hold the lasting record.
     */
    private static final GeofenceStore INSTANCE = new GeofenceStore();
    private final String LEGACY_TAG = GeofenceStore.class.getName();
    /**
     * Two preference files are read: PREF_TAG and LEGACY_TAG. Writes go only to PREF_TAG, while
     * contains, get and remove check both.
     */
    private final String PREF_TAG = "epic.mychart.android.library.geofence.GeofenceStore";
    static final String STORAGE_SUCCESS = "epic.mychart.android.library.geofence.STORAGE_ACTION_COMPLETE";

    private SharedPreferences _sharedPrefs;
    private SharedPreferences _legacyPrefs;

    private List<MyChartGeofence> _currentGeofencesList = new ArrayList<>();
    private List<MyChartGeofence> _geofencesToBuildList = new ArrayList<>();
    private List<String> _geofencesToRemoveList = new ArrayList<>();

    public static GeofenceStore getInstance()
    {
        return INSTANCE;
    }

    /**
     * If this fence isn't being tracked, add it to the list of fences to build.
     *
     * @param context
     * @param fence the fence to monitor.
     */
    void addGeofenceToBuildList(Context context, MyChartGeofence fence)
    {
        checkStoragePref(context);
        // Only storage is checked. A fence added twice before its build succeeds is queued twice.
        if (!storagePrefContains(fence.getId()))
        {
            if (_geofencesToBuildList != null)
            {
                _geofencesToBuildList.add(fence);
            }
        }
    }

    /**
     * When the fences have been added correctly and are succefully monitored, add them to our
     * stored list.
     *
     */
    void onGeofencesBuilt(Context context)
    {
        checkStoragePref(context);
        // Every queued fence moves to the current list and into storage, then the queue is
        // cleared. STORAGE_SUCCESS is broadcast afterwards so listeners can reload.
        for (MyChartGeofence fence : _geofencesToBuildList)
        {
            if (_currentGeofencesList != null)
            {
                _currentGeofencesList.add(fence);
            }
            // The stored value is what reconstructGeofence later decrypts and parses as JSON.
            storagePrefPutString(fence.getId(), fence.getStorableFenceInfo());
        }
        _geofencesToBuildList.clear();
        context.sendBroadcast(new Intent(STORAGE_SUCCESS));
    }

    /**
     * Queue up the deletion of a stored fence from Google Play Services.
     *
     * @param context
     * @param geofenceID
     */
    void addGeofenceToRemovalList(Context context, String geofenceID)
    {
        checkStoragePref(context);
        // IDs not in storage are dropped, so no removal request is ever sent for them.
        if (storagePrefContains(geofenceID))
        {
            _geofencesToRemoveList.add(geofenceID);
        }
    }

    /**
     * When the fences have been removed from Google Play Services, remove them from our list.
     *
     */
    void onGeofencesDeleted(Context context)
    {
        checkStoragePref(context);
        for(String id : _geofencesToRemoveList)
        {
            // Only the first matching entry is removed for each ID. Storage is cleared for the ID
            // either way.
            for (int i = 0; i < (_currentGeofencesList.size()); i++)
            {
                if (TextUtils.equals(id, _currentGeofencesList.get(i).getId()))
                {
                    _currentGeofencesList.remove(i);
                    break;
                }
            }
            storagePrefRemove(id);
        }

        _geofencesToRemoveList.clear();
        context.sendBroadcast(new Intent(STORAGE_SUCCESS));
    }

    /**
     * Gets a copy of the list of geofences (in building list) to build.
     *
     * @return Copy of the list
     */
    List<MyChartGeofence> getGeofencesToBuildList()
    {
        // A copy is returned so the service can iterate it while the live queue is changed.
        return new ArrayList<>(_geofencesToBuildList);
    }

    /**
     * Gets a copy of the geofence removal list
     *
     */
    List<String> getGeofencesToRemoveList()
    {
        return new ArrayList<>(_geofencesToRemoveList);
    }

    /**
     * Gets a copy of the list of current geofences - do not change this copy. Use it read-only.
     *
     * @return Copy of the list
     */
    List<MyChartGeofence> getCurrentGeofencesList()
    {
        return new ArrayList<>(_currentGeofencesList);
    }

    /**
     * Gets the live list of current geofences
     *
     */
    List<MyChartGeofence> getCurrentGeofencesListDebug()
    {
        // The live list is returned, so changes made by the caller alter the store's state.
        return _currentGeofencesList;
    }

    /**
     * Put a fence on the building list so it gets built, must be from our stored list
     *
     * @param context
     */
    void prepareFenceforBuilding(Context context, String fenceID)
    {
        checkStoragePref(context);
        if (storagePrefContains(fenceID) && _geofencesToBuildList != null)
        {
            MyChartGeofence fence = reconstructGeofence(context, fenceID);
            if (fence != null)
            {
                _geofencesToBuildList.add(fence);
            }
        }
    }

    /**
     * Rebuilds the current fence list from storage. It also makes sure that the fences are the
     * most up to date.
     *
     */
    void reloadAllGeofences(Context context)
    {
        checkStoragePref(context);
        // Both files are merged into one map. For the same key the legacy value wins, because it
        // is put second.
        Map<String, String> geofenceMap = storagePrefGetAll();
        // We need to clear the fences as we might have disabled or moved/changed the ones that are
        // tracked, so the lists up update
        _currentGeofencesList.clear();
        if (_currentGeofencesList != null)
        {
            for (String id : geofenceMap.keySet())
            {
                // An entry that fails to decrypt or parse is skipped.
                MyChartGeofence fence = reconstructGeofence(context, id);
                if (fence != null)
                {
                    _currentGeofencesList.add(fence);
                }
            }
        }
    }

    /**
     * Re-creates a Geofence from the geofence store information.
     *
     * The information stored is an encrypted JSONObject and is pulled apart here.
     *
     * @param context
     * @param fenceId the geofence ID
     * @return The original MyChart geofence
     */
    MyChartGeofence reconstructGeofence(Context context, String fenceId)
    {
        checkStoragePref(context);
        String jsonGeofence = storagePrefGetString(fenceId);

        if (!StringUtil.isNullOrEmpty(jsonGeofence))
        {
            try
            {
                String decrypted = Crypto.decrypt(jsonGeofence);
                JSONObject fenceInfo = new JSONObject(decrypted);
                // "fence.type" picks the subclass. Types without their own case build a plain
                // MyChartGeofence.
                MyChartGeofence.FenceType fenceType = MyChartGeofence.FenceType.getValue(fenceInfo.getInt("fence.type"));
                switch (fenceType)
                {
                    case TIMED:
                        return new MyChartTimedGeofence(fenceId, fenceInfo);
                    case APPOINTMENT:
                        return new MyChartAppointmentGeofence(fenceId, fenceInfo);
                    default:
                        return new MyChartGeofence(fenceId, fenceInfo);
                }

            } catch (Exception ex)  {
                // pass, because returning a null should be okay if it's no longer in storage.
            }
        }
        // Reached when the ID is not stored or when decrypting or parsing throws.
        return null;
    }


    /**
     * Gets a fence by an organization id. Pretty useful for when checking in
     *
     * @param context
     * @param orgId
     * @return the first stored appointment fence of the organization (ID orgId|csn), or null
     */
    public MyChartGeofence getFenceFromOrgId(Context context, String orgId)
    {
        checkStoragePref(context);
        Map<String, String> geofenceMap = storagePrefGetAll();
        for (String id : geofenceMap.keySet())
        {
            // Appointment fence IDs are orgId|csn. HashMap iteration order is unspecified, so if
            // several are stored for the org, any one of them may be returned.
            if (id.startsWith(orgId + "|"))
            {
                return reconstructGeofence(context, id);
            }
        }
        return null;
    }


    /**
     * Storage Pref methods
     *
     * Right now they are just passthrough methods for the SharedPreference class, reading from
     * both the current and the legacy preferences.
     *
     */

    /**
     * Checks the preference holder to make sure it exists
     *
     * @param context
     */
    private synchronized void checkStoragePref(Context context)
    {
        if (_sharedPrefs == null)
        {
            // The application context is used so that the singleton never holds on to an activity.
            _sharedPrefs = context.getApplicationContext().getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        }
        if (_legacyPrefs == null)
        {
            _legacyPrefs = context.getApplicationContext().getSharedPreferences(LEGACY_TAG, Context.MODE_PRIVATE);
        }
    }

    /**
     * Does the pref contain the geofence id
     *
     * @param geofenceID
     * @return
     */
    private boolean storagePrefContains(String geofenceID)
    {
        return  _sharedPrefs.contains(geofenceID) || _legacyPrefs.contains(geofenceID);
    }

    /**
     * place the string in the pref
     *
     * @param geofenceID The key
     * @param jsonValue the value, ideally an JSONObject
     */
    private void storagePrefPutString(String geofenceID, String jsonValue)
    {
        SharedPreferences.Editor editor = _sharedPrefs.edit();
        editor.putString(geofenceID, jsonValue);
        // apply writes to disk asynchronously, but the new value is visible to reads at once.
        editor.apply();
    }

    /**
     * Remove the key and its value from the pref
     *
     * @param geofenceID the key
     */
    private void storagePrefRemove(String geofenceID)
    {
        if (_sharedPrefs.contains(geofenceID))
        {
            SharedPreferences.Editor editor = _sharedPrefs.edit();
            editor.remove(geofenceID);
            editor.apply();
        }

        if (_legacyPrefs.contains(geofenceID))
        {
            SharedPreferences.Editor editor = _legacyPrefs.edit();
            editor.remove(geofenceID);
            editor.apply();
        }

    }

    /**
     * get every key / value pair in the pref
     *
     * @return the map containing every key / value pair
     */
    private Map<String, String> storagePrefGetAll()
    {
        Map<String, String> result = new HashMap<>();

        Map<String, ?> current = _sharedPrefs.getAll();
        for (String key : current.keySet())
        {
            result.put(key, _sharedPrefs.getString(key, null));
        }
        Map<String, ?> legacy = _legacyPrefs.getAll();
        for (String key : legacy.keySet())
        {
            result.put(key, _legacyPrefs.getString(key, null));
        }
        return result;
    }

    /**
     * Get the object by key.
     *
     * @param geofenceID the key
     * @return the string
     */
    private String storagePrefGetString(String geofenceID)
    {
        // On a single read the current file takes precedence over the legacy one.
        if (_sharedPrefs.contains(geofenceID)) {
            return _sharedPrefs.getString(geofenceID, null);
        }
        else if (_legacyPrefs.contains(geofenceID)) {
            return _legacyPrefs.getString(geofenceID, null);
        }
        return null;
    }


}
