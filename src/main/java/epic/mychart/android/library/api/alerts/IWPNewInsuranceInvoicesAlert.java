package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when there are new insurance invoices.
 */
public interface IWPNewInsuranceInvoicesAlert extends IWPAlert {

    /**
     * Returns the account id if there is only one account with new insurance invoices.
     */
    @Nullable
    String getAccountId();
}
