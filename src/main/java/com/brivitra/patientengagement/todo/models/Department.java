/*
 * Parcelable holder for a single Specialty that Gson fills from the "Specialty" key; the Specialty
 * is the only value written to or read from a Parcel.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * POJO that handles department objects
 */

public class Department implements Parcelable {

    @SerializedName("Specialty")
    private Specialty _specialty;

    public Specialty getSpecialty() {
        return _specialty;
    }

    /**
     * Reads the one Parcelable value that writeToParcel writes, using Specialty's class loader so
     * it can be rebuilt.
     */
    public Department(Parcel src) {
        _specialty = src.readParcelable(Specialty.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Department> CREATOR = new Creator<Department>() {
        @Override
        public Department createFromParcel(Parcel src) {
            return new Department(src);
        }

        @Override
        public Department[] newArray(int size) {
            return new Department[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        // Writes only the specialty, which may be null.
        dst.writeParcelable(_specialty, flags);
    }
}
