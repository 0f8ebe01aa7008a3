package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.images.IProviderImageSource;
import epic.mychart.android.library.images.ImageCache;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Information about a message recipient/sender.
 */
public class MessageRecipient implements IParcelable, IProviderImageSource {
    public static final Parcelable.Creator<MessageRecipient> CREATOR = new Parcelable.Creator<MessageRecipient>() {
        @Override
        public MessageRecipient createFromParcel(Parcel in) {
            return new MessageRecipient(in);
        }

        @Override
        public MessageRecipient[] newArray(int size) {
            return new MessageRecipient[size];
        }
    };
    private String _name;
    private String _legalName;
    /**
     * Defaults to empty, so a recipient parsed without an objectid tag still has a non-null ID for
     * isInPool.
     */
    private String _id = "";
    private String _photoUrl;
    private String _serId = "";
    private boolean _hasProviderImageOnBlob;

    /**
     * Whether or not the recipient is a PCP
     */
    private boolean _isPcp;
    /**
     * The PCP Type of the recipient
     */
    private String _pcpType = "";
    /**
     * The end date if the recipient is out of contact
     */
    private Date _oocEndDate;
    /**
     * The set recipient template to use
     */
    private MessageRecipientTemplate _recipientTemplate;

    /**
     * The formatted display name of the recipient
     */
    private String _displayName;

    /**
     * The organization this message sender is affiliated with
     */
    private OrganizationInfo _organization;

    /**
     * Constructor.
     */
    public MessageRecipient() {

    }

    /**
     * Creates a recipient from the given provider.
     */
    MessageRecipient(IWPProvider provider) {
        _name = provider.getName();
        _id = provider.getId();
        _isPcp = provider.isPcp();
        _pcpType = provider.getPcpType();
        _oocEndDate = provider.getOutOfContactEndDate();
        // Provider-based recipients get UNKNOWN, never null, so the template switch in
        // getFormattedName has a value.
        _recipientTemplate = MessageRecipientTemplate.UNKNOWN;
        _photoUrl = provider.getPhotoUrl();
    }

    /**
     * Constructor creating the object from a parcel.  NOTE: The order of these items needs to be the same as WriteToParcel.
     *
     * @param in The parcel.
     */
    private MessageRecipient(Parcel in) {
        _name = in.readString();
        _legalName = in.readString();
        _id = in.readString();
        _isPcp = in.readInt() != 0;
        _pcpType = in.readString();
        _photoUrl = in.readString();
        // -1 is the marker writeToParcel uses for no date, so a date of exactly -1 ms would come
        // back as null.
        long oocEndDateMillis = in.readLong();
        if (oocEndDateMillis != -1) {
            _oocEndDate = new Date(oocEndDateMillis);
        }
        try {
            _recipientTemplate = MessageRecipientTemplate.valueOf(in.readString());
        } catch (IllegalArgumentException ignored) {
            //An empty or unknown template name leaves the template unset.
            _recipientTemplate = null;
        }
        _serId = in.readString();
        // The class loader is needed for the parcel to instantiate OrganizationInfo.
        _organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
        _hasProviderImageOnBlob = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Sets a String value description of the recipient.
     *
     * @param val The String value descriptor for the recipient.
     */
    private void setName(String val) {
        _name = val;
    }

    public String getName() {
        return _name;
    }

    /**
     * Sets the legal name of the item.
     *
     * @param legalName The legal name.
     */
    private void setLegalName(String legalName) {
        _legalName = legalName;
    }

    public String getLegalName() {
        return _legalName;
    }

    /**
     * Sets an internal lookup id for the recipient.
     *
     * @param id The unique id of the recipient.
     */
    private void setId(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    /**
     * Sets the flag for if the contact is a PCP.
     *
     * @param val the isPcp flag value.
     */
    private void setPcp(boolean val) {
        _isPcp = val;
    }

    /**
     * Checks the PCP flag to see if the MessageRecipient is a PCP.
     *
     * @return The isPcp flag.
     */
    private boolean isPcp() {
        return _isPcp;
    }

    /**
     * Sets the recipient's PCPType.
     *
     * @param val The new PCP Type.
     */
    private void setPcpType(String val) {
        _pcpType = val;
    }

    /**
     * Sets the out of contact end date for the recipient.
     *
     * @param date The out of contact end date.
     */
    private void setOocEndDate(Date date) {
        _oocEndDate = date;
    }

    /**
     * Gets the date the out of contact flag ends on the recipient.
     *
     * @return The out of contact end date.
     */
    private Date getOocEndDate() {
        return _oocEndDate;
    }

    public String getPhotoUrl() {
        return _photoUrl;
    }

    String getSerId() {
        return _serId;
    }

    private void setRecipientTemplate(String val) {
        switch (val) {
            case "WPMessageRecipientTemplateList":
                _recipientTemplate = MessageRecipientTemplate.LIST;
                break;
            case "WPMessageRecipientTemplateOffice":
                _recipientTemplate = MessageRecipientTemplate.OFFICE;
                break;
            default:
                _recipientTemplate = MessageRecipientTemplate.UNKNOWN;
                break;
        }
    }

    private MessageRecipientTemplate getRecipientTemplate() {
        return _recipientTemplate;
    }

    //MARK: -- Parsing

    /**
     * Parses the {@link XmlPullParser} XML data into a {@link MessageRecipient} object. Sets the values, if available,
     * of the {@link MessageRecipient} with the values included in the XML spec.
     *
     * @param parser The XML parser.
     * @param parentTagName The tag name of the parent of this element.
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void parse(XmlPullParser parser, String parentTagName)
            throws XmlPullParserException, IOException {

        int eventType = parser.next();

        // Reset first, so a response without a reciptemplate tag leaves the template as UNKNOWN
        // rather than a value from an earlier parse.
        _recipientTemplate = MessageRecipientTemplate.UNKNOWN;

        while (XmlUtil.checkParseLoop(parser, eventType, parentTagName)) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Tags are matched without their namespace and lower-cased, so "ObjectID" and
                    // "objectid" both match.
                    String tagName = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser));
                    switch (tagName) {
                        case "name":
                            setName(parser.nextText());
                            break;
                        case "legalname":
                            setLegalName(parser.nextText());
                            break;
                        case "objectid":
                            setId(parser.nextText());
                            break;
                        case "ispcp":
                            // Boolean.valueOf gives true only for "true" in any case. Any other
                            // text, including empty, gives false.
                            setPcp(Boolean.valueOf(parser.nextText()));
                            break;
                        case "oocenddate":
                            setOocEndDate(DateUtil.stringToDate((parser.nextText())));
                            break;
                        case "pcptype":
                            setPcpType(parser.nextText());
                            break;
                        case "reciptemplate":
                            setRecipientTemplate(parser.nextText());
                            break;
                        case "serid":
                            _serId = parser.nextText();
                            break;
                        case "photourl":
                        case "providerphotourl":
                            // Both tag names fill the same field, so the one that comes later
                            // wins. Surrounding whitespace is removed.
                            _photoUrl = parser.nextText().trim();
                            break;
                        case "hasproviderphotoonblob":
                            _hasProviderImageOnBlob = Boolean.valueOf(parser.nextText());
                            break;
                        default:
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                case XmlPullParser.TEXT:
                case XmlPullParser.END_DOCUMENT:
                case XmlPullParser.START_DOCUMENT:
                default:
                    break;
            }
            // nextText has already moved the parser to the element's END_TAG, so this step moves
            // past it.
            eventType = parser.next();
        }
    }

    /**
     * Will return the name of the recipient instead of the memory address.
     *
     * @return The name of the MessageRecipient.
     */
    @Override
    public String toString() {
        return getName();
    }

    //MARK: -- Parcelable

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_name);
        out.writeString(_legalName);
        out.writeString(_id);
        out.writeInt(_isPcp ? 1 : 0);
        out.writeString(_pcpType);
        // A null photo URL is written as "", so after unparceling it comes back as "", not null.
        out.writeString(_photoUrl == null ? "" : _photoUrl);
        out.writeLong(_oocEndDate == null ? -1 : _oocEndDate.getTime());
        // A null template is written as "". valueOf rejects that, so it is read back as null.
        out.writeString(_recipientTemplate != null
                        ? _recipientTemplate.name()
                        : "");
        out.writeString(_serId);
        out.writeParcelable(_organization, flags);
        out.writeInt(_hasProviderImageOnBlob ? 1 : 0);
    }

    String getFormattedName(Context context) {
        String formattedString = getName();

        //Apply pcp formatting with the PCP indicator.
        if (isPcp()) {
            // Each template wraps the previous result: first the PCP indicator, then the office or
            // list suffix, then the out-of-contact date. A PCP office recipient gets all three, in
            // that order.
            formattedString = String.format(context.getString(R.string.wp_compose_templatepcp),
                                            formattedString,
                                            CustomStrings.get(context, CustomStrings.StringType.PCPIndicator));
        }

        //Apply a concat string to the end of the formatted name if the template is office or list.
        switch (getRecipientTemplate()) {
            case OFFICE:
                formattedString = String.format(context.getString(R.string.wp_compose_templateoffice), formattedString);
                break;
            case LIST:
                formattedString = String.format(context.getString(R.string.wp_compose_templatelist), formattedString);
                break;
            default:
                break;
        }

        //Determine if the OOC status end date template needs to be added
        if (getOocEndDate() != null) {
            formattedString = String.format(context.getString(R.string.wp_compose_ooctemplate),
                                            formattedString,
                                            DateUtil.dateToString(context, getOocEndDate(), DateUtil.DateFormatType.DATE));
        }

        return formattedString;
    }

    void setDisplayName(Context context) {
        _displayName = getFormattedName(context);
    }

    public String getDisplayName() {
        // When setDisplayName has not run, or produced an empty string, the raw name is returned.
        if (!StringUtil.isNullOrEmpty(_displayName)) {
            return _displayName;
        } else {
            return getName();
        }
    }

    /**
     * Checks to see if this Provider exists in a pool.
     *
     * @param provider The {@link MessageRecipient} to check for existence within a pool
     * @return True if it is a provider in the pool, false if it is not.
     */
    boolean isInPool(MessageRecipient provider) {
        //Split the id into providers
        String[] providers = provider.getId().split("\\|");
        //For each provider in the pool
        for (int x = providers.length - 1; x >= 0; x--) {
            //Check to see if it matches our providers ID
            String[] group = providers[x].split("\\s+");
            // The pool ID is a "|"-separated list of whitespace-separated pairs. Only an "s" pair
            // (any case) whose second token equals this ID exactly counts. For example, "S 123|E
            // 45" matches _id "123" but not "45".
            if (group.length == 2 && group[0].equalsIgnoreCase("s") && group[1].equals(_id)) {
                //found it!
                return true;
            }
        }
        return false;
    }

    @Override
    public String getImageUrl() {
        return getPhotoUrl();
    }

    @Override
    public boolean hasProviderImageOnBlob() {
        return _hasProviderImageOnBlob;
    }

    @Override
    public String getProviderId() {
        // Trimmed so that a whitespace-only serId counts as absent in getImageCacheKey.
        return StringUtil.trimmedString(getSerId());
    }

    @Override
    public String getImageCacheKey() {
        // The provider ID plus organization is preferred over the image URL. Returns null when
        // neither is set.
        if (!StringUtils.isNullOrWhiteSpace(getProviderId())) {
            return ImageCache.getProviderImageCacheKey(getProviderId(), getOrganization());
        } else if (!StringUtils.isNullOrWhiteSpace(getImageUrl())) {
            return ImageCache.getImageCacheKey(getImageUrl());
        }
        return null;
    }

    @Override
    public OrganizationInfo getOrganization() {
        return _organization;
    }

    public void setOrganization(OrganizationInfo organization) {
        _organization = organization;
    }

    /**
     * Enum representing the types of parsable message template
     */
    private enum MessageRecipientTemplate {
        /**
         * An unknown or unsupported template
         */
        UNKNOWN,
        /**
         * An office template
         */
        OFFICE,
        /**
         * A list template
         */
        LIST
    }
}
