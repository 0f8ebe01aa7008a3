package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ICacheableImageSource;
import epic.mychart.android.library.images.ImageCache;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Information about an organization: its ID, name, logo, whether it is external and its community link status.
 */

public class OrganizationInfo implements IParcelable, ICacheableImageSource {
    public static final Parcelable.Creator<OrganizationInfo> CREATOR = new Parcelable.Creator<OrganizationInfo>() {

        @Override
        public OrganizationInfo createFromParcel(Parcel source) {
            return new OrganizationInfo(source);
        }

        @Override
        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };

    private String _organizationID = "";
    private String _organizationName = "";
    private String _imageUrl = "";
    private boolean _external;
    private CommunityUtil.CommunityLinkStatus _linkStatus;

    public OrganizationInfo() {
    }

    /**
     * Reads ID, name, external flag, image URL and link status, in writeToParcel's order.
     */
    public OrganizationInfo(Parcel source) {
        boolean[] boolArr = new boolean[1];

        _organizationID = source.readString();
        _organizationName = source.readString();
        source.readBooleanArray(boolArr);
        _external = boolArr[0];
        _imageUrl = source.readString();
        _linkStatus = CommunityUtil.CommunityLinkStatus.getEnum(source.readInt());

    }

    public OrganizationInfo(boolean isExternal) {
        _external = isExternal;
    }

    /**
     * @param id
     *            sets the organization's ID.
     */
    public void setOrganizationID(String id) {
        _organizationID = id;
    }

    /**
     * @param name
     *            sets the organization's name.
     */
    public void setOrganizationName(String name) { _organizationName = name; }

    /**
     * sets if the organization has external information. Communities are external
     *
     * @param external
     *            sets if the organization has external information. Communities are
     *            external.
     */
    public void setIsExternal(String external) {
        // Only "true" in any case marks the organization external. Null or other text clears the
        // flag.
        _external = Boolean.valueOf(external);
    }

    public void setImageUrl(String url) { _imageUrl = url; }

    public void setLinkStatus(CommunityUtil.CommunityLinkStatus status) {_linkStatus = status; }

    /**
     * @return if the organization has external information. Communities are
     *         external.
     */
    public Boolean isExternal() {
        return _external;
    }

    /**
     * Returns the organization's ID
     *
     * @return the organization's ID.
     */
    public String getOrganizationID() {
        return _organizationID;
    }

    /**
     * Returns the organization's name.
     *
     * @return the organization's name.
     */
    public String getOrganizationName() {
        return _organizationName;
    }

    public CommunityUtil.CommunityLinkStatus getLinkStatus(){ return _linkStatus; }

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
        dest.writeString(_organizationID);
        dest.writeString(_organizationName);
        dest.writeBooleanArray(new boolean[] { _external });
        dest.writeString(_imageUrl);
        // A null status is written as Blank's value, so the reader always finds an int. After a
        // round trip, null becomes whatever getEnum maps that value to.
        if(_linkStatus != null) {
            dest.writeInt(_linkStatus.getValue());
        }else{
            dest.writeInt(CommunityUtil.CommunityLinkStatus.Blank.getValue());
        }
    }

    /**
     * Parses information from an xmlpullparser
     */
    @Override
    public void parse(XmlPullParser xpp, final String endTag)
            throws XmlPullParserException, IOException {
        // Lower-casing with Locale.US keeps the tag matching independent of the device locale.
        // Link status is not parsed here and stays null unless set.
        int eventType = xpp.next();

        while (XmlUtil.checkParseLoop(xpp, eventType, endTag)) {
            String elementName;
            if (eventType == XmlPullParser.START_TAG) {
                elementName = XmlUtil.getElementNameWithoutNamespace(xpp)
                        .toLowerCase(Locale.US);
                switch (elementName) {
                    case "organizationid":
                            setOrganizationID(xpp.nextText());
                            break;
                    case "organizationname":
                            setOrganizationName(xpp.nextText());
                            break;
                    case "isexternal":
                            setIsExternal(xpp.nextText());
                            break;
                    // The "logourl" element supplies the image URL used for the logo and its cache
                    // key.
                    case "logourl":
                        setImageUrl(xpp.nextText());
                            break;
                    default:
                            break;
                }
            }

            eventType = xpp.next();
        }
    }

    /**
     * Returns the logo url for the organization
     */
    @Override
    public String getImageUrl() {
        return _imageUrl;
    }

    /**
     * Returns the logo cache key for the organization
     */
    @Override
    public String getImageCacheKey() {
        // The key depends only on the URL, so organizations sharing a logo URL share a cache
        // entry.
        return ImageCache.getImageCacheKey(getImageUrl());
    }

    /* The delimiter separating the various field values in the community link status.
     * It is escaped here because it is intended to be used with the split function.
     */
    private static final String COMMUNITY_LINK_STATUS_FIELD_DELIMITER = "\\^";
    /**
     * Builds an organization from "ID^Name^Status^Url". The -1 split limit keeps trailing empty
     * fields, so "7^Clinic^2^" still gives 4 parts with an empty URL. Null input or any other part
     * count leaves the defaults. A non-numeric status makes parseInt throw.
     */
    public OrganizationInfo(String communityLinkStatus) {
        if (communityLinkStatus == null)
            return;
        String[] arr = communityLinkStatus.split(COMMUNITY_LINK_STATUS_FIELD_DELIMITER, -1); //OrganizationID^OrganizationName^LinkStatus^LogoUrl
        if(arr.length == 4) {
            _organizationID = arr[0];
            _organizationName = arr[1];
            _linkStatus = CommunityUtil.CommunityLinkStatus.getEnum(Integer.parseInt(arr[2]));
            _imageUrl = arr[3];
            // Only this constructor and the boolean constructor set the external flag directly.
            _external = true;
        }
    }
}
