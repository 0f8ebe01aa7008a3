/*
 * Models a single message and fills it either from an XML pull-parser stream or from an Android
 * Parcel; list and image-display code then read it. parse walks the child elements up to the given
 * end tag. It sets scalar fields directly and hands nested recipients, tasks, viewers, attachments
 * and organization to their own parse methods. writeToParcel and the Parcel constructor must write
 * and read fields in the same sequence, with six booleans packed into one array. Identity is the
 * id alone, and the image-source methods pick the sender in the inbox and the recipient elsewhere,
 * so they depend on setFolder having been called.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.INamedListItem;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.IProviderImageSource;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Message implements IParcelable, INamedListItem, IProviderImageSource {
    /**
     * Message categories keyed by the integer ids carried in data; the reply type uses -1 and the
     * ids skip numbers, such as 21 and 23.
     */
    public enum MessageType {
        kMessageTypeReply(-1),
        kMessageTypeMedicalAdvice(11),
        kMessageTypeAppointmentRequest(12),
        kMessageTypeAppointmentCancel(13),
        kMessageTypeCustomerService(14),
        kMessageTypeHMSchedule(15),
        kMessageTypeMedsRenewal(16),
        kMessageTypeDemographicsUpdate(17),
        kMessageTypeReferralRequest(18),
        kMessageTypeCreditCardPayment(19),
        kMessageTypePreferencesUpdate(20),
        kMessageTypeHistoryQuestionnaire(22),
        kMessageTypeEvisit(25);

        private final int _value;

        MessageType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Linear scan over every constant; an id with no constant returns null rather than
         * throwing, e.g. getEnum(21) finds nothing and yields null while getEnum(22) yields
         * kMessageTypeHistoryQuestionnaire.
         */
        public static MessageType getEnum(int typeId) {
            for (MessageType messageType : MessageType.values()) {
                if (messageType.getValue() == typeId) {
                    return messageType;
                }
            }
            return null;
        }
    }

    /**
     * Reasons a message cannot be replied to, keyed by integer ids; the unspecified reason uses -1
     * and is the default this class falls back to.
     */
    public enum NoReplyReason {
        kNoReplyReasonUnspecified(-1),
        kNoReplyReasonWebMessage(87),
        kNoReplyReasonAutomatedMessage(88),
        kNoReplyReasonMarkedNoReply(89),
        kNoReplyReasonExpired(90),
        kNoReplyReasonCrossDeployment(91),
        kNoReplyReasonClosedEncounter(92),
        kNoReplyReasonMaintenance(93);

        private final int id;

        NoReplyReason(int value) {
            id = value;
        }

        public int getValue() {
            return id;
        }

        /**
         * Same lookup as MessageType.getEnum: returns the constant whose value matches, or null
         * when none does, so callers must handle null or replace it.
         */
        public static NoReplyReason getEnum(int typeId) {
            for (NoReplyReason r : kNoReplyReasonUnspecified.values()) {
                if (r.getValue() == typeId) {
                    return r;
                }
            }
            return null;
        }
    }

    private String _id;
    private String _parentMessageId;
    private MessageRecipient _to;
    private MessageRecipient _from;
    private String _subject;
    private String _subjectId;
    private String _body;
    private Date _date;
    private boolean _read;
    private String _note;
    private NoReplyReason _noteId;
    private boolean _canBeReplied;
    private boolean _hasIncompleteTask;
    private boolean _allowReplyAttachments;
    private boolean _hasAttachments;
    private MessageType _messageType;
    private String _name;
    private OrganizationInfo _orgInfo;
    /**
     * The three lists are final and are only refilled in place, so references handed out by the
     * getters stay attached to this message.
     */
    private final List<MessageViewer> _viewers = new ArrayList<>();
    private final List<MessageTask> _tasks = new ArrayList<>();
    private final List<Attachment> _attachments = new ArrayList<>();
    /**
     * Count taken from its own element or parcel slot; nothing here keeps it in step with the size
     * of _attachments.
     */
    private int _attachmentCount;
    /**
     * Set only through setFolder and not written to the parcel, so a message rebuilt from a Parcel
     * has a null folder until setFolder is called again.
     */
    private MessageService.MessageFolder _folder;
    private GetMessageViewersResponse.MessageViewerSetting _showViewersSetting;
    private GetMessageViewersResponse.ConfidentialitySetting _confidentialMessagingSetting;

    // flag indicating whether the entire message has been loaded
    private boolean _fullyLoaded = false;

    /**
     * Presets the no-reply reason and both viewer settings, so writeToParcel can call getType on
     * the settings without a null check and parse has a defined reason even when no note_id
     * element arrives.
     */
    public Message() {
        _noteId = NoReplyReason.kNoReplyReasonUnspecified;

        _orgInfo = new OrganizationInfo();
        _showViewersSetting = GetMessageViewersResponse.MessageViewerSetting.UNSPECIFIED;
        _confidentialMessagingSetting = GetMessageViewersResponse.ConfidentialitySetting.UNSPECIFIED;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other shifts every later read.
     */
    public Message(Parcel parcel) {
        _id = parcel.readString();
        _parentMessageId = parcel.readString();
        _to = parcel.readParcelable(MessageRecipient.class.getClassLoader());
        _from = parcel.readParcelable(MessageRecipient.class.getClassLoader());
        _subject = parcel.readString();
        _subjectId = parcel.readString();
        _body = parcel.readString();
        // A timestamp of 0 is the marker writeToParcel uses for a null date.
        long dateTimestamp = parcel.readLong();
        if (dateTimestamp != 0) {
            _date = new Date(dateTimestamp);
        } else {
            _date = null;
        }
        // Flag positions 0 to 5 must match the packing in writeToParcel, and the array length must
        // equal the written length.
        boolean[] flags = new boolean[6];
        parcel.readBooleanArray(flags);
        _read = flags[0];
        _canBeReplied = flags[1];
        _allowReplyAttachments = flags[2];
        _hasIncompleteTask = flags[3];
        _hasAttachments = flags[4];
        _fullyLoaded = flags[5];
        _note = parcel.readString();
        // A null reason was written as 0, and 0 matches no constant, so it comes back as null
        // rather than as kNoReplyReasonUnspecified.
        _noteId = NoReplyReason.getEnum(parcel.readInt());
        // readList appends to the final lists, which are empty for a new instance.
        parcel.readList(_viewers, MessageViewer.class.getClassLoader());
        parcel.readList(_tasks, MessageTask.class.getClassLoader());
        parcel.readList(_attachments, Attachment.class.getClassLoader());
        // As with the reason, a null type was written as 0 and reads back as null.
        _messageType = MessageType.getEnum(parcel.readInt());
        _name = parcel.readString();
        _orgInfo = parcel.readParcelable(OrganizationInfo.class.getClassLoader());
        if (_orgInfo == null) {
            _orgInfo = new OrganizationInfo();

            // no organization in the parcel; treat it as not external
            _orgInfo.setIsExternal("false");
        }
        _attachmentCount = parcel.readInt();
        // The two settings are stored as their integer type codes and mapped back through the
        // settings' own converters.
        _showViewersSetting = GetMessageViewersResponse.MessageViewerSetting.toMessageViewerSetting(parcel.readInt());
        _confidentialMessagingSetting = GetMessageViewersResponse.ConfidentialitySetting.toConfidentialitySetting(parcel.readInt());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(_id);
        parcel.writeString(_parentMessageId);
        parcel.writeParcelable(_to, i);
        parcel.writeParcelable(_from, i);
        parcel.writeString(_subject);
        parcel.writeString(_subjectId);
        parcel.writeString(_body);
        parcel.writeLong(_date == null ? 0 : _date.getTime());
        boolean[] flags = new boolean[6];
        flags[0] = _read;
        flags[1] = _canBeReplied;
        flags[2] = _allowReplyAttachments;
        flags[3] = _hasIncompleteTask;
        flags[4] = _hasAttachments;
        flags[5] = _fullyLoaded;
        parcel.writeBooleanArray(flags);
        parcel.writeString(_note);
        parcel.writeInt(_noteId == null ? 0 : _noteId.getValue());
        parcel.writeList(_viewers);
        parcel.writeList(_tasks);
        parcel.writeList(_attachments);
        parcel.writeInt(_messageType == null ? 0 : _messageType.getValue());
        parcel.writeString(_name);
        parcel.writeParcelable(_orgInfo, i);
        parcel.writeInt(_attachmentCount);
        parcel.writeInt(_showViewersSetting.getType());
        parcel.writeInt(_confidentialMessagingSetting.getType());
    }

    /**
     * Required by the Android Parcelable contract; createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel parcel) {
            return new Message(parcel);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public void setId(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    public void setTo(MessageRecipient to) {
        _to = to;
    }

    public MessageRecipient getTo() {
        return _to;
    }

    public void setFrom(MessageRecipient from) {
        _from = from;
    }

    public MessageRecipient getFrom() {
        return _from;
    }

    public void setSubject(String subject) {
        _subject = subject;
    }

    public String getSubject() {
        return _subject;
    }

    public void setBody(String body) {
        _body = body;
    }

    public String getBody() {
        return _body;
    }

    public void setDate(Date date) {
        _date = date;
    }

    /**
     * Converts the text through DateUtil; parse uses this overload for the date element.
     */
    public void setDate(String dateString) {
        _date = DateUtil.stringToDate(dateString);
    }

    public Date getDate() {
        return _date;
    }

    public void setRead(boolean read) {
        _read = read;
    }

    public boolean getRead() {
        return _read;
    }

    public void setNote(String note) {
        _note = note;
    }

    public String getNote() {
        return _note;
    }

    NoReplyReason getNoteId() {
        return _noteId;
    }

    private void setNoteId(NoReplyReason noteId) {
        _noteId = noteId;
    }

    void setCanBeReplied(boolean canBeReplied) {
        _canBeReplied = canBeReplied;
    }

    boolean getCanBeReplied() {
        return _canBeReplied;
    }

    private void setAllowReplyAttachments(boolean allow) {
        _allowReplyAttachments = allow;
    }

    boolean allowReplyAttachments() { return _allowReplyAttachments; }

    void setHasIncompleteTask(boolean hasIncompleteTask) {
        _hasIncompleteTask = hasIncompleteTask;
    }

    boolean getHasIncompleteTask() {
        return _hasIncompleteTask;
    }

    private void setHasAttachments(boolean hasAttachments) {
        _hasAttachments = hasAttachments;
    }

    /**
     * Replaces the contents of the existing list rather than the reference; it does not touch
     * _hasAttachments or _attachmentCount.
     */
    void setAttachments(List<Attachment> attachments) {
        _attachments.clear();
        _attachments.addAll(attachments);
    }

    boolean getHasAttachments() {
        return _hasAttachments;
    }

    /**
     * Returns the live list, so callers that change it change this message.
     */
    List<Attachment> getAttachments() {
        return _attachments;
    }

    int getAttachmentCount() {
        return _attachmentCount;
    }

    public List<MessageTask> getTasks() {
        return _tasks;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    List<MessageViewer> getViewers() {
        return _viewers;
    }

    /**
     * Stores the organization and pushes the same instance onto the sender, so during parse a From
     * element that comes after orgInfo does not receive it here.
     */
    public void setOrganization(OrganizationInfo orgInfo){
        _orgInfo = orgInfo;

        // keep the sender's organization in sync with the message
        if(getFrom() != null){
            getFrom().setOrganization(getOrganization());
        }
    }

    @Override
    public OrganizationInfo getOrganization(){
        return _orgInfo;
    }

    void setFolder(MessageService.MessageFolder folder) {
        _folder = folder;
    }

    public GetMessageViewersResponse.ConfidentialitySetting getConfidentialMessagingSetting(){
        return _confidentialMessagingSetting;
    }

    public GetMessageViewersResponse.MessageViewerSetting getShowViewersSetting(){
        return _showViewersSetting;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        for (int eventType = parser.next(); XmlUtil.checkParseLoop(parser, eventType, endTag); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (XmlUtil.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US)) {
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "objectid":
                        setId(parser.nextText());
                        break;
                    case "body":
                        // Body text passes through StringUtil.fixNewLines before it is stored.
                        setBody(StringUtil.fixNewLines(parser.nextText()));
                        break;
                    case "date":
                        setDate(parser.nextText());
                        break;
                    case "from":
                        // The nested parser consumes everything through its closing From tag, so
                        // the outer loop resumes after the whole element.
                        MessageRecipient from = new MessageRecipient();
                        from.parse(parser, "From");
                        setFrom(from);
                        break;
                    case "hasattachments":
                        // Boolean.valueOf gives true only for the text "true" in any case;
                        // anything else, including an empty element, gives false.
                        setHasAttachments(Boolean.valueOf(parser.nextText()));
                        break;
                    case "hasincompletetask":
                        setHasIncompleteTask(Boolean.valueOf(parser.nextText()));
                        break;
                    case "read":
                        setRead(Boolean.valueOf(parser.nextText()));
                        break;
                    case "subject":
                        setSubject(parser.nextText());
                        break;
                    case "to":
                        MessageRecipient to = new MessageRecipient();
                        to.parse(parser, "To");
                        setTo(to);
                        break;
                    case "canbereplied":
                        setCanBeReplied(Boolean.valueOf(parser.nextText()));
                        break;
                    case "allowattachmentsforreply":
                        setAllowReplyAttachments(Boolean.valueOf(parser.nextText()));
                        break;
                    case "note":
                        setNote(parser.nextText());
                        break;
                    case "note_id":
                        // Non-numeric text falls back to the unspecified reason. A number with no
                        // constant, e.g. "99", yields null here and is replaced after the loop.
                        try {
                            setNoteId(NoReplyReason.getEnum(Integer.valueOf(parser.nextText())));
                        } catch (NumberFormatException e) {
                            setNoteId(NoReplyReason.kNoReplyReasonUnspecified);
                        }
                        break;
                    // Tasks, viewers and attachments are appended to whatever the lists already
                    // hold, one entry per element.
                    case "messagetask":
                        MessageTask mtask = new MessageTask();
                        mtask.parse(parser, "MessageTask");
                        _tasks.add(mtask);
                        break;
                    case "messageviewer":
                        MessageViewer mviewer = new MessageViewer();
                        mviewer.parse(parser, "MessageViewer");
                        _viewers.add(mviewer);
                        break;
                    case "attachment":
                        Attachment attach = new Attachment();
                        attach.parse(parser, "Attachment");
                        _attachments.add(attach);
                        break;
                    case "orginfo":
                        OrganizationInfo orgInfo = new OrganizationInfo();
                        // Nested parse ends at the lower-camel tag "orgInfo", unlike the
                        // capitalized end tags passed to the other nested parsers.
                        orgInfo.parse(parser, "orgInfo");
                        setOrganization(orgInfo);
                        break;
                    case "attachmentcount":
                        _attachmentCount = Integer.valueOf(parser.nextText());
                        break;
                    case "showviewerssetting":
                        // The text becomes 1 for "true" and 0 otherwise before conversion, so a
                        // value of "true" maps through toMessageViewerSetting(1).
                        _showViewersSetting =  GetMessageViewersResponse.MessageViewerSetting.toMessageViewerSetting(Boolean.valueOf(parser.nextText()) ? 1 : 0);
                        break;
                    case "confidentialmessagingsetting":
                        // Same true/false to 1/0 mapping, through the confidentiality converter.
                        _confidentialMessagingSetting =  GetMessageViewersResponse.ConfidentialitySetting.toConfidentialitySetting(Boolean.valueOf(parser.nextText()) ? 1 : 0);
                        break;
                }
            }
        }

        // This is to handle the default value when there is no noteId tag
        if (getNoteId() == null) {
            setNoteId(NoReplyReason.kNoReplyReasonUnspecified);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Message))
            return false;
        Message other = (Message) obj;
        if (_id == null) {
            if (other._id != null)
                return false;
        } else if (!_id.equals(other._id))
            return false;
        return true;
    }

    @Override
    public String getListDisplayName() {
        return _subject;
    }

    @Override
    public String getImageUrl() {
        if (_folder == MessageService.MessageFolder.INBOX) {
            return getFrom().getImageUrl();
        }
        // outside the inbox, the recipient's image is shown
        return getTo().getImageUrl();
    }

    @Override
    public boolean hasProviderImageOnBlob() {
        if (_folder == MessageService.MessageFolder.INBOX) {
            return getFrom().hasProviderImageOnBlob();
        }

        return getTo().hasProviderImageOnBlob();
    }

    @Override
    public String getProviderId() {
        if (_folder == MessageService.MessageFolder.INBOX) {
            return getFrom().getProviderId();
        }

        return getTo().getProviderId();
    }

    @Override
    public String getImageCacheKey() {
        if (_folder == MessageService.MessageFolder.INBOX) {
            return getFrom().getImageCacheKey();
        }

        return getTo().getImageCacheKey();
    }
}
