/*
 * Adds no fields or behaviour to EncounterContext. Its constructors pass straight through, and its
 * CREATOR rebuilds a BedsideContext rather than the base type from a parcel.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class describes the 'Bedside' context: a patient's current hospital encounter.
 */
public class BedsideContext extends EncounterContext implements Parcelable {

    /**
     * Package-private constructors, so only the session package creates these.
     */
    BedsideContext() {
    }

    BedsideContext(String organizationID, String userID, String patientID, String encounterID) {
        super(organizationID, userID, patientID, encounterID);
    }

    /**
     * Reads only what EncounterContext wrote, since this class writes nothing extra.
     */
    BedsideContext(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<BedsideContext> CREATOR = new Parcelable.Creator<BedsideContext>() {
        public BedsideContext createFromParcel(Parcel in) {
            return new BedsideContext(in);
        }
        public BedsideContext[] newArray(int size) {
            return new BedsideContext[size];
        }
    };
}
