package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when there are new upcoming appointments.
 */
public interface IWPUpcomingAppointmentsAlert extends IWPAlert {

    /**
     * Returns the appointment date for the upcoming appointment if there is only one upcoming appointment.
     */
    @Nullable
    IWPFormattedDate getAppointmentDate();

    /**
     * Returns the provider name for the upcoming appointment if there is only one upcoming appointment.
     */
    @Nullable
    String getProviderName();

    /**
     * Returns the appointment id for the upcoming appointment if there is only one upcoming appointment.
     */
    @Nullable
    String getAppointmentId();
}
