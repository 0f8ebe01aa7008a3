package com.brivitra.patientengagement.todo.models;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Data Holder Class for To Do Screen Transition
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class ToDoDataHolder {

    public final static String KEY_TO_DO_TASKS = "ToDo.ToDoDataHolder#KEY_TO_DO_TASKS";

    // Static, so stored values live for the whole process and are shared by every caller.
    private static Map<String, Object> DICTIONARY = new HashMap<>();
    private static String CURRENT_PATIENT_ID;

    private ToDoDataHolder() {

    }

    /**
     * Stores the Object for the given Key
     *
     * @param key   Key For the given data
     * @param value Value
     * @return true if the key exists and value was overwritten, false if the key is new
     */
    public static boolean add(String key, Object value, String patientId) {
        // Storing for a different patient first wipes everything, so one patient's data is never
        // returned for another.
        if (CURRENT_PATIENT_ID != null && !CURRENT_PATIENT_ID.equals(patientId)) {
            clear();
        }

        CURRENT_PATIENT_ID = patientId;

        // Keys are upper-cased with Locale.US so lookups ignore case the same way under any device
        // locale.
        return DICTIONARY.put(key.toUpperCase(Locale.US), value) != null;
    }

    /**
     * Checks if the given key exists
     *
     * @return true if the key exists, false otherwise
     */
    public static boolean exists(String key, String patientId) {
        if (CURRENT_PATIENT_ID != null && !CURRENT_PATIENT_ID.equals(patientId)) {
            clear();
        }

        return DICTIONARY.containsKey(key.toUpperCase(Locale.US));
    }

    /**
     * Gets the Object for the given Key
     *
     * @param key Key For the given data
     * @return returns Stored Object else null
     */
    public static Object get(String key, String patientId) {
        // A different patient clears the data and returns null. CURRENT_PATIENT_ID stays unchanged
        // until the next add.
        if (CURRENT_PATIENT_ID != null && !CURRENT_PATIENT_ID.equals(patientId)) {
            clear();
            return null;
        }

        return DICTIONARY.get(key.toUpperCase(Locale.US));
    }

    // Empties the stored data but keeps CURRENT_PATIENT_ID.
    public static void clear() {
        DICTIONARY.clear();
    }

}
