package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when there are new inpatient labs.
 */
public interface IWPInpatientLabsAlert extends IWPAlert {

    /**
     * Returns the date of the lab.
     */
    @Nullable
    IWPFormattedDate getLabDate();

    /**
     * Returns the lab id if there is only one lab.
     */
    @Nullable
    String getLabId();

    /**
     * Returns the lab name if there is only one lab.
     */
    @Nullable
    String getLabName();
}
