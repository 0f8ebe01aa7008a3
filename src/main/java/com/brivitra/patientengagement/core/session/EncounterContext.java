/*
 * Extends the patient context with an encounter identifier and resolves the encounter through
 * ContextProvider on each call. Parceling writes and reads the identifier after the parent's
 * fields.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

public abstract class EncounterContext extends PatientContext implements Parcelable {
    String _encounterIdentifier;

    EncounterContext(){
    }

    EncounterContext(String organizationID, String userID, String patientID, String encounterID) {
        super(organizationID, userID, patientID);
        _encounterIdentifier = encounterID;
    }

    @Nullable
    public IPEEncounter getEncounter() {
        IPEOrganization org = getOrganization();
        IPEUser user = getUser();
        IPEPatient patient = getPatient();
        if (org != null && user != null && patient != null) {
            // Returns null unless the organization, user and patient all resolve, and also when no
            // stored encounter has this identifier.
            return ContextProvider.get().getEncounter(org.getIdentifier(), user.getIdentifier(), patient.getIdentifier(), _encounterIdentifier);
        }
        return null;
    }

    EncounterContext(Parcel in) {
        super(in);
        // Must read after super(in), mirroring writeToParcel, which writes the parent's fields
        // first and the encounter identifier last.
        _encounterIdentifier = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i ) {
        super.writeToParcel(parcel, i);
        parcel.writeString(_encounterIdentifier);
    }
}
