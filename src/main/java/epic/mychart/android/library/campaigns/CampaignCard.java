/*
 * Models one campaign card on the springboard. parse fills it from the server's XML and hands the
 * infobutton and actionbutton elements to CampaignButton.parse. The card then travels between
 * fragments and activities as a Parcelable. isActionConsideredComplete combines three flags, and
 * the image URL is also the source of the image cache key. writeToParcel and the parcel
 * constructor must stay in step field by field, including the marker they use for a missing date.
 */
package epic.mychart.android.library.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ICacheableImageSource;
import epic.mychart.android.library.images.ImageCache;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A campaign shown to the patient on the springboard: a card with an image, a title and text, an
 * optional info link and an optional action link.
 */
public class CampaignCard implements IParcelable, ICacheableImageSource {

    private String _campaignID;
    private String _title;
    /**
     * Starts as "" and is replaced only by trimmed nextText output or by a parceled copy of a
     * non-null value, which keeps getText non-null.
     */
    private String _text = "";
    private String _imageUrl;
    private CampaignButton _infoButton;
    private CampaignButton _actionButton;
    private boolean _wasScheduled;
    private boolean _wasRequested;
    private boolean _actionComplete;
    /**
     * Null until a date is parsed or unparceled; hasLastVisitedDate tests exactly this.
     */
    private Date _actionLinkLastClickedDate;

    public CampaignCard() {
    }

    /**
     * Reads fields in writeToParcel's order. The two buttons are read with CampaignButton's class
     * loader so that its CREATOR can be found, and a button written as null comes back as null.
     */
    protected CampaignCard(Parcel in) {
        _campaignID = in.readString();
        _title = in.readString();
        _text = in.readString();
        _imageUrl = in.readString();
        _infoButton = in.readParcelable(CampaignButton.class.getClassLoader());
        _actionButton = in.readParcelable(CampaignButton.class.getClassLoader());
        // Each boolean travels as one byte, 1 for true and 0 for false.
        _wasScheduled = in.readByte() != 0;
        _wasRequested = in.readByte() != 0;
        _actionComplete = in.readByte() != 0;
        // Long.MIN_VALUE is the marker writeToParcel uses for a null date; any other value is
        // taken as epoch milliseconds.
        long lastClicked = in.readLong();
        _actionLinkLastClickedDate = lastClicked == Long.MIN_VALUE ? null : new Date(lastClicked);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_campaignID);
        dest.writeString(_title);
        dest.writeString(_text);
        dest.writeString(_imageUrl);
        dest.writeParcelable(_infoButton, flags);
        dest.writeParcelable(_actionButton, flags);
        dest.writeByte((byte) (_wasScheduled ? 1 : 0));
        dest.writeByte((byte) (_wasRequested ? 1 : 0));
        dest.writeByte((byte) (_actionComplete ? 1 : 0));
        // Writes Long.MIN_VALUE in place of a null date, because writeLong cannot carry null; the
        // constructor turns that value back into null.
        dest.writeLong(_actionLinkLastClickedDate == null ? Long.MIN_VALUE : _actionLinkLastClickedDate.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CampaignCard> CREATOR = new Parcelable.Creator<CampaignCard>() {
        @Override
        public CampaignCard createFromParcel(Parcel in) {
            return new CampaignCard(in);
        }

        @Override
        public CampaignCard[] newArray(int size) {
            return new CampaignCard[size];
        }
    };

    public String getCampaignID() {
        return _campaignID;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * Never null; a card without text has an empty one.
     */
    public String getText() {
        return _text;
    }

    /**
     * The info link, or null if the card has none.
     */
    public CampaignButton getInfoButton() {
        return _infoButton;
    }

    /**
     * The action link, or null if the card has none.
     */
    public CampaignButton getActionButton() {
        return _actionButton;
    }

    public boolean wasScheduled() {
        return _wasScheduled;
    }

    public boolean wasRequested() {
        return _wasRequested;
    }

    /**
     * Whether the patient has done what the campaign asks (including having scheduled or
     * requested the appointment).
     */
    public boolean isActionConsideredComplete() {
        // Any single flag is enough; for example, isactioncomplete false with wasscheduled true
        // still counts as complete.
        return _actionComplete || _wasScheduled || _wasRequested;
    }

    public boolean hasLastVisitedDate() {
        return _actionLinkLastClickedDate != null;
    }

    public Date getActionLinkLastClickedDate() {
        return _actionLinkLastClickedDate;
    }

    @Override
    public String getImageUrl() {
        return _imageUrl;
    }

    @Override
    public String getImageCacheKey() {
        // The key is computed from the image URL alone, so cards that share a URL get the same
        // key.
        return ImageCache.getImageCacheKey(_imageUrl);
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // The loop ends at endTag. Nested buttons run their own loop up to their closing tag, so
        // after they return this loop continues with the card's next child.
        int eventType = parser.next();

        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // The name as written, not the lowercased one, is passed to the button parsers as
                // their end tag.
                String name = XmlUtil.getElementNameWithoutNamespace(parser);
                switch (StringUtil.usLowerCase(name)) {
                    case "campaignid":
                        _campaignID = parser.nextText().trim();
                        break;
                    case "title":
                        _title = parser.nextText().trim();
                        break;
                    case "text":
                        _text = parser.nextText().trim();
                        break;
                    case "imageurl":
                        _imageUrl = parser.nextText().trim();
                        break;
                    case "infobutton":
                        _infoButton = new CampaignButton();
                        _infoButton.parse(parser, name);
                        break;
                    case "actionbutton":
                        _actionButton = new CampaignButton();
                        _actionButton.parse(parser, name);
                        break;
                    case "wasscheduled":
                        // Boolean.parseBoolean is true only for "true" in any case, so "1", "yes"
                        // or an empty element all give false.
                        _wasScheduled = Boolean.parseBoolean(parser.nextText().trim());
                        break;
                    case "wasrequested":
                        _wasRequested = Boolean.parseBoolean(parser.nextText().trim());
                        break;
                    case "isactioncomplete":
                        _actionComplete = Boolean.parseBoolean(parser.nextText().trim());
                        break;
                    case "actionlinklastclickeddate":
                        // The text is read as an ISO 8601 date through DateUtil.
                        _actionLinkLastClickedDate = DateUtil.stringToDate(parser.nextText().trim(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    default:
                        break;
                }
            }

            eventType = parser.next();
        }
    }
}
