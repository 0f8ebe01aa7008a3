package com.brivitra.patientengagement.core.alerts;

/**
 * A single alert for a patient: its kind and the number attached to it.
 */
public interface IPEAlert {

    PEAlertType getType();

    /**
     * The number associated with this alert
     */
    int getCount();

    /**
     * The supported alert types
     */
    enum PEAlertType {
        ALERT_TYPE_HEALTH_REMINDER,
        ALERT_TYPE_TASK,
        ALERT_TYPE_TASK_CHANGES,
        /**
         * Alert type unrecognized.
         */
        ALERT_TYPE_UNKNOWN
    }
}
