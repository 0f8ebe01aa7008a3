package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when a proxy access is going to expire.
 */
public interface IWPProxyAccessExpirationAlert extends IWPAlert {

    /**
     * Returns the date that the user's proxy access expires.
     */
    @Nullable
    IWPFormattedDate getExpirationDate();
}
