package com.brivitra.patientengagement.core.session;

/**
 * An interface for a patient that knows its index in the user's list of patients, which is part
 * of the web service URLs.
 */
public interface IPEPatientIndex {

    /**
     * Gets the patient's index.
     *
     * @return the patient's index.
     */
    int getPatientIndex();
}
