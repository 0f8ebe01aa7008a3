package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when there are new billing statements.
 */
public interface IWPNewBillingStatementsAlert extends IWPAlert {

    /**
     * Returns the account id if there is only one account with a new statement.
     */
    @Nullable
    String getAccountId();

    /**
     * Returns the number of guarantors the user has.
     */
    @Nullable
    Integer getGuarantorCount();

    /**
     * Returns the date of the statement if there is only one new statement.
     */
    @Nullable
    IWPFormattedDate getStatementDate();
}
