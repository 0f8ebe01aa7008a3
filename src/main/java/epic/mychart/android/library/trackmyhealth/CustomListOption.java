package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One choice of a flowsheet row whose readings are picked from a list.
 */
public class CustomListOption implements IParcelable {
    private String _id = "";
    private String _value = "";

    public static final Parcelable.Creator<CustomListOption> CREATOR = new Parcelable.Creator<CustomListOption>() {
        @Override
        public CustomListOption createFromParcel(Parcel in) {
            return new CustomListOption(in);
        }

        @Override
        public CustomListOption[] newArray(int size) {
            return new CustomListOption[size];
        }
    };

    /**
     * Initializes an empty option, with a blank ID and value.
     */
    public CustomListOption() {
    }

    /**
     * Initializes a CustomListOption from the {@link android.os.Parcel}, read in the order
     * writeToParcel writes it.
     */
    public CustomListOption(Parcel in) {
        _id = in.readString();
        _value = in.readString();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType;
        do {
            eventType = xpp.next();
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(xpp))) {
                    case "id":
                        _id = xpp.nextText();
                        break;
                    case "value":
                        _value = xpp.nextText();
                        break;
                }
            }
        } while (XmlUtil.checkParseLoop(xpp, eventType, endTag));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets the ID the server knows this option by.
     */
    String getId() {
        return _id;
    }

    /**
     * Gets the text of this option, as shown to the patient.
     */
    public String getValue() {
        return _value;
    }

    /**
     * The text of the option, so a list of options can be shown as is.
     */
    @Override
    public String toString() {
        return _value;
    }
}
