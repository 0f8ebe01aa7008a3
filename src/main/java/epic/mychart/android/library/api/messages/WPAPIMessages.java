package epic.mychart.android.library.api.messages;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * The public facade for accessing the messages feature for third party developers.
 */
public final class WPAPIMessages {
    //region Private Constructor to Prevent Instantiation
    private WPAPIMessages() {
    }
    //endregion

    /**
     * Checks whether all criterion for viewing the message list is met and returns the access result.
     * When the access result is WPAccessResult.ACCESS_ALLOWED that means that the following are true.
     * 1. Messages are supported by the server.
     * 2. The user has permission to access messages in this application.
     *
     * @return The WPAccessResult for viewing messages.
     */
    public static WPAccessResult accessResultForMessageList() {
        // Login is checked first, so NOT_AUTHENTICATED takes precedence over server or security
        // failures.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // Server support is tested before security, so only one of MISSING_SERVER_UPDATE and
        // MISSING_SECURITY is ever returned.
        if (!BaseFeatureType.MESSAGES_LIST.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!BaseFeatureType.MESSAGES_LIST.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an Intent for presenting the messages list screen to the user. You must first pass the
     * check defined in accessResultForMessageList in order to receive a valid Intent.
     *
     * @param context Any Context. This context is used for constructing intents.
     * @return The messages list Intent. You must first pass accessResultForMessageList in order to
     * receive a valid Intent. If you receive a null Intent, then the user cannot view the messages list.
     */
    public static Intent makeMessageListIntent(@NonNull Context context) {
        // The access check is repeated here. Every non-allowed result becomes null.
        if (accessResultForMessageList() == WPAccessResult.ACCESS_ALLOWED) {
            return new Intent(context, BaseFeatureType.MESSAGES_LIST.getActivityClass());
        } else {
            return null;
        }
    }

    /**
     * Checks whether all criterion for viewing a message is met and returns the access result.
     * When the access result is WPAccessResult.ACCESS_ALLOWED that means that the following are true.
     * 1. Messages are supported by the server.
     * 2. The user has permission to access messages in this application.
     *
     * @return The WPAccessResult for viewing messages.
     */
    public static WPAccessResult accessResultForMessageDetails() {
        // This delegates to the list check, so a single message needs exactly the same rights as
        // the list. Changing the list check changes both.
        return accessResultForMessageList();
    }

    /**
     * Creates an Intent for presenting a specific message to the user. You must first pass the
     * check defined in accessResultForMessageDetails in order to receive a valid Intent.
     *
     * @param context  Any Context. This context is used for constructing intents.
     * @param threadId The message's thread id.
     * @return The message detail Intent. You must first pass accessResultForMessageDetails in order
     * to receive a valid Intent. If you receive a null Intent, then the user cannot view the message.
     */
    public static Intent makeMessageDetailsIntent(@NonNull Context context, @NonNull String threadId) {
        if (accessResultForMessageDetails() == WPAccessResult.ACCESS_ALLOWED) {
            // threadId goes to MessagesActivity.makeIntent as given. This method does not check
            // that the thread exists.
            return MessagesActivity.makeIntent(context, threadId);
        } else {
            return null;
        }
    }

    /**
     * Checks whether all criterion for composing a message is met and returns the access result.
     * When the access result is WPAccessResult.ACCESS_ALLOWED that means that the following are true.
     * 1. Composing a message is supported by the server.
     * 2. The user has permission to access compose messaging in this application.
     *
     * @return The WPAccessResult for composing a message.
     */
    public static WPAccessResult accessResultForComposeMessage() {
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // Composing depends on GET_MEDICAL_ADVICE, not MESSAGES_LIST. Compose can therefore be
        // allowed while the message list is not, and the other way round.
        if (!BaseFeatureType.GET_MEDICAL_ADVICE.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (!BaseFeatureType.GET_MEDICAL_ADVICE.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an Intent for presenting the new message screen to the user. You must first pass the
     * check defined in accessResultForComposeMessage in order to receive a valid Intent.
     *
     * @param context Any Context. This context is used for constructing intents.
     * @return The new message Intent. You must first pass accessResultForComposeMessage in order to
     * receive a valid Intent. If you receive a null Intent, then the user cannot write new messages.
     */
    public static Intent makeComposeMessageIntent(@NonNull Context context) {
        // Both compose overloads use the same check, so they always agree on whether an Intent is
        // returned.
        if (accessResultForComposeMessage() == WPAccessResult.ACCESS_ALLOWED) {
            return ComposeActivity.makeIntent(context);
        } else {
            return null;
        }
    }

    /**
     * Creates an Intent for presenting the new message screen to the user. You must first pass the
     * check defined in accessResultForComposeMessage in order to receive a valid Intent.
     *
     * @param context  Any Context. This context is used for constructing intents.
     * @param provider The provider to send the message to.
     * @return The new message Intent. You must first pass accessResultForComposeMessage in order to
     * receive a valid Intent. If you receive a null Intent, then the user cannot write new messages.
     */
    public static Intent makeComposeMessageIntent(@NonNull Context context, @NonNull IWPProvider provider) {
        // The provider only shapes the Intent. Access does not depend on which provider is passed.
        if (accessResultForComposeMessage() == WPAccessResult.ACCESS_ALLOWED) {
            return ComposeActivity.makeIntent(context, provider);
        } else {
            return null;
        }
    }
}
