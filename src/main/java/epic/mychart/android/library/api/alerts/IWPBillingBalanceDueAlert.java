package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when a billing balance is due.
 */
public interface IWPBillingBalanceDueAlert extends IWPAlert {

    /**
     * Returns the account id if there is only one balance due.
     */
    @Nullable
    String getAccountId();

    /**
     * Returns the formatted balance due.
     */
    @Nullable
    String getBalanceDue();

    /**
     * Denotes an overdue balance.
     */
    @Nullable
    boolean getIsOverdue();
}
