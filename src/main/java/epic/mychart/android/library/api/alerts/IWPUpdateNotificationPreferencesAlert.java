package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when the notification preferences need to be updated.
 */
public interface IWPUpdateNotificationPreferencesAlert extends IWPAlert {

    /**
     * Returns a display of the phone number that information should be sent to.
     */
    @Nullable
    String getPhoneNumber();

    /**
     * Returns a display of the email address that information should be sent to.
     */
    @Nullable
    String getEmail();
}
