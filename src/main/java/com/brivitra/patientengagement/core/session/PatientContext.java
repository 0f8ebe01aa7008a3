package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * This class describes the 'Patient' context, identifying which patient a user is looking at. The
 * patient is either the user's own or one the user is a proxy for.
 */
public class PatientContext extends UserContext implements Parcelable {

    String _patientIdentifier;

    PatientContext() {
    }

    PatientContext(String orgIdentifier, String userIdentifier, String patientIdentifier) {
        super(orgIdentifier, userIdentifier);
        _patientIdentifier = patientIdentifier;
    }

    /**
     * Looked up from ContextProvider on every call. Returns null once the organization, user or
     * patient is no longer registered.
     */
    @Nullable
    public IPEPatient getPatient() {
        return ContextProvider.get().getPatient(_orgIdentifier, _userIdentifier, _patientIdentifier);
    }

    /**
     * True when the patient is not the user's own patient, that is when the user is acting as a
     * proxy. A user that is not a patient is always a proxy.
     */
    public boolean isPatientProxy() {
        IPEUser user = getUser();
        IPEPatient ownPatient = user != null ? user.getPatient() : null;
        return ownPatient == null || !StringUtils.isEqual(ownPatient.getIdentifier(), _patientIdentifier);
    }

    /**
     * Requires the exact class, like OrganizationContext. The organization, user and patient
     * identifiers are compared.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (other.getClass().equals(getClass())) {
            PatientContext otherContext = (PatientContext) other;
            return StringUtils.isEqual(otherContext._orgIdentifier, _orgIdentifier)
                    && StringUtils.isEqual(otherContext._userIdentifier, _userIdentifier)
                    && StringUtils.isEqual(otherContext._patientIdentifier, _patientIdentifier);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = _orgIdentifier != null ? _orgIdentifier.hashCode() : 0;
        result = 31 * result + (_userIdentifier != null ? _userIdentifier.hashCode() : 0);
        result = 31 * result + (_patientIdentifier != null ? _patientIdentifier.hashCode() : 0);
        return result;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: the UserContext fields first, then
     * the patient identifier.
     */
    PatientContext(Parcel in) {
        super(in);
        _patientIdentifier = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(_patientIdentifier);
    }

    public static final Parcelable.Creator<PatientContext> CREATOR = new Parcelable.Creator<PatientContext>() {
        public PatientContext createFromParcel(Parcel in) {
            return new PatientContext(in);
        }
        public PatientContext[] newArray(int size) {
            return new PatientContext[size];
        }
    };
}
