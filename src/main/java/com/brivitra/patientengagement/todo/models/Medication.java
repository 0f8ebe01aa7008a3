package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The medication of a MAR task.
 */
public class Medication implements Parcelable {

    @SerializedName("Name")
    private String _name;
    @SerializedName("ProductName")
    private String _productName;
    @SerializedName("Instructions")
    private String _instructions;
    @SerializedName("PatientFriendlyNames")
    private ArrayList<PatientFriendlyName> _patientFriendlyNames = new ArrayList<>();
    @SerializedName("IsAnticoagOrder")
    private boolean _isAnticoagOrder;

    public Medication() {
    }

    /**
     * Read order must mirror writeToParcel: name, product name, instructions, friendly names, then
     * the anticoagulation flag.
     */
    public Medication(Parcel in) {
        _name = in.readString();
        _productName = in.readString();
        _instructions = in.readString();
        _patientFriendlyNames = new ArrayList<>();
        in.readTypedList(_patientFriendlyNames, PatientFriendlyName.CREATOR);
        boolean[] flags = new boolean[1];
        in.readBooleanArray(flags);
        _isAnticoagOrder = flags[0];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_name);
        dest.writeString(_productName);
        dest.writeString(_instructions);
        dest.writeTypedList(_patientFriendlyNames);
        dest.writeBooleanArray(new boolean[]{_isAnticoagOrder});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return _name;
    }

    public String getProductName() {
        return _productName;
    }

    public String getInstructions() {
        return _instructions;
    }

    /**
     * Gets the patient friendly names, never null: a response without them gives an empty list.
     */
    public ArrayList<PatientFriendlyName> getPatientFriendlyNames() {
        if (_patientFriendlyNames == null) {
            _patientFriendlyNames = new ArrayList<>();
        }
        return _patientFriendlyNames;
    }

    /**
     * Whether the medication is an anticoagulation order, whose instructions are shown with a
     * leading note.
     */
    public boolean isAnticoagOrder() {
        return _isAnticoagOrder;
    }

    public static final Creator<Medication> CREATOR = new Creator<Medication>() {
        @Override
        public Medication createFromParcel(Parcel in) {
            return new Medication(in);
        }

        @Override
        public Medication[] newArray(int size) {
            return new Medication[size];
        }
    };
}
