package com.brivitra.patientengagement.core.session;

/**
 * Server features an organization may or may not support, checked with
 * IPEOrganization.isFeatureAvailable.
 */
public enum SupportedFeature {
    SHARE_EVERYWHERE,
    MYCVC_NOTIFICATION_SETTINGS,
    PATIENT_FRIENDLY_NAME,
    PATIENT_ENTERED_FLOWSHEETS,
    TO_DO,
    MYCVC_PERSONALIZATION,
    MARK_HMTOPIC_COMPLETE,
    MOBILE_OPTIMIZED_WEB
}
