package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Model for an appointment.
 */

public class Appointment implements ITaskItem, Parcelable {

    /**
     * Initial capacity is one because getProvider only ever reads the first entry.
     */
    @SerializedName("Providers")
    private final ArrayList<Provider> _providers = new ArrayList<>(1);
    @SerializedName("CSN")
    private String _csn;
    @SerializedName("orgInfo")
    private OrganizationInfo _orgInfo = new OrganizationInfo();
    @SerializedName("VisitType")
    private final VisitType _visitType;
    @SerializedName("SurgeryTimeOfDay")
    private String _surgeryTimeOfDay;
    @SerializedName("IsSurgery")
    private boolean _surgery;
    @SerializedName("IsTelemedicine")
    private boolean _telemedicine;
    @SerializedName("IsTimeTBD")
    private boolean _timeTbd;
    @SerializedName("IsOnDemand")
    private boolean _onDemandVideoVisit;
    @SerializedName("AreAdditionalStepsRequired")
    private boolean _additionalStepsRequired;
    @SerializedName("ECheckInStatus")
    private int _eCheckInStatus;
    @SerializedName("DateTime")
    private Date _date;
    @SerializedName("BarcodeKey")
    private String _barcodeKey;

    /**
     * Creates an Appointment with an empty visit type.
     *
     */
    public Appointment() {
        _visitType = new VisitType();
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: CSN, visit type, surgery
     * time of day, five flags, date, eCheck-In status, barcode key, providers, organization info.
     */
    public Appointment(Parcel in) {
        _csn = in.readString();
        _visitType = in.readParcelable(Category.class.getClassLoader());
        _surgeryTimeOfDay = in.readString();
        // The length must stay equal to the five-element array written in writeToParcel, and the
        // indexes must match its order.
        boolean[] bools = new boolean[5];
        in.readBooleanArray(bools);
        _surgery = bools[0];
        _telemedicine = bools[1];
        _timeTbd = bools[2];
        _onDemandVideoVisit = bools[3];
        _additionalStepsRequired = bools[4];
        long dateValue = in.readLong();

        // The -1 written for a null date, and any other non-positive value, leaves _date null.
        if (dateValue > 0) {
            _date = new Date(dateValue);
        }

        _eCheckInStatus = in.readInt();
        _barcodeKey = in.readString();
        in.readList(_providers, Provider.class.getClassLoader());
        _orgInfo = (OrganizationInfo) in.readValue(OrganizationInfo.class.getClassLoader());
    }

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_csn);
        dest.writeParcelable(_visitType, flags);
        dest.writeString(_surgeryTimeOfDay);
        // The flag order here defines the bools[0..4] indexes read in the Parcel constructor.
        dest.writeBooleanArray(new boolean[]{ _surgery, _telemedicine, _timeTbd, _onDemandVideoVisit, _additionalStepsRequired });
        // -1 marks a missing date.
        dest.writeLong(_date == null ? -1 : _date.getTime());
        dest.writeInt(_eCheckInStatus);
        dest.writeString(_barcodeKey);
        dest.writeList(_providers);
        dest.writeValue(_orgInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setDate(Date date){
        _date = date;
    }

    public Date getDate() {
        return _date;
    }

    public void setCsn(String csn) { _csn = csn; }

    public String getCsn() {
        return _csn;
    }

    /**
     * Gets the visit type name for the associated Appointment.
     *
     * @return A string visit type.
     */
    public String getVisitTypeName() {
        return _visitType.getName();
    }

    /**
     * Gets the provider for the associated Appointment.
     *
     * @return A Provider.
     */
    public Provider getProvider() {
        // Returns null when there are no providers.
        if (_providers != null && _providers.size() > 0) {
            return _providers.get(0);
        }

        return null;
    }

    public ArrayList<Provider> getProviders() {
        return _providers;
    }

    /**
     * Checks if an Appointment is considered a surgical type.
     *
     * @return Returns a boolean true for a surgical type and false otherwise.
     */
    public boolean isSurgery() {
        return _surgery;
    }

    /**
     * Gets the surgery time of day for the associated Appointment.
     *
     * @return A string describing what time of day an Appointment is.
     */
    public String getSurgeryTimeOfDay() {
        return _surgeryTimeOfDay;
    }

    /**
     * Checks if an Appointment is considered a telemedicine type.
     *
     * @return Returns a boolean true for a telemedicine type and false otherwise.
     */
    public boolean isTelemedicine() {
        return _telemedicine;
    }

    /**
     * Returns the TimeZone of the device.
     * @return The local device TimeZone
     */
    public TimeZone getTimeZone(){
        // This is always the device's zone, whatever the appointment data holds.
        return TimeZone.getDefault();
    }

    /**
     * Checks if an Appointment is considered an on-demand video visit.
     *
     * @return Returns a boolean true for an on-demand video visit and false otherwise.
     */
    public boolean isOnDemandVideoVisit() {
        return _onDemandVideoVisit;
    }

    public boolean isTimeTbd() {
        return _timeTbd;
    }

    public String getBarcodeKey() { return _barcodeKey; }

    public OrganizationInfo getOrgInfo() { return _orgInfo; }

    public void setOrgInfo(OrganizationInfo orgInfo) { _orgInfo = orgInfo; }

    public ECheckInStatus getECheckInStatus() {
        // Codes with no matching constant, including the default 0, become UNKNOWN.
        return ECheckInStatus.valueOf(_eCheckInStatus);
    }

    public boolean areAdditionalStepsRequired() {
        return _additionalStepsRequired;
    }

    @Override
    public boolean isSameTaskItem(ITaskItem taskItem) {
        // An appointment is never treated as the same item as another one.
        return false;
    }

    public enum ECheckInStatus {
        UNKNOWN(-1), NOT_OFFERED(1), NOT_YET_AVAILABLE(2), NOT_STARTED(3), IN_PROGRESS(4), COMPLETED(5), NOT_NEEDED(6);

        private int value;
        private ECheckInStatus(int inValue) {
            value = inValue;
        }

        /**
         * Looks up by numeric code, unlike the built-in valueOf(String) that looks up by name. For
         * example, 4 gives IN_PROGRESS and 0 gives UNKNOWN.
         */
        public static ECheckInStatus valueOf(int value) {
            for (ECheckInStatus status : ECheckInStatus.values()) {
                if (status.getValue() == value) { return status; }
            }

            return UNKNOWN;
        }

        public int getValue() {
            return value;
        }
    }
}
