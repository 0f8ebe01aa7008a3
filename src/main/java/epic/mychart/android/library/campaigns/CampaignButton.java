/*
 * Holds one link of a campaign card, filled from XML by parse and carried between screens as a
 * Parcelable. parse reads five child elements into strings by lowercased name. The raw type string
 * is kept and turned into an enum only when a getter asks, because the same codes mean different
 * things for the two kinds of link. The parcel constructor reads the fields in the same order that
 * writeToParcel writes them.
 */
package epic.mychart.android.library.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A link on a campaign card: the info link (more about the campaign) or the action link (what
 * the campaign asks the patient to do). Its Type element is read by the kind of link it is.
 */
public class CampaignButton implements IParcelable {

    /**
     * What the action link does.
     */
    public enum ActionButtonType {
        UNKNOWN,
        HYPERLINK,
        SCHEDULING
    }

    /**
     * What the info link does.
     */
    public enum InfoButtonType {
        UNKNOWN,
        POPUP,
        HYPERLINK
    }

    private String _label;
    private String _destinationURL;
    /**
     * Kept undecoded: "2" means SCHEDULING through getActionButtonType but HYPERLINK through
     * getInfoButtonType, so the caller picks the getter that fits the link it holds.
     */
    private String _type;
    private String _schedulingWorkflow;
    private String _reasonForVisit;

    public CampaignButton() {
    }

    /**
     * Must read the five strings in exactly the order writeToParcel writes them; a new field has
     * to be added at the same position in both.
     */
    protected CampaignButton(Parcel in) {
        _label = in.readString();
        _destinationURL = in.readString();
        _type = in.readString();
        _schedulingWorkflow = in.readString();
        _reasonForVisit = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_label);
        dest.writeString(_destinationURL);
        dest.writeString(_type);
        dest.writeString(_schedulingWorkflow);
        dest.writeString(_reasonForVisit);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CampaignButton> CREATOR = new Parcelable.Creator<CampaignButton>() {
        @Override
        public CampaignButton createFromParcel(Parcel in) {
            return new CampaignButton(in);
        }

        @Override
        public CampaignButton[] newArray(int size) {
            return new CampaignButton[size];
        }
    };

    public String getLabel() {
        return _label;
    }

    public String getDestinationURL() {
        return _destinationURL;
    }

    /**
     * The type of an action link: "1" or "hyperlink", "2" or "scheduling".
     */
    public ActionButtonType getActionButtonType() {
        // A null type becomes "" and spaces are trimmed, so null, "" or " 3 " all fall through to
        // UNKNOWN, while " HyperLink " matches by name, ignoring case.
        String type = _type == null ? "" : _type.trim();
        if (type.equals("1") || type.equalsIgnoreCase(ActionButtonType.HYPERLINK.name())) {
            return ActionButtonType.HYPERLINK;
        } else if (type.equals("2") || type.equalsIgnoreCase(ActionButtonType.SCHEDULING.name())) {
            return ActionButtonType.SCHEDULING;
        }
        return ActionButtonType.UNKNOWN;
    }

    /**
     * The type of an info link: "1" or "popup", "2" or "hyperlink".
     */
    public InfoButtonType getInfoButtonType() {
        // Decodes as getActionButtonType does, with null treated as "" and the value trimmed, but
        // to other meanings; for example "Popup" gives POPUP and "3" gives UNKNOWN.
        String type = _type == null ? "" : _type.trim();
        if (type.equals("1") || type.equalsIgnoreCase(InfoButtonType.POPUP.name())) {
            return InfoButtonType.POPUP;
        } else if (type.equals("2") || type.equalsIgnoreCase(InfoButtonType.HYPERLINK.name())) {
            return InfoButtonType.HYPERLINK;
        }
        return InfoButtonType.UNKNOWN;
    }

    /**
     * The scheduling workflow a scheduling action link starts.
     */
    public String getSchedulingWorkflow() {
        return _schedulingWorkflow;
    }

    /**
     * The reason for visit a scheduling action link preselects, if any.
     */
    public String getCampaignSchedulingReasonForVisit() {
        return _reasonForVisit;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // The parser starts on the link's own start tag, so this first next() moves inside it; the
        // loop stops when checkParseLoop meets endTag, which the caller passes as the link
        // element's name.
        int eventType = parser.next();

        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Matching ignores case and namespace, and unknown elements are skipped. nextText
                // leaves the parser on the element's end tag, so the next() at the bottom of the
                // loop moves on to the following sibling. Each value is trimmed, and a repeated
                // element overwrites the earlier one.
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "label":
                        _label = parser.nextText().trim();
                        break;
                    case "destinationurl":
                        _destinationURL = parser.nextText().trim();
                        break;
                    case "type":
                        _type = parser.nextText().trim();
                        break;
                    case "schedulingworkflow":
                        _schedulingWorkflow = parser.nextText().trim();
                        break;
                    case "reasonforvisit":
                        _reasonForVisit = parser.nextText().trim();
                        break;
                    default:
                        break;
                }
            }

            eventType = parser.next();
        }
    }
}
