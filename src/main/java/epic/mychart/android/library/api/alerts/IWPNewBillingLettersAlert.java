package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when there are new billing letters.
 */
public interface IWPNewBillingLettersAlert extends IWPAlert {

    /**
     * Returns the account id if there is only one account with new letters.
     */
    @Nullable
    String getAccountId();

    /**
     * Returns the number of guarantors the user has.
     */
    @Nullable
    Integer getGuarantorCount();
}
