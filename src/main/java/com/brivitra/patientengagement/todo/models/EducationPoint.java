package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The education point of an education task and the patient's answer to it.
 */
public class EducationPoint implements Parcelable {

    @SerializedName("EducationPointID")
    private String _educationPointID;
    @SerializedName("EducationPointStatus")
    private int _educationPointStatus;

    public EducationPoint() {
    }

    /**
     * Read order must mirror writeToParcel: ID, then status value.
     */
    public EducationPoint(Parcel in) {
        _educationPointID = in.readString();
        _educationPointStatus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_educationPointID);
        dest.writeInt(_educationPointStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEducationPointID() {
        return _educationPointID;
    }

    public EducationPointStatus getEducationPointStatus() {
        return EducationPointStatus.fromInt(_educationPointStatus);
    }

    public static final Creator<EducationPoint> CREATOR = new Creator<EducationPoint>() {
        @Override
        public EducationPoint createFromParcel(Parcel in) {
            return new EducationPoint(in);
        }

        @Override
        public EducationPoint[] newArray(int size) {
            return new EducationPoint[size];
        }
    };

    /**
     * The patient's answer to an education point. The values are the ones sent as
     * EducationPointStatus when the task status is saved: 2 understood, 4 has questions.
     */
    public enum EducationPointStatus {
        GENERIC(0),
        UNDERSTAND(2),
        QUESTIONS(4);

        private final int _value;

        EducationPointStatus(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Any value without a constant gives GENERIC, never null.
         */
        public static EducationPointStatus fromInt(int value) {
            for (EducationPointStatus status : values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return GENERIC;
        }
    }
}
