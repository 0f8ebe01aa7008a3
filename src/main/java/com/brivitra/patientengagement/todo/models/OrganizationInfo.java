/*
 * Holds an appointment's organization details as filled by Gson. Only the name and the external
 * flag are written to a Parcel. The ID is not written, so a copy rebuilt from a Parcel has a null
 * ID until setOrganizationID is called.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Get the organization information for an appointment.
 */

public class OrganizationInfo implements Parcelable {

    @SerializedName("OrganizationID")
    private String _organizationID;
    @SerializedName("IsExternal")
    private boolean _external;
    @SerializedName("OrganizationName")
    private String _organizationName;

    public String getOrganizationID() {
        return _organizationID;
    }

    public void setOrganizationID(String organizationID) {
        _organizationID = organizationID;
    }

    /**
     * The field is a primitive boolean, so the boxed result is never null.
     */
    public Boolean isExternal() {
        return _external;
    }

    public String getOrganizationName() {
        return _organizationName;
    }

    /**
     * Creates an Organization Info object.
     *
     */
    public OrganizationInfo() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_organizationName);
        // The single flag is wrapped in a one-element array, which the Parcel constructor reads
        // back after the name.
        dest.writeBooleanArray(new boolean[]{ _external });
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<OrganizationInfo> CREATOR = new Creator<OrganizationInfo>() {
        @Override
        public OrganizationInfo createFromParcel(Parcel in) {
            return new OrganizationInfo(in);
        }

        @Override
        public OrganizationInfo[] newArray(int size) { return new OrganizationInfo[size]; }
    };

    /**
     * Reads the name first and then the flag array, the same order writeToParcel uses.
     */
    public OrganizationInfo(Parcel in) {
        boolean[] bools = new boolean[1];
        _organizationName = in.readString();
        in.readBooleanArray(bools);
        _external = bools[0];
    }
}
