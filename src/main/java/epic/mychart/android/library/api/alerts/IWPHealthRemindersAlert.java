package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when there are new health reminders to see.
 */
public interface IWPHealthRemindersAlert extends IWPAlert {

    /**
     * Returns the name of the health reminder if there is only one health reminder due.
     */
    @Nullable
    String getHealthReminderName();
}
