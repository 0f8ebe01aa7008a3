/*
 * Holds one reading of a goal, filled from XML by parse and carried through a Parcel. The Parcel
 * order is value, value title, date as a long, then the compliance class name. Long.MIN_VALUE
 * stands for a missing date, because a long cannot be null. Date text is tried as ISO 8601 first
 * and as the server date format second.
 */
package epic.mychart.android.library.clinical;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One reading recorded toward a {@link Goal}: its value, how it compares with the goal and when
 * it was taken.
 */
public class Reading implements IParcelable {

    /**
     * How a reading compares with the goal's target.
     */
    public enum ComplianceClassEnum {
        UNKNOWN,
        COMPLIANT,
        NON_COMPLIANT;

        /**
         * Maps the service value (1 compliant, 2 non-compliant, or a constant name) to a class.
         */
        static ComplianceClassEnum fromValue(String value) {
            // "1" or "compliant" gives COMPLIANT. "2", "non_compliant" or "noncompliant" gives
            // NON_COMPLIANT. Everything else, including "0", null and "", gives UNKNOWN.
            String trimmed = value == null ? "" : value.trim();
            if (trimmed.equals("1") || trimmed.equalsIgnoreCase(COMPLIANT.name())) {
                return COMPLIANT;
            } else if (trimmed.equals("2") || trimmed.equalsIgnoreCase(NON_COMPLIANT.name()) || trimmed.equalsIgnoreCase("noncompliant")) {
                return NON_COMPLIANT;
            }
            return UNKNOWN;
        }
    }

    private String _value;
    private String _valueTitle;
    private Date _date;
    /**
     * The default keeps the field non-null, so writeToParcel can call name() even when no
     * complianceclass element was read.
     */
    private ComplianceClassEnum _complianceClass = ComplianceClassEnum.UNKNOWN;

    public Reading() {
    }

    protected Reading(Parcel in) {
        _value = in.readString();
        _valueTitle = in.readString();
        long date = in.readLong();
        // Reverses the sentinel written by writeToParcel, turning Long.MIN_VALUE back into a null
        // date.
        _date = date == Long.MIN_VALUE ? null : new Date(date);
        // Relies on writeToParcel having written name(). Any other string makes valueOf throw.
        _complianceClass = ComplianceClassEnum.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_value);
        dest.writeString(_valueTitle);
        // Order and encoding must match the Parcel constructor.
        dest.writeLong(_date == null ? Long.MIN_VALUE : _date.getTime());
        dest.writeString(_complianceClass.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Reading> CREATOR = new Parcelable.Creator<Reading>() {
        @Override
        public Reading createFromParcel(Parcel in) {
            return new Reading(in);
        }

        @Override
        public Reading[] newArray(int size) {
            return new Reading[size];
        }
    };

    /**
     * The recorded value: a number for numeric goals, a status code ("0" to "4") for others.
     */
    public String getValue() {
        return _value;
    }

    /**
     * The value as the server describes it for display.
     */
    public String getValueTitle() {
        return _valueTitle;
    }

    public Date getDate() {
        return _date;
    }

    public ComplianceClassEnum getComplianceClass() {
        return _complianceClass;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Same child-element loop as Goal.parse. Unknown elements are passed over.
        int eventType = parser.next();

        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "value":
                        _value = parser.nextText().trim();
                        break;
                    case "valuetitle":
                        _valueTitle = parser.nextText().trim();
                        break;
                    case "date":
                        // When neither date format matches, the reading keeps a null date.
                        _date = parseDate(parser.nextText().trim());
                        break;
                    case "complianceclass":
                        _complianceClass = ComplianceClassEnum.fromValue(parser.nextText());
                        break;
                    default:
                        break;
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * The server date format is tried only when the ISO 8601 attempt returns null. The first
     * format that succeeds wins.
     */
    private static Date parseDate(String value) {
        Date date = DateUtil.stringToDate(value, DateUtil.DateFormatType.ISO_8601);
        if (date == null) {
            date = DateUtil.stringToDate(value, DateUtil.DateFormatType.SERVER_DATE);
        }
        return date;
    }
}
