package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;

import com.brivitra.patientengagement.core.model.Category;

/**
 * A provider or department specialty; its title is shown on the provider card.
 */
public class Specialty extends Category {

    public Specialty() {
        super();
    }

    public Specialty(Parcel in) {
        super(in);
    }

    public static final Creator<Specialty> CREATOR = new Creator<Specialty>() {
        @Override
        public Specialty createFromParcel(Parcel in) {
            return new Specialty(in);
        }

        @Override
        public Specialty[] newArray(int size) {
            return new Specialty[size];
        }
    };
}
