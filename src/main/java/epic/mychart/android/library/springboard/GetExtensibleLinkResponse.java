/*
 * Result of the extensible-link request: a URL, a launch mode and a list of allowed domains. parse
 * reads these from XML, and the Parcelable methods carry the object between Android components.
 * writeToParcel writes the URL string, the launch mode integer and the string list in that order,
 * and the Parcel constructor reads them back in the same order, so the two must change together.
 * LaunchMode maps 1 to 3 onto Internal, External and Popup, and any other integer falls back to
 * External.
 */
package epic.mychart.android.library.springboard;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetExtensibleLinkResponse implements IParcelable {
    private String mUrl;
    private LaunchMode mLaunchMode;
    private List<String> mWhitelistedDomains;

    public GetExtensibleLinkResponse() {

    }

    public GetExtensibleLinkResponse(Parcel parcel) {
        mUrl = parcel.readString();

        // Unknown integers come back as External through getEnum's fallback.
        mLaunchMode = LaunchMode.getEnum(parcel.readInt());

        // readStringList fills an existing list, so one is created before reading.
        mWhitelistedDomains = new ArrayList<>();
        parcel.readStringList(mWhitelistedDomains);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mUrl);

        // mLaunchMode stays null when the parsed XML had no launchmode value or an empty one;
        // it is then written as Internal, which CustomFeature treats a null mode as.
        parcel.writeInt(mLaunchMode != null ? mLaunchMode.getValue() : LaunchMode.Internal.getValue());

        parcel.writeStringList(mWhitelistedDomains);
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();

        // Visits events until XmlUtil.checkParseLoop reports endTag or the document end, advancing
        // once per pass at the bottom of the loop.
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Matching ignores the namespace prefix and letter case, so "URL" and "ns:Url"
                // both match "url".
                String localName = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser));

                if (localName.equals("url")) {
                    mUrl = parser.nextText().trim();
                } else if (localName.equals("launchmode")) {
                    String launchModeValue = parser.nextText().trim();
                    // An empty launchmode leaves mLaunchMode null. Otherwise the text must be an
                    // integer or Integer.valueOf throws NumberFormatException; "3" gives Popup and
                    // "7" gives External.
                    if (!launchModeValue.isEmpty()) {
                        mLaunchMode = LaunchMode.getEnum(Integer.valueOf(launchModeValue));
                    }
                } else if (localName.equals("whitelisteddomains")) {
                    // A fresh list per element means a repeated whitelistedDomains element
                    // replaces the earlier values instead of adding to them.
                    mWhitelistedDomains = new ArrayList<>();
                    XmlUtil.parseStringArray(parser, eventType, mWhitelistedDomains, "whitelistedDomains");
                }
            }

            eventType = parser.next();
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public LaunchMode getLaunchMode() {
        return mLaunchMode;
    }

    public List<String> getWhitelistedDomains() {
        // Returns a copy, so callers cannot change the stored list. The list must already have
        // been set by parse or by the Parcel constructor.
        return new ArrayList<>(mWhitelistedDomains);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    enum LaunchMode {
        Internal(1),
        External(2),
        Popup(3);

        int mValue;

        LaunchMode(int value) {
            mValue = value;
        }

        int getValue() {
            return mValue;
        }

        static LaunchMode getEnum(int value) {
            for (LaunchMode launchMode : LaunchMode.values()) {
                if (launchMode.getValue() == value)
                    return launchMode;
            }

            // Fallback for any value outside 1 to 3.
            return LaunchMode.External;
        }
    }

    /**
     * Required by Android to rebuild instances from a Parcel; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<GetExtensibleLinkResponse> CREATOR = new Parcelable.Creator<GetExtensibleLinkResponse>() {
        @Override
        public GetExtensibleLinkResponse createFromParcel(Parcel parcel) {
            return new GetExtensibleLinkResponse(parcel);
        }

        @Override
        public GetExtensibleLinkResponse[] newArray(int size) {
            return new GetExtensibleLinkResponse[size];
        }
    };
}
