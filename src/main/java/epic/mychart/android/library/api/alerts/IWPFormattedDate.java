package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * A date of an alert, formatted for display.
 */
public interface IWPFormattedDate {

    /**
     * Returns whether the date is today.
     */
    boolean isToday();

    /**
     * Returns the date formatted for display.
     */
    @Nullable
    String getFormattedDate();

    /**
     * Returns the time of the date formatted for display.
     */
    @Nullable
    String getFormattedTime();
}
