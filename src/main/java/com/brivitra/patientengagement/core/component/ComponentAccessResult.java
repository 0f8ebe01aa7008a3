package com.brivitra.patientengagement.core.component;

/**
 * The result of checking whether a patient context can use a component's feature.
 */
public enum ComponentAccessResult {
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SECURITY,
    MISSING_SERVER_UPDATE
}
