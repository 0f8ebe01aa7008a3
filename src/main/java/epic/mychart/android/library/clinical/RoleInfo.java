package epic.mychart.android.library.clinical;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One role of a provider for the patient (a RoleInfo element of ProviderRoles): the personalized
 * relationship, the PCP type and the specialty the provider has in that role.
 */
public class RoleInfo implements IParcelable {

    public static final Parcelable.Creator<RoleInfo> CREATOR = new Parcelable.Creator<RoleInfo>() {
        @Override
        public RoleInfo createFromParcel(Parcel in) {
            return new RoleInfo(in);
        }

        @Override
        public RoleInfo[] newArray(int size) {
            return new RoleInfo[size];
        }
    };

    private Category _relationship;
    private PcpType _pcpType;
    private Category _specialty;

    public RoleInfo() {
    }

    /**
     * Creates a role with the given relationship and specialty and no PCP type.
     */
    public RoleInfo(Category relationship, Category specialty) {
        _relationship = relationship;
        _specialty = specialty;
    }

    /**
     * Read order must mirror writeToParcel: relationship, PCP type, specialty.
     */
    public RoleInfo(Parcel in) {
        _relationship = in.readParcelable(Category.class.getClassLoader());
        _pcpType = in.readParcelable(PcpType.class.getClassLoader());
        _specialty = in.readParcelable(Category.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(_relationship, flags);
        dest.writeParcelable(_pcpType, flags);
        dest.writeParcelable(_specialty, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The relationship the patient gave this provider, or null if none.
     */
    public Category getRelationship() {
        return _relationship;
    }

    /**
     * The PCP type of this role, or null if the provider is not a PCP in it.
     */
    public PcpType getPcpType() {
        return _pcpType;
    }

    /**
     * The specialty of this role, or null if none.
     */
    public Category getSpecialty() {
        return _specialty;
    }

    /**
     * Element names are matched without namespace and case. Unknown elements are skipped.
     */
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.checkParseLoop(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String elementName = XmlUtil.getElementNameWithoutNamespace(parser);
                switch (elementName.toLowerCase(Locale.US)) {
                    case "relationship":
                        _relationship = new Category();
                        _relationship.parse(parser, elementName);
                        break;
                    case "pcptype":
                        _pcpType = new PcpType();
                        _pcpType.parse(parser, elementName);
                        break;
                    case "specialty":
                        _specialty = new Category();
                        _specialty.parse(parser, elementName);
                        break;
                    default:
                        break;
                }
            }
            event = parser.next();
        }
    }

    /**
     * The PCP type of a role. Its value is a string ID; "1" is the general primary care provider.
     */
    public static class PcpType implements IParcelable {

        public static final Parcelable.Creator<PcpType> CREATOR = new Parcelable.Creator<PcpType>() {
            @Override
            public PcpType createFromParcel(Parcel in) {
                return new PcpType(in);
            }

            @Override
            public PcpType[] newArray(int size) {
                return new PcpType[size];
            }
        };

        private String _value = "";
        private String _name = "";

        public PcpType() {
        }

        /**
         * Read order must mirror writeToParcel: value, then name.
         */
        public PcpType(Parcel in) {
            _value = in.readString();
            _name = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(_value);
            dest.writeString(_name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getValue() {
            return _value;
        }

        public String getName() {
            return _name;
        }

        /**
         * Reads Value (or ID) and Name, matched without namespace and case.
         */
        @Override
        public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
            int event = parser.next();
            while (XmlUtil.checkParseLoop(parser, event, endTag)) {
                if (event == XmlPullParser.START_TAG) {
                    switch (XmlUtil.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US)) {
                        case "value":
                        case "id":
                            _value = parser.nextText();
                            break;
                        case "name":
                            _name = parser.nextText();
                            break;
                        default:
                            break;
                    }
                }
                event = parser.next();
            }
        }
    }
}
