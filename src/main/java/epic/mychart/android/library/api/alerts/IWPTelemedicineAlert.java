package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when there are new telemedicine alerts.
 */
public interface IWPTelemedicineAlert extends IWPAlert {

    /**
     * Returns appointment date.
     */
    @Nullable
    IWPFormattedDate getAppointmentDate();

    /**
     * Returns appointment Id.
     */
    String getAppointmentId();

    /**
     * Returns provider name.
     */
    String getProviderName();
}
