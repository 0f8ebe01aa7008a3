package com.brivitra.patientengagement.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * POJO for a category value sent by the server: a number with its name and display title.
 */
public class Category implements Parcelable {

    @SerializedName("Value")
    private long _value;
    @SerializedName("Name")
    private String _name;
    @SerializedName("Title")
    private String _title;

    public Category() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them: value, name, title.
     */
    protected Category(Parcel in) {
        _value = in.readLong();
        _name = in.readString();
        _title = in.readString();
    }

    public long getValue() {
        return _value;
    }

    public void setValue(long value) {
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getTitle() {
        return _title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_value);
        dest.writeString(_name);
        dest.writeString(_title);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
