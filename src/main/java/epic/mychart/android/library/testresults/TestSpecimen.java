/*
 * Holds one specimen of a test result, filled either by parse from its XML element or by the
 * Parcel constructor. writeToParcel writes the same three fields in the order the constructor
 * reads them. There are no setters, so values come only from those two paths.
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
// This class represents a specimen collected for a Test result: when it was collected, its source
// (for example "Blood") and its type.
//
public class TestSpecimen implements IParcelable
{
	public static final Parcelable.Creator<TestSpecimen> CREATOR = new Parcelable.Creator<TestSpecimen>()
	{
		public TestSpecimen createFromParcel(Parcel in)
		{
			return new TestSpecimen(in);
		}

		public TestSpecimen[] newArray(int size)
		{
			return new TestSpecimen[size];
		}
	};

	/**
	 * Null until parsed, and null when the element has no CollectionInstant child.
	 */
	private Date _collectionInstant;
	private String _source;
	private String _type;

	public TestSpecimen()
	{
		// Empty constructor.
	}

	//
	// Reads the fields in the order writeToParcel writes them.
	//
	public TestSpecimen(Parcel in)
	{
		// A 0 here stands for a null date, because writeToParcel writes 0 when _collectionInstant
		// is null.
		long collected = in.readLong();
		_collectionInstant = collected == 0 ? null : new Date(collected);
		_source = in.readString();
		_type = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Writing 0 for a null date keeps the long slot present, so the reads that follow stay in
		// step.
		dest.writeLong(_collectionInstant == null ? 0 : _collectionInstant.getTime());
		dest.writeString(_source);
		dest.writeString(_type);
	}

	@Override
	public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException
	{
		// Parsing starts at the event after the element's start tag and goes on until
		// XmlUtil.checkParseLoop returns false for elementName.
		int eventType = xpp.next();
		while(XmlUtil.checkParseLoop(xpp, eventType, elementName))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				// Names are lowercased and stripped of their namespace, so "CollectionInstant" and
				// "collectionInstant" both match the lowercase case labels.
				String key = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(xpp));

				switch(key)
				{
					case "collectioninstant":
						// nextText reads the element's text and stops on its end tag, and the
						// xpp.next() at the bottom of the loop moves past it.
						_collectionInstant = DateUtil.stringToDate(xpp.nextText());
						break;

					case "source":
						_source = xpp.nextText();
						break;

					case "type":
						_type = xpp.nextText();
						break;
				}
			}

			eventType = xpp.next();
		}
	}

	//
	// Returns when the specimen was collected, or null if unknown
	//
	public Date getCollectionInstant()
	{
		return _collectionInstant;
	}

	public String getSource()
	{
		return _source;
	}

	public String getType()
	{
		return _type;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
}
