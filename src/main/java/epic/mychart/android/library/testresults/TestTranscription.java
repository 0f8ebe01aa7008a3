/*
 * Carries the report text of one transcription. parse fills it from the Text child of its element,
 * and the Parcel constructor and writeToParcel move the single string across a Parcel.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//
// This class represents a transcription (report text) of a Test result, plain or HTML.
//
public class TestTranscription implements IParcelable
{
	public static final Parcelable.Creator<TestTranscription> CREATOR = new Parcelable.Creator<TestTranscription>()
	{
		public TestTranscription createFromParcel(Parcel in)
		{
			return new TestTranscription(in);
		}

		public TestTranscription[] newArray(int size)
		{
			return new TestTranscription[size];
		}
	};

	private String _text;

	public TestTranscription()
	{
		// Empty constructor.
	}

	public TestTranscription(Parcel in)
	{
		// Null comes back as null, since readString returns what writeString wrote.
		_text = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_text);
	}

	@Override
	public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException
	{
		int eventType = xpp.next();
		while(XmlUtil.checkParseLoop(xpp, eventType, elementName))
		{
			// The name is compared case-insensitively and without its namespace. Each matching
			// Text element overwrites _text, so the last one wins.
			if(eventType == XmlPullParser.START_TAG && XmlUtil.getElementNameWithoutNamespace(xpp).equalsIgnoreCase("Text"))
			{
				_text = xpp.nextText();
			}

			eventType = xpp.next();
		}
	}

	public String getText()
	{
		return _text;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
}
