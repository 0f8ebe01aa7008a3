package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when there are new outpatient labs.
 */
public interface IWPOutpatientLabsAlert extends IWPAlert {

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
