package epic.mychart.android.library.geofence;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.Crypto;
import epic.mychart.android.library.utilities.Secrets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines generic geofence object.  Any location geofence created for protocols / appointments will extend this.
 */
public class MyChartGeofence {

    /**
     * Minimum fence radius. The geofence region and distanceBetween both work in meters.
     */
    public static final int DEFAULT_RADIUS = 100;
    /**
     * Alerts may be delayed by up to 30,000 ms (30 s). A DWELL transition fires only after 60,000
     * ms (60 s) inside the fence.
     */
    protected static final int RESPONSIVENESSMS = 30000;
    private static final int DEFAULT_LOITERDELAYMS = 60000;

    public static final String EXTRA_GEOFENCE_TYPE = "epic.mychart.android.library.geofence.MyChartGeofence#EXTRA_GEOFENCE_TYPE";
    public static final String LOCAL_ARRIVAL_INTENT = "epic.mychart.android.library.geofence.ARRIVED";

    protected String _id;
    protected String _orgId;
    protected LatLng _coordinates;
    protected float _radius;
    protected int _loiterDelay;

    // Fence Keys
    protected static final String LAT_KEY = "fence.lat";
    protected static final String LONG_KEY = "fence.long";
    protected static final String RADIUS_KEY = "fence.radius";
    protected static final String DELAY_KEY = "fence.delay";
    protected static final String ORG_ID_KEY = "fence.orgid";
    protected static final String TYPE_KEY = "fence.type";

    protected JSONObject _jsonObj;

    /**
     * Generates geofence with give properties
     * @param id MyChart Generated ID
     * @param orgId The organization associated with the geofence
     * @param coordinates Center of circular fence
     * @param radius Circular fence radius
     */
    public MyChartGeofence(String id, String orgId, LatLng coordinates, float radius) {
        this(id, orgId, coordinates, radius, MyChartGeofence.DEFAULT_LOITERDELAYMS);
    }

    /**
     * Generates a geofence around given coordinates with given radius.
     *
     * @param id MyChart Generated ID
     * @param coordinates Center of circular fence
     * @param radius Circular fence radius
     * @param loiterDelay Amount of time a patient dwells inside a fence before posting a Dwell Intent
     */
    public MyChartGeofence(String id, String orgId, LatLng coordinates, float radius, int loiterDelay) {
        _id = id;
        _orgId = orgId;
        _coordinates = coordinates;
        // Set the min radius of this geofence to the default radius of check in
        _radius = radius >= DEFAULT_RADIUS ? radius : DEFAULT_RADIUS;
        _loiterDelay = loiterDelay;
    }

    /**
     * On any JSON failure, the coordinates become 0,0 and radius and delay take their defaults.
     * The org ID keeps whatever was read before the failure, possibly null. A stored radius is not
     * clamped.
     */
    protected MyChartGeofence(String id, JSONObject jsonObj){
        _id = id;
        try {
            _orgId = jsonObj.isNull(ORG_ID_KEY) ? null : jsonObj.getString(ORG_ID_KEY);
            _coordinates = new LatLng(jsonObj.getDouble(LAT_KEY), jsonObj.getDouble(LONG_KEY));
            _radius = (float)jsonObj.getDouble(RADIUS_KEY);
            _loiterDelay = jsonObj.getInt(DELAY_KEY);
        }catch (JSONException ex){
            _coordinates = new LatLng(0, 0);
            _radius = MyChartGeofence.DEFAULT_RADIUS;
            _loiterDelay = MyChartGeofence.DEFAULT_LOITERDELAYMS;
        }
    }

    /**
     * Check to see whether the generating organization matches the organization currently
     * active in the application.
     * @return whether the fence belongs to the active organization
     */
    public boolean validateFence() {
        // A null active org accepts fences from every org.
        return CustomStrings.getOrgId() == null || TextUtils.equals(CustomStrings.getOrgId(), _orgId);
    }

    /**
     * Converts the data stored about this fence into an encrypted string so that it can persist locally
     * @return the encrypted fence data, or an empty string if it could not be generated
     */
    public String getStorableFenceInfo(){
        // The JSON is rebuilt on every call, so subclass fields added in overrides are included.
        generateFenceJson();
        if(_jsonObj != null){
            return Crypto.encrypt(_jsonObj.toString(), Secrets.SCRAMBLE_KEY);
        }else{
            return "";
        }

    }
    /**
     * Creates a broadcast message for specified action type to tell the receiver that arrival has occurred.
     *
     * @param action Type of action the message is intended to act as
     * @param context The app context
     */
    protected void broadcastLocation(String action, Context context) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_GEOFENCE_TYPE, getFenceType().getType());
        intent.setPackage(context.getPackageName());
        // Only receivers in this app get this broadcast. Receivers run one at a time and can abort it.
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * Generates a JSON object with the data of the fence so that it can be filled with fence-specific
     * values.
     */
    protected void generateFenceJson(){
        try{
            // A new object replaces any earlier JSON, so stale keys never carry over.
            _jsonObj = new JSONObject();
            _jsonObj.put(ORG_ID_KEY, _orgId);
            _jsonObj.put(TYPE_KEY, getFenceType().getType());
            _jsonObj.put(LAT_KEY, _coordinates.latitude);
            _jsonObj.put(LONG_KEY, _coordinates.longitude);
            _jsonObj.put(RADIUS_KEY, _radius);
            _jsonObj.put(DELAY_KEY, _loiterDelay);
        }catch(JSONException ex){
            _jsonObj = null;
        }
    }

    /**
     * Creates a geofence around the fence's coordinates.
     * @return the fence generated
     */
    Geofence getFence(){
        // The fence fires on entering and on dwelling for the loiter delay.
        return new Geofence.Builder()
                .setRequestId(_id)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL)
                .setCircularRegion(_coordinates.latitude,
                        _coordinates.longitude,
                        _radius)
                .setLoiteringDelay(_loiterDelay)
                .setNotificationResponsiveness(RESPONSIVENESSMS)
                .build();
    }

    /**
     * Does nothing for base MyChartGeoFence.  Intended to be overridden in order to determine logic
     * to handle when an arrival occurs.
     * @param context The app context
     */
    public void handleArrival(Context context) {
    }

    /**
     * Retrieves the ID associated with this MyChart Fence
     * @return the current Fence's ID
     */
    public String getId() {
        return _id;
    }

    /**
     * Retrieves the type of the fence
     * @return the fence type
     */
    public FenceType getFenceType(){
        return FenceType.BASIC;
    }

    /**
     * Retrieves the Organization associated with the fence
     * @return the fence's organization
     */
    public String getOrgId() {
        return _orgId;
    }

    /**
     * Retrieve the latitude of the current coordinates.
     * @return current latitude of the fence
     */
    public double getLat() {
        return _coordinates.latitude;
    }

    /**
     * Retrieve the longitude of the fence.
     * @return current longitude of the fence
     */
    public double getLong() {
        return _coordinates.longitude;
    }

    /**
     * Retrieves the current coordinates of the fence.
     * @return fence's coordinates
     */
    public LatLng getCoordinates(){
        return _coordinates;
    }

    /**
     * Determines whether a location is within the fence's radius and the fence is valid.
     * @param location The location to check
     * @return Whether the location is within the radius.
     */
    public boolean isInsideValidFence(Location location){
        // A null location or a fence that fails validation is never inside.
        if(location != null && validateFence()) {
            float[] distance = new float[1];
            Location.distanceBetween(_coordinates.latitude, _coordinates.longitude,
                    location.getLatitude(), location.getLongitude(), distance);
            // A point exactly on the radius counts as outside.
            if (distance[0] < _radius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enumeration defining the fence types supported by the MyChartGeofence structure.
     */
    public enum FenceType {
        /**
         * These ints are stored in fence JSON and sent in broadcasts, so changing them breaks
         * stored fences.
         */
        BASIC(0),
        TIMED(1),
        APPOINTMENT(2);

        private int _type;
        FenceType(int type){
            _type = type;
        }

        public int getType(){
            return _type;
        }

        public static FenceType getValue(int type){
            for(FenceType fenceType : FenceType.values()){
                if(fenceType.getType() == type){
                    return fenceType;
                }
            }
            // Unknown type values fall back to BASIC.
            return BASIC;
        }
    }
}
