package com.brivitra.patientengagement.mychartnow;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

/**
 * Carries identifying information about an encounter available in MyChart Now
 */
public class NowEncounter implements IPEEncounter, Parcelable
{
    @SerializedName("NowContextID")
    private NowContextID _nowContextID;

    @SerializedName("ContactSerialNumber")
    private String _contactSerialNumber;

    @SerializedName("DepartmentName")
    private String _departmentName;

    @SerializedName("LocationName")
    private String _locationName;

    @SerializedName("StartInstant")
    private Date _startInstant;

    @SerializedName("EndInstant")
    private Date _endInstant;

    @SerializedName("EncounterReasons")
    private ArrayList<EncounterReason> _encounterReasons;

    @SerializedName("Features")
    private ArrayList<Feature> _features;

    NowEncounter(){}

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side only shifts and misreads every value after it.
     */
    private NowEncounter(Parcel in) {
        int index = in.readInt();
        // -1 marks a missing context id. The stored index is an enum ordinal, so it only maps back
        // correctly while the enum's declaration order stays the same.
        _nowContextID = index == -1 ? null : NowContextID.values()[index];
        _contactSerialNumber = in.readString();
        _departmentName = in.readString();
        _locationName = in.readString();
        long startMs = in.readLong();
        // Long.MIN_VALUE marks a missing date, so a Date holding exactly that time reads back as
        // null.
        _startInstant = startMs == Long.MIN_VALUE ? null : new Date(startMs);
        long endMs = in.readLong();
        _endInstant = endMs == Long.MIN_VALUE ? null : new Date(endMs);
        // Each list is rebuilt with its element type's CREATOR. A null list written by
        // writeTypedList reads back as null, not as an empty list.
        _encounterReasons = in.createTypedArrayList(EncounterReason.CREATOR);
        _features = in.createTypedArrayList(Feature.CREATOR);
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeInt(_nowContextID == null ? -1 : _nowContextID.ordinal());
        out.writeString(_contactSerialNumber);
        out.writeString(_departmentName);
        out.writeString(_locationName);
        out.writeLong(_startInstant == null ? Long.MIN_VALUE : _startInstant.getTime());
        out.writeLong(_endInstant == null ? Long.MIN_VALUE : _endInstant.getTime());
        out.writeTypedList(_encounterReasons);
        out.writeTypedList(_features);
    }

    @Override public int describeContents() {
        return 0;
    }

    public static final Creator<NowEncounter> CREATOR = new Creator<NowEncounter>() {
        public NowEncounter createFromParcel(Parcel in) {
            return new NowEncounter(in);
        }

        public NowEncounter[] newArray(int size) {
            return new NowEncounter[size];
        }
    };

    /**
     * Returns the list of {@link Feature} available for use with this encounter.
     * @return A list of encounter features
     */
    public ArrayList<Feature> getFeatures(){
        return _features;
    }

    @Override public String getIdentifier() {
        return _contactSerialNumber;
    }

    /**
     * Returns the formatted start date of the encounter
     * @param context A valid android context
     * @return A formatted encounter start date
     */
    public CharSequence getStartDateString(@Nullable Context context){
        // Returns empty text, never null, when the start time, the context id or the Android
        // context is missing.
        if(_startInstant == null){
            return "";
        }
        return (_nowContextID != null && context != null) ? _nowContextID.getStartDateString(context, _startInstant) : "";
    }

    /**
     * Returns the formatted end date of the encounter
     * @param context A valid android context
     * @return A formatted encounter end date
     */
    public CharSequence getEndDateString(@Nullable Context context){
        // Follows the same empty-text rule as the start date.
        if(_endInstant == null){
            return "";
        }
        return (_nowContextID != null && context != null) ? _nowContextID.getEndDateString(context, _endInstant) : "";
    }

    public CharSequence getShortDescription(Context context, PatientContext patientContext) {
        return _nowContextID != null ? _nowContextID.getShortDescription(context, patientContext) : "";
    }

    @DrawableRes
    public int getIcon() {
        // 0 is never a valid resource ID, so callers can test for it before loading the icon.
        return _nowContextID != null ? _nowContextID.getIcon() : 0;
    }

    /**
     * Returns the background drawable to be used for a specific context id
     * @return Drawable to be used for this encounter context
     */
    @DrawableRes
    public int getBackgroundBanner() {
        return _nowContextID != null ? _nowContextID.getBackgroundBanner() : 0;
    }

    /**
     * Returns the NowContextID for this encounter
     * @return The encounter context id
     */
    public NowContextID getNowContextID() { return _nowContextID; }

    /**
     * Returns the name of the current department the patient is in for this encounter
     * @return A string representing the current department name
     */
    public String getDepartmentName() {
        return _departmentName;
    }

    /**
     * Returns the location name associated with this encounter
     * @return A string representing the location name
     */
    public String getLocationName() { return _locationName; }

    /**
     * Returns the welcome header that should be used for this encounter
     * @param context Valid android context for the welcome header
     * @param patientContext PatientContext for the user
     * @return A string representing the correct welcome header for the current encounter
     */
    public CharSequence getWelcomeHeader(Context context, @NonNull PatientContext patientContext) {
        // Unlike the other display helpers, this returns null rather than empty text when there is
        // no context id.
        if (_nowContextID == null) {
            return null;
        }

        return _nowContextID.getWelcomeHeader(context, patientContext, this);
    }

    /**
     * Returns the encounter reasons associated with this encounter
     * @return An array list of encounter reasons
     */
    public ArrayList<EncounterReason> getEncounterReasons() {
        return _encounterReasons;
    }
}
