package epic.mychart.android.library.messages;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for messages.
 */
public final class MessagesUtil {
    /**
     * Marks the generic "others with access" entry; getMessageViewerIdsString expands it back into
     * real account IDs instead of sending it.
     */
    private static final String GENERIC_VIEWER_ID = "*";
    /**
     * Get the {@link MessageViewer} objects that may be displayed in the message details view.
     *
     * @param context The current context.
     * @param messageViewers The viewer list from the server.
     * @param setting The setting saying what kind of viewers to display.
     *
     * @return A list composed of the {@link MessageViewer} objects to be displayed in the message details.
     */
    public static ArrayList<MessageViewer> getDisplayableMessageViewersForDetails(Context context, List<MessageViewer> messageViewers, GetMessageViewersResponse.MessageViewerSetting setting) {
        // The confidentiality setting is passed as UNSPECIFIED, so the details view only ever gets SPECIFIC_NAMES
        // (when the setting is ALL_VIEWERS or UNSPECIFIED) or HIDE, never GENERIC.
        return MessagesUtil.getDisplayableMessageViewers(context, messageViewers, setting, GetMessageViewersResponse.ConfidentialitySetting.UNSPECIFIED);
    }

    /**
     * Get the {@link MessageViewer} objects that may be displayed in the compose/reply screen as read-only.
     *
     * @param context The current context.
     * @param messageViewers The viewers from the server.
     * @param messageViewerSetting The viewer setting saying what kind of viewers to display.
     * @param confidentialitySetting If the current patient is "confidential".
     *
     * @return A list composed of the {@link MessageViewer} objects to be displayed in the message compose/reply screen.
     */
    public static ArrayList<MessageViewer> getDisplayableMessageViewersForComposeReply(Context context, List<MessageViewer> messageViewers, GetMessageViewersResponse.MessageViewerSetting messageViewerSetting, GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting) {
        return MessagesUtil.getDisplayableMessageViewers(context, messageViewers, messageViewerSetting, confidentialitySetting);
    }

    /**
     * Requires a logged-in user; Session.getUser() is dereferenced unconditionally. HIDE falls
     * through to the default case and returns an empty list.
     */
    private static ArrayList<MessageViewer> getDisplayableMessageViewers(Context context, List<MessageViewer> messageViewers, GetMessageViewersResponse.MessageViewerSetting messageViewerSetting, GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting) {
        // Get the current account ID, because we'll need to check against that for each of the viewers.
        String currentAccountId = Session.getUser().getAccountId();

        // Next we need to find the display mode we want to use when adding all the viewers.
        GetMessageViewersResponse.MessageViewerDisplayMode displayMode = getMessageViewerDisplayMode(confidentialitySetting, messageViewerSetting);

        ArrayList<MessageViewer> result = new ArrayList<>();
        MessageViewer addViewer = null;

        // Now that we know which display mode we want, we can use it to figure out which viewers to add.
        switch (displayMode) {
            case SPECIFIC_NAMES:
                // If the display mode was SPECIFIC_NAMES, then just use all the viewers, except if they have the current account ID, then display "Me" instead.
                for (MessageViewer viewer : messageViewers) {
                    // The "Me" entry keeps the user's account ID, so getMessageViewerIdsString
                    // still emits the user. Order of the server list is preserved.
                    if (viewer.getId().equals(currentAccountId)) {
                        // If the viewer is the current user, replace the name with localized "Me".
                        addViewer = new MessageViewer(context.getString(R.string.wp_viewers_myself), currentAccountId);
                        result.add(addViewer);
                    } else {
                        result.add(viewer);
                    }
                }
                break;
            case GENERIC:
                // If the setting was GENERIC, then create a generic list of viewers.
                // First is the "Me" viewer.
                addViewer = new MessageViewer(context.getString(R.string.wp_viewers_myself), currentAccountId);
                result.add(addViewer);

                // The patient entry is added only in proxy context, and only when the server list
                // contains the patient's ID; the break keeps it to one entry even if the ID
                // repeats.
                if (Session.inProxyContext()) {
                    // Next is the current patient as a viewer.
                    PatientAccess currentPatient = Session.getCurrentPatient();
                    for (MessageViewer viewer : messageViewers) {
                        if (viewer.getId().equals(currentPatient.getAccountId())) {
                            addViewer = new MessageViewer(currentPatient.getNickname(), currentPatient.getAccountId());
                            result.add(addViewer);
                            break;
                        }
                    }
                }

                // And finally we add the "others with access" viewer.
                addViewer = new MessageViewer(context.getString(R.string.wp_msgs_viewers_others_with_access), GENERIC_VIEWER_ID);
                // "Others with access" is always last and carries GENERIC_VIEWER_ID rather than a
                // real account ID.
                result.add(addViewer);
                break;
            default:
                break;
        }
        
        return result;
    }

    /**
     * Gets the appropriate {@link GetMessageViewersResponse.MessageViewerDisplayMode} to use for showing the viewer list taking any settings returned from the
     * server into account.
     * @param confidentialitySetting The {@link GetMessageViewersResponse.ConfidentialitySetting} from the service.
     * @param messageViewerSetting The {@link GetMessageViewersResponse.MessageViewerSetting} from the service.
     * @return The {@link GetMessageViewersResponse.MessageViewerDisplayMode} to use in showing the actual viewers list.
     */
    public static GetMessageViewersResponse.MessageViewerDisplayMode getMessageViewerDisplayMode(GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting, GetMessageViewersResponse.MessageViewerSetting messageViewerSetting) {
        // HIDE is the fallback for every combination not matched below, including null settings.
        GetMessageViewersResponse.MessageViewerDisplayMode displayMode = GetMessageViewersResponse.MessageViewerDisplayMode.HIDE;

        // ALL_VIEWERS shows names whatever the confidentiality setting; when neither setting is
        // specified, names are shown too.
        if (messageViewerSetting == GetMessageViewersResponse.MessageViewerSetting.ALL_VIEWERS ||
                (messageViewerSetting == GetMessageViewersResponse.MessageViewerSetting.UNSPECIFIED && confidentialitySetting == GetMessageViewersResponse.ConfidentialitySetting.UNSPECIFIED)) {
            displayMode = GetMessageViewersResponse.MessageViewerDisplayMode.SPECIFIC_NAMES;
        } else if (confidentialitySetting == GetMessageViewersResponse.ConfidentialitySetting.YES && messageViewerSetting == GetMessageViewersResponse.MessageViewerSetting.NO_VIEWERS) {
            displayMode = GetMessageViewersResponse.MessageViewerDisplayMode.GENERIC;
        }

        return displayMode;
    }

    /**
     * Gets a pipe-delimited string of the message viewer IDs
     * @param messageViewers An ArrayList of MessageViewers with most recent viewers, which may or may not include a generic viewer
     * @param oldMessageViewers An ArrayList of MessageViewers with original viewers, which will be retrieved if the generic viewer is set in the message viewer
     * @return A pipe-delimited string of the message viewer IDs
     */
    public static String getMessageViewerIdsString(ArrayList<MessageViewer> messageViewers, ArrayList<MessageViewer> oldMessageViewers) {
        ArrayList<MessageViewer> viewers;
        // An empty current list falls back to the original viewers; neither list may be null.
        if (messageViewers.size() == 0) {
            viewers = oldMessageViewers;
        } else {
            viewers = messageViewers;
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (MessageViewer viewer : viewers) {
            if (!viewer.getId().equals(GENERIC_VIEWER_ID)) {
                // A pipe goes only between IDs, so there is no leading or trailing separator and
                // no viewers gives "".
                if (stringBuilder.length() != 0) {
                    stringBuilder.append("|");
                }
                stringBuilder.append(viewer.getId());
            } else {
                // The generic entry expands to every original viewer except the current user and
                // patient, which the "Me" and patient entries already cover. Example: current [U,
                // P, "*"], old [U, P, X] gives "U|P|X".
                for (MessageViewer oldViewer : oldMessageViewers) {
                    if (!oldViewer.getId().equals(Session.getUser().getAccountId()) && !oldViewer.getId().equals(Session.getCurrentPatient().getAccountId())) {
                        if (stringBuilder.length() != 0) {
                            stringBuilder.append("|");
                        }
                        stringBuilder.append(oldViewer.getId());
                    }
                }
            }
        }
        return stringBuilder.toString();
    }
}
