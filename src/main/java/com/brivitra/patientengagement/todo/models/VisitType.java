package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;

import com.brivitra.patientengagement.core.model.Category;

/**
 * The visit type of an appointment; its name is the appointment's title in the list.
 */
public class VisitType extends Category {

    public VisitType() {
        super();
    }

    public VisitType(Parcel in) {
        super(in);
    }

    public static final Creator<VisitType> CREATOR = new Creator<VisitType>() {
        @Override
        public VisitType createFromParcel(Parcel in) {
            return new VisitType(in);
        }

        @Override
        public VisitType[] newArray(int size) {
            return new VisitType[size];
        }
    };
}
