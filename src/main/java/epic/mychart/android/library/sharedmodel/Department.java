/*
 * Models a department read from XML and passed between components as a Parcel. parse fills the
 * scalar fields through private setters and fills the Address, Center and Specialty objects in
 * place. These three are created once in the constructors and never replaced. Equality and hashing
 * depend only on the ID. The Parcel constructor has to read fields in exactly the order
 * writeToParcel writes them.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Department implements IParcelable
{
	public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {
		public Department createFromParcel(Parcel in) {
			return new Department(in);
		}

		public Department[] newArray(int size) {
			return new Department[size];
		}
	};
	
	/**
	 * These strings start empty, but _arrivalLocation and _timeZone start null until parse or a
	 * Parcel sets them.
	 */
	private String _id = "";
	private String _name = "";
	private String _phone = "";
	private String _schedulingPhone = "";	
	private final Category _center;
	private final Category _specialty;
	private String _displayAddress = "";
	private final Address _address;
	private String _arrivalLocation;
	private String _timeZone;
    private int _waitTimeSeconds;
	private double _latitude;
	private double _longitude;
	/**
	 * Stays 0 unless a radius element is parsed; parse raises any parsed value to at least 100.
	 */
	private int _radius;
	private boolean _geolocationDisabled;
	
	public Department()
	{
		_address = new Address();
		_center = new Category();
		_specialty = new Category();
	}
	
	/**
	 * Reads in the same order writeToParcel writes: address, arrival location, center, ID, name,
	 * phone, scheduling phone, specialty, display address, time zone, wait time, latitude,
	 * longitude, radius, flag. Adding a field means changing both methods at the same position.
	 */
	public Department(Parcel in){
		_address = in.readParcelable(Address.class.getClassLoader());
		_arrivalLocation = (in.readString());
		_center = in.readParcelable(Category.class.getClassLoader());
		_id = in.readString();
		_name = in.readString();
		_phone = in.readString();
		_schedulingPhone = in.readString();
		_specialty = in.readParcelable(Category.class.getClassLoader());
		_displayAddress = in.readString();
		_timeZone = in.readString();
        _waitTimeSeconds = in.readInt();
		_latitude = in.readDouble();
		_longitude = in.readDouble();
		_radius = in.readInt();
		// The flag travels as a one-element boolean array to match writeToParcel.
		boolean[] arr = new boolean[1];
		in.readBooleanArray(arr);
		_geolocationDisabled = arr[0];
	}
		
	public Department(String id){
		this();
		_id = id;
	}
	
	@Override
	public int describeContents(){
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(_address, flags);
		dest.writeString(_arrivalLocation);
		dest.writeParcelable(_center, flags);
		dest.writeString(_id);
		dest.writeString(_name);
		dest.writeString(_phone);
		dest.writeString(_schedulingPhone);
		dest.writeParcelable(_specialty, flags);
		dest.writeString(_displayAddress);
		dest.writeString(_timeZone);
        dest.writeInt(_waitTimeSeconds);
		dest.writeDouble(_latitude);
		dest.writeDouble(_longitude);
		dest.writeInt(_radius);
		dest.writeBooleanArray(new boolean[] {_geolocationDisabled});
	}

	
	/**
	 * Advances past the current event and handles START_TAG events until XmlUtil.checkParseLoop
	 * stops for endTag. Names are matched lowercase and without namespace, and unknown elements
	 * are skipped. Nested objects get their own end tags, so their children never reach this
	 * switch.
	 */
	public void parse(XmlPullParser xpp, final String endTag) throws XmlPullParserException, IOException {		
		int eventType = xpp.next();
		while (XmlUtil.checkParseLoop(xpp, eventType, endTag)) {
			if(eventType==XmlPullParser.START_TAG){
				switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(xpp))) { 
					case "address":
						_address.parse(xpp, "Address");
					break;
					case "arrivallocation":
						setArrivalLocation(xpp.nextText());
					break;
					case "center":
						_center.parse(xpp, "Center");
					break;
					// Both ObjectID and ID set the same field; if both appear, the later one wins.
					case "objectid":
					case "id":
						setID(xpp.nextText());
					break;
					case "name":
						setName(xpp.nextText());
					break;
					case "phone":
						setPhone(xpp.nextText());
					break;
					case "schedulingphone":
						setSchedulingPhone(xpp.nextText());
					break;
					case "specialty":
						_specialty.parse(xpp, "Specialty");
					break;
					case "displayaddress":
						setDisplayAddress(xpp.nextText());
					break;
                    case "timezone":
                        setTimeZone(xpp.nextText());
                    break;
                    case "waittimeseconds":
                        // Catches any Exception, so a missing or non-numeric value leaves the wait
                        // time at 0.
                        try{
                            setWaitTimeSeconds(Integer.parseInt(xpp.nextText()));
                        } catch(Exception ex){
                            _waitTimeSeconds = 0;
                        }
                        break;
					case "latitude":
						try{
							setLatitude(Double.parseDouble(xpp.nextText()));
							// Out-of-range values are treated like unparsable ones. For example
							// "95.5" parses, fails the absolute-value check and becomes 0, and
							// "abc" also becomes 0. Longitude below works the same with a bound of
							// 180.
							if(Math.abs(_latitude)>90) {
								setLatitude(0);
							}
						} catch (NumberFormatException e){
							setLatitude(0);
						}
					break;
					case "longitude":
						try{
							setLongitude(Double.parseDouble(xpp.nextText()));
							if(Math.abs(_longitude)>180)
							{
								setLongitude(0);
							}
						} catch (NumberFormatException e){
							setLongitude(0);
						}
					break;
					case "radius":
						try {
							// Enforces a minimum of 100: "50" becomes 100, "250" stays 250, and a
							// non-numeric value becomes 100.
							setRadius(Math.max(Integer.parseInt(xpp.nextText()), 100));
						} catch (NumberFormatException e) {
							setRadius(100);
						}
					break;
					case "geolocationdisabled":
						// parseBoolean is true only for "true" in any case; any other text,
						// including empty, gives false.
						setGeolocationDisabled(Boolean.parseBoolean(xpp.nextText()));
					break;
				}			
			}
			eventType = xpp.next();
		}
	}

    private void setWaitTimeSeconds(int waitTimeSeconds) {
        this._waitTimeSeconds = waitTimeSeconds;
    }

    private void setTimeZone(String timeZone) {
		this._timeZone = timeZone;
	}

	private void setDisplayAddress(String displayAddress) {
		this._displayAddress = displayAddress;
	}

	@Override
	public int hashCode() {
		// Hashes only _id so it stays consistent with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_id == null) ? 0 : _id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Department other = (Department) obj;
		if (_id == null) {
			if (other._id != null)
				return false;
		} else if (!_id.equals(other._id))
			return false;
		return true;
	}

	public Address getAddress() {
		return _address;
	}

	public String getArrivalLocation() {
		return _arrivalLocation;
	}
	
	private void setArrivalLocation(String location) {
		this._arrivalLocation = location;
	}
	
	public Category getCenter() {
		return _center;
	}

	public String getID() {
		return _id;
	}
	
	private void setID(String ID) {
		this._id = ID;
	}

	public String getName() {
		return _name;
	}
	
	private void setName(String name) {
		this._name = name;
	}

	public String getPhone() {
		// Prefers the scheduling phone when it has non-whitespace text. For example, a scheduling
		// phone of "  " returns _phone. getCancelPhone below applies the same rule.
		if(!StringUtils.isNullOrWhiteSpace(_schedulingPhone)){
			return _schedulingPhone;
		}else{
			return _phone;
		}
	}
	
	private void setPhone(String phone) {
		this._phone = phone;
	}
	
	/**
	 * Returns scheduling phone number of department
	 * 
	 * @return Scheduling phone number. Empty if not assigned to xml file
	 */
	public String getSchedulingPhone() {
		return _schedulingPhone;
	} 

	/**
	 * Returns scheduling phone number for cancel, or regular department phone number if 
	 * scheduling phone number cannot be found.
	 * 
	 * @return Department phone number
	 */
	public String getCancelPhone() {
		if(!StringUtils.isNullOrWhiteSpace(_schedulingPhone)) {
			return _schedulingPhone;
		}else{
			return _phone;
		} 
	}
	
	private void setSchedulingPhone(String schedulingPhone) {
		this._schedulingPhone = schedulingPhone;
	}

	public Category getSpecialty() {
		return _specialty;
	}
	
	public String getDisplayAddress() {
		return _displayAddress;
	}

    public TimeZone getTimeZone() {
        // Returns null when no time zone was parsed. Otherwise TimeZone.getTimeZone falls back to
        // GMT for an ID it doesn't recognize.
        if(!StringUtil.isNullOrEmpty(_timeZone)){
            return TimeZone.getTimeZone(_timeZone);
        }
        return null;
    }

	private void setLatitude(double latitude) {
		this._latitude = latitude;
	}
	
	private void setLongitude(double longitude){
		this._longitude = longitude;
	}

	public LatLng getArrivalCoordinates(){
		// Builds a new LatLng per call. It is 0,0 when the coordinates were missing, out of range
		// or unparsable.
		return new LatLng(_latitude, _longitude);
	}

	private void setRadius(int radius) {
		_radius = radius;
	}

	public int getRadius(){
		return _radius;
	}

	private void setGeolocationDisabled(boolean geolocationDisabled) {
		_geolocationDisabled = geolocationDisabled;
	}

	public boolean isGeolocationDisabled(){
		return _geolocationDisabled;
	}

}
