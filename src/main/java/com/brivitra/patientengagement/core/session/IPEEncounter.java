package com.brivitra.patientengagement.core.session;

/**
 * An interface that represents an Encounter.
 */
public interface IPEEncounter {

    /**
     * Gets the encounter's identifier.
     *
     * @return the encounter's identifier.
     */
    String getIdentifier();

}
