/*
 * Holds a billing account's ID, patient name and service area name, filled by parse from XML or by
 * the Parcel constructor from a Parcel. The Parcel carries the three strings in one fixed order,
 * which the constructor and writeToParcel must both keep.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A billing account: its ID, the patient it bills for and the service area that bills it.
 */
public class Account implements IParcelable {
    private String _id;
    private String _patientName;
    private String _serviceAreaName;

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    public Account() {
    }

    /**
     * Reads in the order writeToParcel writes: ID, patient name, then service area name; since all
     * three are strings, swapping either side would mix up the fields without any error.
     */
    public Account(Parcel in) {
        _id = in.readString();
        _patientName = in.readString();
        _serviceAreaName = in.readString();
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Element names are lower-cased before matching, so PatientName and patientname
                // land in the same case; unknown elements are skipped.
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "id":
                        _id = parser.nextText();
                        break;
                    case "patientname":
                        _patientName = parser.nextText();
                        break;
                    case "serviceareaname":
                        _serviceAreaName = parser.nextText();
                        break;
                }
            }
            // Advancing at the end of each pass also steps past the end tag that nextText leaves
            // the parser on for a matched element.
            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_patientName);
        dest.writeString(_serviceAreaName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each getter returns null when its element was absent from the parsed XML.
     */
    public String getId() {
        return _id;
    }

    public String getPatientName() {
        return _patientName;
    }

    public String getServiceAreaName() {
        return _serviceAreaName;
    }
}
