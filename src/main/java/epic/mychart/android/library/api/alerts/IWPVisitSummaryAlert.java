package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when there are new visit summary notifications.
 */
public interface IWPVisitSummaryAlert extends IWPAlert {

    /**
     * Returns the name of the provider if there is only one new notification.
     */
    @Nullable
    String getProviderName();

    /**
     * Nullable like the other getters here, but returned as a plain string, unlike getVisitDate,
     * which returns a formatted date.
     */
    @Nullable
    String getVisitDAT();

    /**
     * Returns the date of the visit if there is only one new notification.
     */
    @Nullable
    IWPFormattedDate getVisitDate();

    /**
     * Returns the type of the visit if there is only one new notification.
     */
    @Nullable
    String getVisitType();
}
