package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A questionnaire the patient is to fill in before an appointment ({@code <Questionnaire><IsFilled/></Questionnaire>}).
 */
public class Questionnaire implements IParcelable
{
	public static final Parcelable.Creator<Questionnaire> CREATOR = new Parcelable.Creator<Questionnaire>() {
		public Questionnaire createFromParcel(Parcel in) {
			return new Questionnaire(in);
		}

		public Questionnaire[] newArray(int size) {
			return new Questionnaire[size];
		}
	};

	private boolean _filled;

	public Questionnaire() {
	}

	public Questionnaire(Parcel in) {
		boolean[] arr = new boolean[1];
		in.readBooleanArray(arr);
		_filled = arr[0];
	}

	/**
	 * @return True if the patient has already filled in the questionnaire.
	 */
	public boolean isFilled() {
		return _filled;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBooleanArray(new boolean[] {_filled});
	}

	/**
	 * Reads the IsFilled element ("true" in any case means filled); other elements are skipped.
	 */
	@Override
	public void parse(XmlPullParser xpp, final String endTag) throws XmlPullParserException, IOException {
		int eventType = xpp.next();
		while (XmlUtil.checkParseLoop(xpp, eventType, endTag)) {
			if (eventType == XmlPullParser.START_TAG && XmlUtil.getElementNameWithoutNamespace(xpp).equalsIgnoreCase("IsFilled")) {
				_filled = Boolean.parseBoolean(xpp.nextText().trim());
			}
			eventType = xpp.next();
		}
	}
}
