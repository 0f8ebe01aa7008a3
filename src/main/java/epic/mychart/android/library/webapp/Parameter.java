/*
 * Holds one name/value pair. WebPageService serializes these pairs into login-token requests, and
 * GetLoginTokenResponse parses them from SSOParams. parse fills the pair from Name and Value child
 * elements. toUriEncodedString gives the form-encoded pair, and the parcel methods carry both
 * strings in order.
 */
package epic.mychart.android.library.webapp;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Parameter implements IParcelable {
    /**
     * Name WebPageService gives the language parameter it appends when external token access is
     * requested.
     */
    public static final String LANG_KEY = "lang";
    private String _name;
    private String _value;

    public Parameter() {}
    public Parameter(String name, String value){
        _name = name;
        _value = value;
    }

    /**
     * Reads name then value, the same order writeToParcel writes them.
     */
    public Parameter(Parcel in) {
        _name = in.readString();
        _value = in.readString();
    }

    @Override
    public void parse(XmlPullParser parser, String outerNodeName) throws XmlPullParserException, IOException {
        int event = parser.next();

        while (XmlUtil.checkParseLoop(parser, event, outerNodeName)) {
            if (event == XmlPullParser.START_TAG) {
                // Matching is case-insensitive and other children are ignored; if a Name or Value
                // child is absent, that field keeps its earlier value.
                String tagName = XmlUtil.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US);
                switch (tagName) {
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "value":
                        setValue(parser.nextText());
                        break;
                }
            }

            event = parser.next();
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Plain, unencoded form, e.g. "lang=en-US".
        return getName() + "=" + getValue();
    }

    public String toUriEncodedString() {
        // Name and value are encoded separately, so the "=" between them stays literal; ("q","a
        // b&c") gives "q=a%20b%26c", since Uri.encode writes a space as %20, not "+".
        return getUriEncodedName() + "=" + getUriEncodedValue();
    }

    private String getUriEncodedValue() {
        return Uri.encode(getValue());
    }

    private String getUriEncodedName() {
        return Uri.encode(getName());
    }

    /**
     * @return The name of the parameter
     */
    @NonNull
    public String getName() {
        return _name;
    }

    private void setName(String name) {
        _name = name;
    }

    /**
     * @return The value of the parameter
     */
    @NonNull
    public String getValue() {
        return _value;
    }

    private void setValue(String value) {
        _value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_name);
        dest.writeString(_value);
    }

    public static final Parcelable.Creator<Parameter> CREATOR = new Parcelable.Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel in) {
            return new Parameter(in);
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };
}
