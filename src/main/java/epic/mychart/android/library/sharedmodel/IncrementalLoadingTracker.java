package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Tracker class used to keep track of a orgInfo and whether its data is done loading for particular organizations.
 */
public class IncrementalLoadingTracker implements IObject, IParcelable {
    public static final Parcelable.Creator<IncrementalLoadingTracker> CREATOR = new Parcelable.Creator<IncrementalLoadingTracker>() {

        @Override
        public IncrementalLoadingTracker createFromParcel(Parcel source) {
            return new IncrementalLoadingTracker(source);
        }

        @Override
        public IncrementalLoadingTracker[] newArray(int size) {
            return new IncrementalLoadingTracker[size];
        }
    };

    private OrganizationInfo _orgInfo;
    private String _nextItemID;
    private boolean _done;

    /**
     * Leaves the organization and next item ID null and done false until set or parsed.
     */
    public IncrementalLoadingTracker() {

    }

    /**
     * Reads the organization, then the next item ID, then the done flag. This must match
     * writeToParcel exactly.
     */
    public IncrementalLoadingTracker(Parcel source) {
        boolean[] boolArr = new boolean[1];

        _orgInfo = source.readParcelable(OrganizationInfo.class.getClassLoader());
        _nextItemID = source.readString();

        // The done flag travels as a one-element boolean array.
        source.readBooleanArray(boolArr);
        _done = boolArr[0];
    }

    /**
     * @param orgInfo
     *          sets the orgInfo that this tracker is referring to.
     */
    public void setOrganizationInfo(OrganizationInfo orgInfo) {
        _orgInfo = orgInfo;
    }

    /**
     * gets the orgInfo that this tracker is referring to.
     * @return OrganizationInfo aka orgInfo.  Can be null.
     */
    public OrganizationInfo getOrganizationInfo() {
        return _orgInfo;
    }

    /**
     * @param nextItemID
     *          sets the Next Item ID
     */
    public void setNextItemID(String nextItemID) {
        _nextItemID = nextItemID;
    }

    /**
     * @return the next Item ID
     */
    public String getNextItemID() {
        return _nextItemID;
    }

    /**
     * set to true if data is done loading
     * @param isDone
     */
    public void setDone(boolean isDone) {
        _done = isDone;
    }

    /**
     * @return the boolean value if data is done loading
     */
    public boolean isDone() {
        return _done;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes this object into the given parcel.
     * Note: The order in which things are written is important.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is mirrored by the Parcel constructor. A change here needs the same change
        // there.
        dest.writeParcelable(_orgInfo, flags);
        dest.writeString(_nextItemID);
        dest.writeBooleanArray(new boolean[] {_done});
    }

    /**
     * Parses information from an xmlpullparser
     */
    @Override
    public void parse(XmlPullParser xpp, final String endTag) throws XmlPullParserException, IOException {
        // Element names are matched case-insensitively. Each Organization element replaces any
        // earlier parsed organization.
        int eventType = xpp.next();

        while (XmlUtil.checkParseLoop(xpp, eventType, endTag)) {
            String elementName;
            if (eventType == XmlPullParser.START_TAG) {
                elementName = XmlUtil.getElementNameWithoutNamespace(xpp);

                if (elementName.equalsIgnoreCase("Organization")) {
                    OrganizationInfo orgInfo = new OrganizationInfo();
                    orgInfo.parse(xpp, "Organization");
                    setOrganizationInfo(orgInfo);
                }
                else if (elementName.equalsIgnoreCase("NextItemID")) {
                    setNextItemID(xpp.nextText());
                }
                else if (elementName.equalsIgnoreCase("Done")) {
                    // Boolean.valueOf yields true only for "true" in any case. Any other text
                    // gives false.
                    setDone(Boolean.valueOf(xpp.nextText()));
                }
            }
            eventType = xpp.next();
        }
    }
}
