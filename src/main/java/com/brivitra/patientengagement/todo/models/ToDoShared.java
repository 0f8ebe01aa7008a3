package com.brivitra.patientengagement.todo.models;

/**
 * Constants/Enums shared between To Do Sub Modules
 */
public class ToDoShared {
    // region Integer Values
    public final static int NO_RESOURCE = 0;
    /**
     * Request codes tell apart activity results arriving in one handler. Values received together
     * must stay distinct.
     */
    public final static int REQUEST_CODE_MARKED_COMPLETE = 1;
    public final static int REQUEST_CODE_APPOINTMENT_DETAILS = 1001;
    public final static int REQUEST_CODE_EDCUATION_TASK_DETAILS = 1002;
    public final static int REQUEST_CODE_QUESTIONNAIRE_PATIENT_ASSIGNED = 1003;
    public final static int REQUEST_CODE_FLOWSHEET = 1004;
    public final static int REQUEST_CODE_WEB_ECHECKIN = 3;
    // endregion Integer Values

    // region String Values
    public static final String KEY_PATIENT_CONTEXT = "ToDo_PatientContext";

    /**
     * These strings are compared by exact text, so changing one changes which licence it matches.
     */
    public static final String LICENSE_APPT_REVIEW = "APPTREVIEW";
    public static final String LICENSE_TODO_VIEW_ASSIGNED_TASKS = "ASSIGNEDTASKS";
    public static final String LICENSE_TODO_ACT_ON_TASKS = "ASSIGNEDTASKSACTON";
    public static final String LICENSE_COMPANION_PERSONALIZE_ASSIGNED_TASKS = "ASSIGNEDTASKSPERSONALIZETIME";
    public static final String LICENSE_UPCOMING_ORDERS = "UPCOMING_ORDERS";
    public static final String LICENSE_HM_MARK_AS_COMPLETE = "HMMARKASCOMPLETE";
    public static final String LICENSE_HEALTH_REMINDERS = "HEALTHREMINDERS";

    /**
     * Exact event name; senders and receivers must use the same text.
     */
    public static final String PATIENT_ALERT_INVALIDATED = "WPAPIAlerts.Patient_Alert_Invalidated";
    // endregion String Values

    /**
     * Event types of To Do items.
     */
    public enum ToDoEventType {
        /**
         * Explicit values rather than ordinals, so reordering or inserting constants does not
         * change getIntegerValue.
         */
        APPOINTMENT(0),
        HEALTHADVISORY(1),
        UPCOMINGORDERS(2),
        TASKS(3);

        private final int value;

        ToDoEventType(int value) {
            this.value = value;
        }

        public int getIntegerValue() {
            return value;
        }
    }

    /**
     * The possible host types of To Do screens.
     */
    public enum ToDoHostType {
        MEDS_BUCKET_TASK_HOST,
        MANAGE_REMINDER_HOST,
        MANAGE_REMINDER_SCHEDULE_HOST
    }

    /**
     * Result types returned from a To Do host.
     */
    public enum ToDoHostResultType {
        OK,
        CANCEL
    }

}
