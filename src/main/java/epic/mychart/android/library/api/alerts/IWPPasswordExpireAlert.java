package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when a password is going to expire soon (or has expired).
 */
public interface IWPPasswordExpireAlert extends IWPAlert {

    /**
     * Returns the date the password expires (after which the password must be changed).
     */
    @Nullable
    IWPFormattedDate getExpirationDate();
}
