/*
 * Holds one addendum to a test result. parse fills the text, signer and signing time from child
 * elements, and the Parcel constructor and writeToParcel carry the same three fields in the same
 * order. Child elements other than these three are passed over.
 */
package epic.mychart.android.library.testresults;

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

//
// This class represents an addendum to a Test result: its text (plain or HTML), who signed it and
// when.
//
public class TestResultAddenda implements IParcelable
{
	public static final Parcelable.Creator<TestResultAddenda> CREATOR = new Parcelable.Creator<TestResultAddenda>()
	{
		public TestResultAddenda createFromParcel(Parcel in)
		{
			return new TestResultAddenda(in);
		}

		public TestResultAddenda[] newArray(int size)
		{
			return new TestResultAddenda[size];
		}
	};

	private String _text;
	private String _signedBy;
	private Date _dateTime;

	public TestResultAddenda()
	{
		// Empty constructor.
	}

	//
	// Reads the fields in the order writeToParcel writes them.
	//
	public TestResultAddenda(Parcel in)
	{
		_text = in.readString();
		_signedBy = in.readString();
		long dateTime = in.readLong();
		// 0 stands for no date, matching how writeToParcel writes a null date.
		_dateTime = dateTime == 0 ? null : new Date(dateTime);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_text);
		dest.writeString(_signedBy);
		// A null date is written as 0 so the long is always present and the reader's sequence
		// stays aligned.
		dest.writeLong(_dateTime == null ? 0 : _dateTime.getTime());
	}

	@Override
	public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException
	{
		int eventType = xpp.next();
		while(XmlUtil.checkParseLoop(xpp, eventType, elementName))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				// Lower-casing the name lets "DateTime", "datetime" and "DATETIME" all match the
				// same case.
				String key = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(xpp));

				switch(key)
				{
					case "text":
						// The text is kept exactly as sent, with no newline changes, since it may
						// be plain or HTML.
						_text = xpp.nextText();
						break;

					case "signedby":
						_signedBy = xpp.nextText();
						break;

					case "datetime":
						// Whatever stringToDate returns for this text is stored as is, and
						// getDateTime returns it unchanged.
						_dateTime = DateUtil.stringToDate(xpp.nextText());
						break;
				}
			}

			eventType = xpp.next();
		}
	}

	public String getText()
	{
		return _text;
	}

	public String getSignedBy()
	{
		return _signedBy;
	}

	//
	// Returns when the addendum was signed
	//
	public Date getDateTime()
	{
		return _dateTime;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
}
