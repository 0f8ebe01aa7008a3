package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when there are new messages.
 */
public interface IWPNewMessagesAlert extends IWPAlert {

    /**
     * Returns the provider name of the message if there is only one new message.
     */
    @Nullable
    String getProviderName();

    /**
     * Returns the message subject if there is only one new message.
     */
    @Nullable
    String getMessageSubject();

    /**
     * Returns the message id if there is only one new message.
     */
    @Nullable
    String getMessageId();
}
