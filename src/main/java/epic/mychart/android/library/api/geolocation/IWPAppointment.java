package epic.mychart.android.library.api.geolocation;

import java.util.Date;

import epic.mychart.android.library.api.patient.IWPPatient;

/**
 * The interface for an appointment the application can monitor and check in to.
 */
public interface IWPAppointment {

    /**
     * Gets the appointment's contact serial number (its identifier).
     */
    String getCsn();

    /**
     * Gets the patient the appointment is for.
     */
    IWPPatient getPatient();

    /**
     * Gets the time the appointment starts.
     */
    Date getStartTime();
}
