package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A patient friendly name of a medication, with the kind of caption it is shown under
 * ("1" common name, "2" generic name, anything else the bare text).
 */
public class PatientFriendlyName implements Parcelable {

    @SerializedName("CaptionType")
    private String _captionType;
    @SerializedName("Text")
    private String _text;

    public PatientFriendlyName() {
    }

    /**
     * Read order must mirror writeToParcel: caption type, then text.
     */
    public PatientFriendlyName(Parcel in) {
        _captionType = in.readString();
        _text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_captionType);
        dest.writeString(_text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets the caption type, never null so it can be compared directly.
     */
    public String getCaptionType() {
        return _captionType != null ? _captionType : "";
    }

    public String getText() {
        return _text;
    }

    public static final Creator<PatientFriendlyName> CREATOR = new Creator<PatientFriendlyName>() {
        @Override
        public PatientFriendlyName createFromParcel(Parcel in) {
            return new PatientFriendlyName(in);
        }

        @Override
        public PatientFriendlyName[] newArray(int size) {
            return new PatientFriendlyName[size];
        }
    };
}
