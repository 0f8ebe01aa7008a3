package epic.mychart.android.library.geofence;

import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.general.CustomStrings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of MyChartGeofence that is available for a limited time window
 */
public class MyChartTimedGeofence extends MyChartGeofence{

    /**
     * Times carry no zone and use the default time zone. Milliseconds are dropped when a time is
     * stored.
     */
    protected static final DateFormat FENCE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * The negative value places the start 30 minutes before the reference time. The end defaults
     * to 15 minutes after the start.
     */
    protected static final int START_TIME_WINDOW_IN_MIN_DEFAULT = -30;
    protected static final int END_TIME_WINDOW_IN_MIN = 15;

    protected Date _startTime;
    protected Date _endTime;

    // Time Keys
    private static final String START_TIME_KEY = "fence.startTime";
    private static final String END_TIME_KEY = "fence.endTime";

    /**
     * Uses the active org and default radius, with a window of 15 minutes from the date.
     */
    public MyChartTimedGeofence(String id, LatLng coordinates, Date date) {
        this(id, CustomStrings.getOrgId(), coordinates, date, null, MyChartGeofence.DEFAULT_RADIUS);
    }

    /**
     * Creates a geofence that is only active for a specified window.
     *
     * @param id           MyChart-generated geofence ID
     * @param orgId        The organization associated with the geofence
     * @param coordinates  Center of circular fence
     * @param startingTime Fence will only be active past this date
     * @param endingTime   Fence will only be active before this date.  If null, the fence stays open until
     *                     END_TIME_WINDOW_IN_MIN minutes after the start time
     * @param radius Circular fence radius
     */
    MyChartTimedGeofence(String id, String orgId, LatLng coordinates, Date startingTime, Date endingTime, float radius) {
        super(id, orgId, coordinates, radius);

        // Assign fence data to members
        _startTime = startingTime;
        if(endingTime == null){
            // By default, end the window END_TIME_WINDOW_IN_MIN minutes after the start time
            Calendar newEndTime = Calendar.getInstance();
            newEndTime.setTime(startingTime);
            // For example, a start of 9:30 gives an end of 9:45.
            newEndTime.add(Calendar.MINUTE, END_TIME_WINDOW_IN_MIN);
            _endTime = newEndTime.getTime();
        }else {
            _endTime = endingTime;
        }
    }

    /**
     * If either time fails to parse, both become null, and validateFence then always returns
     * false.
     */
    protected MyChartTimedGeofence(String id, JSONObject jsonObj) {
        super(id, jsonObj);
        try {
            _startTime = FENCE_DATE_FORMAT.parse(jsonObj.getString(START_TIME_KEY));
            _endTime = FENCE_DATE_FORMAT.parse(jsonObj.getString(END_TIME_KEY));
        } catch (Exception ex) {
            _startTime = null;
            _endTime = null;
        }
    }

    /**
     * Returns the type of this fence so that other processes can determine how to handle it.
     *
     * @return The fence's type.
     */
    @Override
    public FenceType getFenceType() {
        return FenceType.TIMED;
    }

    /**
     * Retrieves the date and time the geofence starts being active.
     * @return The starting date of the geofence
     */
    public Date getFenceStartingTime() {
        return _startTime;
    }

    /**
     * Retrieves the date and time the geofence stops being active.
     * @return The ending date of the geofence
     */
    public Date getFenceEndingTime() {
        return _endTime;
    }

    /**
     * Retrieves the format by which the fence's time is represented.
     * @return the date format of the fence.
     */
    public DateFormat getFenceDateFormat(){
        return FENCE_DATE_FORMAT;
    }

    /**
     * The window includes the start and excludes the end. For a 9:30–9:45 window, 9:30 is valid
     * and 9:45 is not.
     */
    @Override
    public boolean validateFence() {
        Calendar date = Calendar.getInstance();
        Date currentDate = date.getTime();

        // Verify whether the current time is within the time window for this fence
        return super.validateFence() && _startTime != null && _endTime != null
                && (currentDate.after(_startTime) || currentDate.equals(_startTime))
                && currentDate.before(_endTime);
    }

    @Override
    protected void generateFenceJson(){
        super.generateFenceJson();
        if(_jsonObj != null) {
            try{
                _jsonObj.put(START_TIME_KEY, FENCE_DATE_FORMAT.format(_startTime));
                _jsonObj.put(END_TIME_KEY, FENCE_DATE_FORMAT.format(_endTime));
            }catch(JSONException ex){
                _jsonObj = null;
            }
        }
    }
}
