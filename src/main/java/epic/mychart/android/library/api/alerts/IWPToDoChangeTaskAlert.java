package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when to do changes are ready for review.
 */
public interface IWPToDoChangeTaskAlert extends IWPAlert {

    /**
     * Returns the amount of changes that the to do task needs made.
     */
    @Nullable
    int getTaskChangeCount();
}
