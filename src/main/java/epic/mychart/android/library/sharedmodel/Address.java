package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A postal address: street lines, city, state, zip and country. Its text form is the address as shown to the user.
 */
public class Address implements IParcelable
{
	public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
		public Address createFromParcel(Parcel in) {
			return new Address(in);
		}

		public Address[] newArray(int size) {
			return new Address[size];
		}
	};

	private final List<String> _street = new ArrayList<>();
	private String _city = "";
	private String _state = "";
	private String _zip = "";
	private String _country = "";

	public Address() {
	}

	/**
	 * Reads the fields in writeToParcel's order.
	 */
	public Address(Parcel in) {
		in.readStringList(_street);
		_city = in.readString();
		_state = in.readString();
		_zip = in.readString();
		_country = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(_street);
		dest.writeString(_city);
		dest.writeString(_state);
		dest.writeString(_zip);
		dest.writeString(_country);
	}

	/**
	 * Reads {@code <Street><string/>...</Street><City/><State/><Zip/><Country/>}; element names are compared without
	 * namespace and case.
	 */
	@Override
	public void parse(XmlPullParser xpp, final String endTag) throws XmlPullParserException, IOException {
		int eventType = xpp.next();
		while (XmlUtil.checkParseLoop(xpp, eventType, endTag)) {
			if (eventType == XmlPullParser.START_TAG) {
				switch (XmlUtil.getElementNameWithoutNamespace(xpp).toLowerCase(Locale.US)) {
					case "street":
						_street.clear();
						eventType = XmlUtil.parseStringArray(xpp, eventType, _street, "Street");
						break;
					case "city":
						_city = xpp.nextText();
						break;
					case "state":
						_state = xpp.nextText();
						break;
					case "zip":
						_zip = xpp.nextText();
						break;
					case "country":
						_country = xpp.nextText();
						break;
					default:
						break;
				}
			}
			eventType = xpp.next();
		}
	}

	/**
	 * @return The address as shown to the user: each street line on its own line, then "City, State Zip", then the
	 * country; empty parts are left out. Empty for an empty address.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String line : _street) {
			appendLine(sb, line);
		}

		StringBuilder cityLine = new StringBuilder();
		if (!isBlank(_city)) {
			cityLine.append(_city.trim());
		}
		if (!isBlank(_state)) {
			if (cityLine.length() > 0) {
				cityLine.append(", ");
			}
			cityLine.append(_state.trim());
		}
		if (!isBlank(_zip)) {
			if (cityLine.length() > 0) {
				cityLine.append(' ');
			}
			cityLine.append(_zip.trim());
		}
		appendLine(sb, cityLine.toString());
		appendLine(sb, _country);
		return sb.toString();
	}

	private static void appendLine(StringBuilder sb, String line) {
		if (isBlank(line)) {
			return;
		}
		if (sb.length() > 0) {
			sb.append('\n');
		}
		sb.append(line.trim());
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
