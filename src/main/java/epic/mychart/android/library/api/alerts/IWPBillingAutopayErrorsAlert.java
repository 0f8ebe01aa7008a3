package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when there are new billing autopay errors.
 */
public interface IWPBillingAutopayErrorsAlert extends IWPAlert {

    /**
     * Returns the account id if there is only one account with autopay errors.
     */
    @Nullable
    String getAccountId();

    /**
     * Returns the number of guarantors the user has.
     */
    @Nullable
    Integer getGuarantorCount();
}
