package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.WebServiceResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods to deal with messages.
 */
public final class MessageService {
    static final String KEY_MESSAGE_FOLDER = ".messages.MessageService#KEY_MESSAGE_FOLDER";
    static final String KEY_LOAD_MORE_FOR_ALL_ORGS = ".messages.MessageService#KEY_LOAD_MORE_FOR_ALL_ORGS";
    static final String KEY_POSITION_INFO = "PositionInfo";
    static final String KEY_LOAD_MORE = "LoadMore";
    static final String KEY_MESSAGE = ".messages.MessageService#KEY_MESSAGE";
    static final String KEY_MESSAGE_ID = ".messages.MessageService#KEY_MESSAGE_ID";
    static final String KEY_MESSAGE_ID_ENCRYPTED = ".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED";

    /**
     * The older list call sends this when the caller has no position string.
     */
    private static final String INIT_NEXT_MESSAGE = "-1";

    /**
     * Handling clicks on links within message bodies
     */
    public interface IOnMessageLinkListener {
        /**
         * Method called when a link is clicked in a message body
         *
         * @param deepLinkUrl Deep link url
         */
        void onDeepLinkInvoked(String deepLinkUrl);
    }

    /**
     * Events for message click and long click
     */
    public interface IOnMessageSelectListener {

        /**
         * Message clicked
         *
         * @param message  The message being selected
         * @param cellView Selected cell view
         */
        void onMessageSelect(Message message, View cellView);

        /**
         * Message long clicked
         *
         * @param message       The message being selected
         * @param selectedCell  Selected cell view holder
         */
        void onMessageLongClicked( Message message, MessageViewHolder selectedCell );
    }

    /**
     * interface to listen to the delete cell's visibility
     */
    public interface IOnDeleteCellVisibleListener {
        /**
         * Delete cell visible callback method
         * @param message MessageItem for delete cell
         * @param cell Card view holder
         */
        void onDeleteCellVisible(Message message, MessageFolder folder, MessageViewHolder cell);
    }

    /**
     * A listener interface for accessing messages that have been loaded.
     */
    public interface IOnMessagesLoadListener {
        /**
         * An action to perform when messages are successfully loaded
         *
         * @param messages   The loaded messages
         * @param trackers   The next trackers
         * @param failedOrgs The list of various failed parts of the message list
         */
        void onMessagesLoaded(ObjectList<Message> messages, List<IncrementalLoadingTracker> trackers, List<OrganizationInfo> failedOrgs);

        /**
         * An action to perform when messages fail to download
         * @param callInfo Call information object
         */
        void onMessagesNotLoaded(CallInformation callInfo);
    }

    /**
     * A listener interface for being notified when a message has been loaded
     */
    public interface OnMessageDetailLoadListener {
        /**
         * An action to perform when a message's detail successfully loaded.
         *
         * @param message The message that was loaded
         */
        void onMessageDetailLoaded(Message message);

        /**
         * An action to perform when message details fail to load.
         * @param callInfo Call information object
         */
        void onMessageDetailNotLoaded(CallInformation callInfo);
    }

    /**
     * A listener interface for being notified when a message's attachments have been loaded
     */
    public interface OnMessageAttachmentLoadListener {
        /**
         * An action to perform when a message's attachments successfully loaded.
         *
         * @param attachments The list of attachments that were loaded
         */
        void onMessageAttachmentLoaded(List<Attachment> attachments);

        void onMessageAttachmentNotLoaded(CallInformation callInfo);
    }

    /**
     * A listener interface for response of deleting a message
     */
    public interface IOnMessageDeleteListener {
        /**
         * Deleting message successfully
         *
         * @param deleteResponse Response of deleting a message
         */
        void onMessageDeleted(String deleteResponse);

        /**
         * Deleting message failed
         * @param callInfo Call information object
         */
        void onMessageNotDeleted(CallInformation callInfo);
    }

    /**
     * A listener interface for response of checking the ability to reply to a message
     */
    public interface IOnCheckMessageReplyListener {
        /**
         * Reply to message is supported on server side
         *
         * @param status parsed status
         */
        void onCanReply(String status);

        /**
         * Reply to message is  Not supported on server side
         *
         * @param status parsed
         */
        void onCannotReply(String status);

        /**
         * Check message reply service failed
         * @param callInfo Call information object
         */
        void onServerError(CallInformation callInfo);

    }

    /**
     * A listener interface for getting message viewers from server
     */
    public interface IOnGetMessageViewerListener{

        /**
         * Retrieved message viewers successfully
         */
        void onViewerGet(GetMessageViewersResponse deleteResponse);

        /**
         * Server failure of message viewer
         * @param callInfo Call information object
         */
        void onServerError(CallInformation callInfo);
    }

    private MessageService() {
        //Prevents the class from being instantiated.
    }

    /**
     * A list of possible message folders
     */
    public enum MessageFolder {
        /**
         * Error message folder
         */
        UNKNOWN(-1),
        /**
         * MessageItem folder representing the inbox
         */
        INBOX(1),
        /**
         * MessageItem folder representing the sent messages list
         */
        SENT(2);

        /**
         * This number is written into request XML as the MessageFolder element, so changing it
         * changes what the server receives.
         */
        private int _value;

        /**
         * Constructs a MessageFolder
         * @param value    The integer backing this option
         */
        MessageFolder(int value) {
            _value = value;
        }

        /**
         * Returns the integer value assigned to this folder
         * @return The integer value
         */
        public int getValue(){
            return _value;
        }

        /**
         * Get enum from int value
         *
         * @param i int value
         * @return MessageFolder enum
         */
        public static MessageFolder getEnum(int i) {

            // Maps a number back to a folder. Any value with no match, such as 0, yields UNKNOWN
            // rather than null.
            for (MessageFolder m : MessageFolder.values()) {
                if (m.getValue() == i) {
                    return m;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * Processes a message to prep for viewing within a TextView
     *
     * @param context      Context
     * @param text         raw message text
     * @param linkListener IOnMessageLinkListener
     * @return formatted message text as a SpannableString
     */
    static SpannableString processMessage(Context context, String text, final IOnMessageLinkListener linkListener) {
        // Null, empty or whitespace-only text gives an empty SpannableString, so callers always
        // get a non-null result.
        if (StringUtils.isNullOrWhiteSpace(text)) {
            return new SpannableString("");
        }
        // Newlines are normalized before links are located, so the span offsets refer to the text
        // that is finally displayed.
        text = StringUtil.fixNewLines(text);
        return processEpicLink(context, text, linkListener);
    }

    /**
     * Processes an Epic link
     *
     * @param context      the context of the calling activity
     * @param text         the text to process
     * @param linkListener IOnMessageLinkListener
     * @return A SpannableString containing the text with processed links
     */
    private static SpannableString processEpicLink(Context context, String text, final IOnMessageLinkListener linkListener) {
        // replaceLinks fills this with the start, end, URL and deep-link flag of each link, in
        // order of appearance.
        List<MessageLinkReplacement> linkReplacements = new ArrayList<>();

        // replace each link with text, note each link positions
        text = replaceLinks(context, linkReplacements, text);

        // convert to a span string
        SpannableString formattedText = new SpannableString(text);

        // apply each link formatting and click event
        for (final MessageLinkReplacement replacement : linkReplacements) {
            // Deep links are handed to the listener, and with a null listener clicking them does
            // nothing. All other links open through BrowserSpan. SPAN_EXCLUSIVE_EXCLUSIVE keeps
            // text inserted at either edge outside the span.
            formattedText.setSpan(replacement.isDeepLinkUrl() ? new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (linkListener != null) {
                        linkListener.onDeepLinkInvoked(replacement.getUrl());
                    }
                }
            } : new BrowserSpan(replacement.getUrl()), replacement.getStart(), replacement.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return formattedText;
    }

    /**
     * Parses out each link in the text, and returns a list of each link's position.
     */
    private static String replaceLinks(Context context, List<MessageLinkReplacement> linkReplacements, String text) {
        Matcher linkMatcher = Pattern.compile("(?:<a[^>]+href=(?:'|\")([\\Q$-_.+!*'()&,/:;=?@%[]{}|\\E\\w]+)(?:'|\").*?>(.*?)</a>|epichttp://(\\S+\\[(.+?)\\]|\\S+))", Pattern.CASE_INSENSITIVE).matcher(text);

        // advance to next match, if there is one
        int currentFind = 0;
        // Each pass replaces one link with its display text and restarts the matcher on the new
        // string. The next search resumes at the end of the inserted text, so that text is never
        // scanned again. For "a <a href='u'>go</a> b" the match starts at 2 and "go" has length 2,
        // so the next search starts at 4 in "a go b".
        while (linkMatcher.find(currentFind)) {
            String item;
            if (linkMatcher.group(0).startsWith("<")) {
                //HTML link
                item = handleAnchorLink(context, linkMatcher, linkReplacements);
            } else {
                //epichttp link -- replace the url with the alias or the given match
                item = handleEpicHttpLink(linkMatcher, linkReplacements);
            }

            //When text is replaced, we have to recompute the matches
            currentFind = linkMatcher.start() + item.length();
            // The next search offset was taken from start() just above, before this call.
            // replaceFirst and reset discard the current match, so start() cannot be read after
            // them and the order must stay.
            text = linkMatcher.replaceFirst(Matcher.quoteReplacement(item));
            linkMatcher.reset(text);
        }

        return text;
    }

    @NonNull
    private static String handleAnchorLink(Context context, Matcher linkMatcher, List<MessageLinkReplacement> linkReplacements) {
        String item;
        String url = linkMatcher.group(1);
        item = linkMatcher.group(2);

        // Anchor text that is empty or only whitespace is swapped for the broken-link string, so
        // the link still has visible, clickable text.
        if (item.isEmpty() || item.matches("\\s+")) {
            // empty link - workaround disabled links
            item = context.getString(R.string.wp_messagebody_brokenlink);
        }

        // The offsets are recorded against the text as it stands at this point. They stay valid in
        // the final string because every later replacement lies after them. The end is start plus
        // the display text length, so it covers the broken-link string when that was substituted.
        linkReplacements.add(new MessageLinkReplacement(linkMatcher.start(), linkMatcher.start() + item.length(), url, false));
        return item;
    }

    @NonNull
    private static String handleEpicHttpLink(Matcher linkMatcher, List<MessageLinkReplacement> linkReplacements) {
        String item;
        String url = linkMatcher.group(0);
        int i = url.indexOf('[');
        if (i != -1) {
            url = url.substring(0, i);
        }

        // Group 4 is set only when the bracket form matched. Otherwise the whole text after the
        // scheme, group 3, is shown.
        if (linkMatcher.group(4) != null && !linkMatcher.group(4).isEmpty()) {
            item = linkMatcher.group(4);
        } else {
            item = linkMatcher.group(3);
        }

        // epichttp links are flagged as deep links, so their clicks go to the listener instead of
        // a browser.
        linkReplacements.add(new MessageLinkReplacement(linkMatcher.start(), linkMatcher.start() + item.length(), url, true));
        return item;
    }

    /**
     * Checks for features "Inbox" and "Outbox"
     *
     * @return true if features are available
     */
    static boolean areBothInboxAndSentAvailable() {
        // All three must hold: the INBOX and OUTBOX features are both enabled, and the 2018
        // sent-messages capability is reported.
        return Session.isFeatureEnabled("INBOX") && Session.isFeatureEnabled("OUTBOX") && Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.SENT_MESSAGES);
    }

    /**
     * Pull in the incremental load info from the previous load call and send it up
     * to get the next list of messages
     *
     * @param xmlString       Incremental loading tracker
     * @param messageListener Message event
     * @param messageFolder   message folder
     * @return the started task
     */
    static AsyncTask loadMessages(String xmlString, List<IncrementalLoadingTracker> xmlString1, final MessageFolder messageFolder, final IOnMessagesLoadListener messageListener) {
        // With H2G_ENABLED the 2017 list service is used, paged per organization through the
        // tracker list. Otherwise the older inboxList call is used, paged by the single xmlString.
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            CustomAsyncTask<WebServiceResponse> task = new CustomAsyncTask<>(
                    new IAsyncListener<WebServiceResponse>() {
                        @Override
                        public void onTaskCompleted(WebServiceResponse data) {
                            // The response is parsed before the listener check, so parsing happens
                            // even when no listener is set.
                            GetMessageListResponse response = XmlUtil.parseObject(data.getData(), "GetMessageListResponse", GetMessageListResponse.class);
                            if (messageListener != null) {
                                //here we should put this into the object list, as well as if there are more messages or not
                                ObjectList<Message> messages = new ObjectList<>();
                                HashMap<String, String> extraElements = new HashMap<>();
                                // The flag is stored in its string form under
                                // KEY_LOAD_MORE_FOR_ALL_ORGS, so readers must parse it back out of
                                // the extra elements.
                                extraElements.put(KEY_LOAD_MORE_FOR_ALL_ORGS, response.getLoadMoreForAllOrgs().toString());
                                messages.setExtraElements(extraElements);
                                // The cast requires the parsed message list to be an ArrayList.
                                messages.setObjectList((ArrayList<Message>) response.getMessages());
                                messageListener.onMessagesLoaded(messages, response.getNextMessagesFromCommunity(), data.getFailedOrgs());
                            }
                        }

                        @Override
                        public void onTaskFailed(CallInformation callInfo) {
                            if (messageListener != null) {
                                messageListener.onMessagesNotLoaded(callInfo);
                            }
                        }
                    });
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            // If building the request fails, the listener is told synchronously and the returned
            // task is never posted.
            try {
                String xml = xmlForGetInboxMessageList(xmlString1, true, messageFolder);
                task.setTaskType(WebServiceResponse.class);
                task.post("messages/getInboxMessageList", xml, Session.getPatientIndex());
            } catch (IOException e) {
                if (messageListener != null) {
                    messageListener.onMessagesNotLoaded(new CallInformation(e));
                }
            }
            return task;
        } else {
            // A null or empty position string is replaced by INIT_NEXT_MESSAGE, "-1".
            xmlString = StringUtil.isNullOrEmpty(xmlString) ? INIT_NEXT_MESSAGE : xmlString;
            CustomAsyncTask<ObjectList<Message>> task = new CustomAsyncTask<>(
                    new IAsyncListener<ObjectList<Message>>() {
                        @Override
                        public void onTaskCompleted(ObjectList<Message> data) {
                            if (messageListener != null) {
                                // This path has no trackers or failed organizations, so listeners
                                // must accept null for both.
                                messageListener.onMessagesLoaded(data, null, null);
                            }
                        }

                        @Override
                        public void onTaskFailed(CallInformation callInfo) {
                            if (messageListener != null) {
                                messageListener.onMessagesNotLoaded(callInfo);
                            }
                        }
                    });

            task.getList("inboxList", new String[]{xmlString}, Message.class, "Message");
            return task;
        }
    }

    /**
     * Downloads a message's details.
     *
     * @param messageId           the id of the message to download.
     * @param participantID       the ID of the org that holds the message needed
     * @param isExternal          the state of external
     * @param isMessageIdEncrypted whether the messageID provided is already encrypted or not
     * @param messageFolder       the folder of the message to download
     * @param messageListener     the callback for when the message details have loaded.
     */
    static void loadMessageDetail(String messageId, final String participantID, boolean isExternal, boolean isMessageIdEncrypted, final MessageFolder messageFolder, final OnMessageDetailLoadListener messageListener) {
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            CustomAsyncTask<WebServiceResponse> task = new CustomAsyncTask<>(new IAsyncListener<WebServiceResponse>() {
                @Override
                public void onTaskCompleted(WebServiceResponse data) {
                    Message msg = XmlUtil.parseObject(data.getData(), "MessageDetail", Message.class);

                    if (messageListener != null) {
                        messageListener.onMessageDetailLoaded(msg);
                    }
                }

                @Override
                public void onTaskFailed(CallInformation callInfo) {
                    if (messageListener != null) {
                        messageListener.onMessageDetailNotLoaded(callInfo);
                    }
                }
            });
            try {
                task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
                task.setTaskType(WebServiceResponse.class);
                // Only this path sends the organization, external flag, folder and encryption
                // flag. The older call below sends the message id alone.
                task.post("messages/messageDetail", xmlForMessageDetails(messageId, participantID, isExternal, isMessageIdEncrypted, messageFolder), Session.getPatientIndex());
            } catch (IOException e) {
                if (messageListener != null) {
                    messageListener.onMessageDetailNotLoaded(new CallInformation(e));
                }
            }
        } else {
            // Create the async task (older version that takes the plain old message id)
            CustomAsyncTask<Message> task = new CustomAsyncTask<>(
                    new IAsyncListener<Message>() {
                        @Override
                        public void onTaskCompleted(Message message) {
                            if (messageListener != null) {
                                messageListener.onMessageDetailLoaded(message);
                            }
                        }

                        @Override
                        public void onTaskFailed(CallInformation callInfo) {
                            if (messageListener != null) {
                                messageListener.onMessageDetailNotLoaded(callInfo);
                            }
                        }
                    });

            // Get the message object
            task.getObject("messageDetail", new String[]{messageId}, Message.class, "MessageDetail");
        }
    }

    static void loadMessageAttachments(String messageId, final String participantId, boolean isExternal, final OnMessageAttachmentLoadListener messageListener) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String data) {
                if (messageListener != null) {
                    // Attachments are parsed only when a listener is set.
                    ArrayList<Attachment> attachments = XmlUtil.parseList(data, "Attachment", Attachment.class).getObjectList();
                    messageListener.onMessageAttachmentLoaded(attachments);
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                if (messageListener != null) {
                    messageListener.onMessageAttachmentNotLoaded(callInfo);
                }
            }
        });
        try {
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            task.post("messages/getMessageAttachments", MessageService.xmlForMessageAttachmentsRequest(messageId, participantId, isExternal), Session.getPatientIndex());
        } catch (IOException e) {
            if (messageListener != null) {
                messageListener.onMessageAttachmentNotLoaded(new CallInformation(e));
            }
        }

    }

    /**
     * Tries to delete a message. Checks if it's allowed, gives GUI feedback and performs the
     * deletion
     *
     * @param context  Context
     * @param message  MessageItem to delete
     * @param callback Callback for success/failure
     */
    static void tryDeleteMessage(Context context, final Message message, MessageFolder messageFolder, @NonNull final IOnMessageDeleteListener callback) {
        // Under H2G, a message from an external organization is refused before any folder checks.
        // The null CallInformation marks a refusal on the device, not a server error.
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED) && message.getOrganization().isExternal()) {
            DialogUtil.showOkDialog(context, context.getString(R.string.wp_message_deleted_title_not_allowed),
                    context.getString(R.string.wp_messagesmenu_messageisfromexternal, message.getOrganization().getOrganizationName()));
            callback.onMessageNotDeleted(null);
            return;
        }

        // Start off with the generic text in case this is a sent folder
        int textResID = R.string.wp_message_delete_text_details;

        // If this is in the inbox, apply some logic what text shows
        if (messageFolder == MessageFolder.INBOX) {
            // Can't delete message due to not read
            if (!message.getRead()) {
                // Unread inbox messages cannot be deleted. Sent messages never reach this check.
                DialogUtil.showOkDialog(context, R.string.wp_message_deleted_title_not_allowed,
                        R.string.wp_messagesmenu_messagenotread);
                callback.onMessageNotDeleted(null);
                return;
            }

            // Can still delete, but have to let them know it has orders attached.
            if (message.getHasIncompleteTask()) {
                // The task warning replaces the default detail text, but deletion is still
                // offered.
                textResID = R.string.wp_messagesmenu_messagehastask;
            }
        }

        // Message is deletable. Show confirmation prompt. If the message
        // has tasks attached, this will be reflected in the dialog.
        DialogUtil.showYesNoDialog(context, R.string.wp_message_delete_text,
                textResID, R.string.wp_message_deleted_button,
                R.string.wp_message_deleted_button_negative,
                new DialogUtil.IOnTwoButtonClickListener() {
                    @Override
                    public void onYesClick(DialogInterface dialog, int which) {
                        deleteMessage(message, callback);
                    }

                    @Override
                    public void onNoClick(DialogInterface dialog, int which) {
                        // Declining reports failure with a null CallInformation, as the refusals
                        // above do.
                        callback.onMessageNotDeleted(null);
                    }

                    // Dismissing the dialog without pressing a button calls neither callback
                    // method.
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
    }

    /**
     * Deletes a message.
     *
     * @param message  The MessageItem to delete
     * @param callback Callback for success/failure
     */
    private static void deleteMessage(Message message,
                                      @NonNull final IOnMessageDeleteListener callback) {
        // Create the async task
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String data) {
                callback.onMessageDeleted(data);
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                callback.onMessageNotDeleted(callInfo);
            }
        });
        try {
            // Send the delete request
            task.post("deleteMessages",
                    MessageService.xmlForDeleteMessage(message), Session.getPatientIndex());
        } catch (IOException e) {
            // A failure while building the request reports through the same callback, with the
            // exception wrapped in CallInformation.
            callback.onMessageNotDeleted(new CallInformation(e));
        }
    }

    /**
     * Check web service if the message should be allowed for a reply.
     *
     * @param messageId The Id of the message within community
     * @param callback  The parsed value of the message reply check data
     */
    static void checkMessageReply(String messageId,
                                  final IOnCheckMessageReplyListener callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String data) {
                // The response is lowercased with a fixed locale, so a status element whose value
                // is exactly 1 counts whatever the case of its tag. For example,
                // "<Status>1</Status>" allows a reply. The raw response goes to whichever callback
                // is called.
                if (StringUtil.usLowerCase(data).contains(">1</status>")) {
                    if (callback != null) {
                        callback.onCanReply(data);
                    }
                } else {
                    if (callback != null) {
                        callback.onCannotReply(data);
                    }
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                if (callback != null){
                    callback.onServerError(callInfo);
                }

            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);
        try {
            task.post("message/checkReply", MessageService.xmlForCheckMessageReply(messageId), Session.getPatientIndex());
        } catch (IOException e) {
            if (callback != null) {
                callback.onServerError(new CallInformation(e));
            }
        }
    }

    /**
     * Get a list of viewers
     * @param messageId non-encrypted message id
     * @param callback callback for parsed response
     */
    static void getMessageViewers(String messageId,
                                  final IOnGetMessageViewerListener callback){

        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String data) {
                GetMessageViewersResponse response = XmlUtil.parseObject(data, "GetMessageViewersResponse", GetMessageViewersResponse.class);
                if (callback != null){
                    callback.onViewerGet(response);
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                if (callback != null){
                    callback.onServerError(callInfo);
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        try{
            task.post("messages/getViewers", MessageService.xmlForGetMessageViewers(messageId), Session.getPatientIndex());
        } catch (IOException e){
            if (callback != null){
                callback.onServerError(new CallInformation(e));

            }
        }

    }

    /**
     * Builds the web service request to check if the message is available for reply
     * @param messageId the message Id in the message list
     * @return the web service request to check the reply availability
     * @throws IOException
     */
    private static String xmlForCheckMessageReply(String messageId ) throws IOException {
        CustomXmlSerializer xml = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2015_Service);
        xml.startDocument();
        xml.startTag("CheckMessageReplyRequest");
        xml.writeTag("MessageID", messageId);
        // The id passed here is always sent as not encrypted.
        xml.writeTag("IsMessageIDEncrypted", Boolean.toString(false));
        xml.endTag("CheckMessageReplyRequest");
        xml.endDocument();
        return xml.toString();
    }

    /**
     * Builds the web service request to get the message viewers
     * @param messageId non-encrypted message Id
     * @return web service request including the non-encrypted message Id
     * @throws IOException
     */
    private static String xmlForGetMessageViewers(String messageId) throws IOException{
        CustomXmlSerializer xml = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);
        xml.startDocument();
        xml.startTag("GetMessageViewersRequest");
        // The plain message id is sent in the SecurityString element.
        xml.writeTag("SecurityString", messageId);
        xml.endTag("GetMessageViewersRequest");
        xml.endDocument();
        return xml.toString();
    }

    private static String xmlForDeleteMessage(Message message) throws IOException {
        CustomXmlSerializer xml = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2010_Service);
        xml.startDocument();
        xml.startTag("DeleteMessages");
        xml.startTag("Messages");
        xml.startTag("MessageToDelete");
        // Only the message id is sent, and each request holds exactly one message.
        xml.writeTag("MessageID", message.getId());
        xml.endTag("MessageToDelete");
        xml.endTag("Messages");
        xml.endTag("DeleteMessages");
        xml.endDocument();
        return xml.toString();
    }

    private static String xmlForGetInboxMessageList(List<IncrementalLoadingTracker> xmlString, boolean elmExtLinks, MessageFolder messageFolder) throws IOException {
        // Make Sure next messages is not null
        xmlString = xmlString == null ? new ArrayList<IncrementalLoadingTracker>() : xmlString;
        CustomXmlSerializer xml = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);
        xml.startDocument();
        xml.startTag("GetMessageListRequest");
        xml.startTag("nextMessages");
        for (IncrementalLoadingTracker t : xmlString) {
            xml.startTag("IncrementalLoadingTracker");
            xml.startTag("Organization");
            // Each tracker must carry organization info. Its id, name and external flag are sent
            // back together with NextItemID.
            xml.writeTag("OrganizationID", t.getOrganizationInfo().getOrganizationID());
            xml.writeTag("OrganizationName", t.getOrganizationInfo().getOrganizationName());
            xml.writeTag("IsExternal", t.getOrganizationInfo().isExternal().toString());
            xml.endTag("Organization");
            xml.writeTag("NextItemID", t.getNextItemID());
            xml.endTag("IncrementalLoadingTracker");
        }
        xml.endTag("nextMessages");
        // loadMessages always passes true here.
        xml.writeTag("showExternal", Boolean.toString(elmExtLinks));
        xml.writeTag("MessageFolder", String.valueOf(messageFolder.getValue()));
        xml.endTag("GetMessageListRequest");
        xml.endDocument();
        return xml.toString();
    }

    private static String xmlForMessageDetails(String messageID, String participationId, boolean isExternal, boolean isMessageIdEncrypted, MessageFolder messageFolder) throws IOException {
        CustomXmlSerializer xml = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);
        xml.startDocument();
        xml.startTag("GetMessageDetailRequest");
        xml.writeTag("MessageID", messageID);
        xml.writeTag("OrganizationID", participationId);
        xml.writeTag("IsExternal", String.valueOf(isExternal));
        xml.writeTag("MessageFolder", String.valueOf(messageFolder.getValue()));
        xml.writeTag("IsMessageIDEncrypted", String.valueOf(isMessageIdEncrypted));
        xml.endTag("GetMessageDetailRequest");
        xml.endDocument();
        return xml.toString();
    }

    private static String xmlForMessageAttachmentsRequest(String messageId, String participationId, boolean isExternal) throws IOException {
        CustomXmlSerializer xml = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);
        xml.startDocument();
        xml.startTag("GetMessageAttachmentsRequest");
        xml.writeTag("MessageID", messageId);
        xml.writeTag("OrganizationID", participationId);
        xml.writeTag("IsExternal", String.valueOf(isExternal));
        xml.endTag("GetMessageAttachmentsRequest");
        xml.endDocument();
        return xml.toString();

    }
}
