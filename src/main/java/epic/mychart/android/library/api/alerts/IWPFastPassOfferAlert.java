package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when there is a fast pass offer.
 */
public interface IWPFastPassOfferAlert extends IWPAlert {

    /**
     * The type of the appointment that is involved with the fast pass offer.
     */
    @Nullable
    String getAppointmentType();
}
