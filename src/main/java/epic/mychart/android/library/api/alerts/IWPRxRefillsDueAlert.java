package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when there are new refills due soon.
 */
public interface IWPRxRefillsDueAlert extends IWPAlert {

    /**
     * Returns the prescription if there is only one prescription due soon.
     */
    @Nullable
    String getRxName();

    /**
     * Returns the number of days until the refill is due, if there is only one prescription due soon.
     */
    @Nullable
    Integer getNumberOfDays();
}
