/*
 * Holds the display name of an encounter's reason for visit. Gson fills it from the "Name" JSON
 * field, and it travels between components as a Parcelable that writes and reads only that one
 * string.
 */
package com.brivitra.patientengagement.mychartnow;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An encounter's reason for visit.
 */
class EncounterReason implements Parcelable {
    public static final Parcelable.Creator<EncounterReason> CREATOR
            = new Parcelable.Creator<EncounterReason>() {
        public EncounterReason createFromParcel(Parcel in) {
            return new EncounterReason(in);
        }

        public EncounterReason[] newArray(int size) {
            return new EncounterReason[size];
        }
    };

    @SerializedName(value = "Name")
    private String _name;

    EncounterReason() {

    }

    private EncounterReason(Parcel in) {
        _name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_name);
    }

    @Override
    public String toString() {
        // Returns the raw name, which is null when the JSON had no Name field.
        return _name;
    }
}
