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
//This class represents a component[s] associated with a Test result.
//
public class TestComponent implements IParcelable
{
	//
	// Test result componet parcelable creator
	//
	public static final Parcelable.Creator<TestComponent> CREATOR = new Parcelable.Creator<TestComponent>()
	{
		// Android rebuilds components through this creator, which hands the whole parcel to the
		// Parcel constructor.
		public TestComponent createFromParcel(Parcel in)
		{
			return new TestComponent(in);
		}

		public TestComponent[] newArray(int size)
		{
			return new TestComponent[size];
		}
	};

	//
	// Test result component value
	//
	private String _value = "";

	//
	// Test result component html value
	//
	private String _htmlValue = "";

	//
	// Test result component unit
	//
	private String _unit = "";

	//
	// Test result component low
	//
	private String _low = "";

	//
	// Test result component high
	//
	private String _high = "";

	//
	// Test result component reference range
	//
	private String _refRange = "";

	//
	// Test result component flag
	//
	private String _flag = "";

	//
	// Test result component comments
	//
	private String _componentComments = "";

	//
	// Test result component html comments
	//
	private String _htmlComponentComments = "";

	//
	// Test result component name
	//
	private String _name = "";

	//
	// Test result component new display range
	//
	private String _displayRange = "";

	//
	// Test result component numeric high
	//
	private double _numericHigh = Double.NaN;

	//
	// Test result component numeric low
	//
	private double _numericLow = Double.NaN;

	//
	// Test result component numeric value
	//
	private double _numericValue = Double.NaN;

	/**
	 * A new component starts with every text field empty and every numeric field NaN, so NaN
	 * stands for a number that never arrived.
	 */
	public TestComponent()
	{

	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them: eleven strings, then high,
	 * low and value as doubles. Adding or moving a field means changing both methods together.
	 */
	public TestComponent(Parcel in)
	{
		_value = in.readString();
		_htmlValue = in.readString();
		_unit = in.readString();
		_low = in.readString();
		_high = in.readString();
		_refRange = in.readString();
		_flag = in.readString();
		_componentComments = in.readString();
		_htmlComponentComments = in.readString();
		_name = in.readString();
		_displayRange = in.readString();
		_numericHigh = in.readDouble();
		_numericLow = in.readDouble();
		_numericValue = in.readDouble();
	}

	//region Setters/Getters

	//region Component Values

	//
	// Gets the component value
	//
	public String getValue()
	{
		return _value;
	}

	//
	// Sets the component value
	//
	public void setValue(String value)
	{
		// Most text setters store the trimmed form, so a getter returns what was stored with no
		// further work.
		_value = StringUtil.trimmedString(value);
	}

	//
	// Sets the html value
	//
	@SuppressWarnings("unused")
	private void setHtmlValue(String htmlValue)
	{
		// This stores the text as given, untrimmed. Only parse calls it.
		_htmlValue = htmlValue;
	}

	//
	// Gets the html value
	//
	public String getHtmlValue()
	{
		return _htmlValue;
	}

	//
	// Gets the unit
	//
	public String getUnit()
	{
		return _unit;
	}

	//
	// Sets the unit
	//
	public void setUnit(String unit)
	{
		_unit = StringUtil.trimmedString(unit);
	}

	//
	// Gets the low
	//
	public String getLow()
	{
		return _low;
	}

	//
	// Sets the low
	//
	public void setLow(String low)
	{
		_low = StringUtil.trimmedString(low);
	}

	//
	// Gets the high
	//
	public String getHigh()
	{
		return _high;
	}

	//
	// Sets the high
	//
	public void setHigh(String high)
	{
		_high = StringUtil.trimmedString(high);
	}

	//
	// Gets the reference range
	//
	public String getRefRange()
	{
		return _refRange;
	}

	//
	// Sets the reference range
	//
	public void setRefRange(String refRange)
	{
		_refRange = StringUtil.trimmedString(refRange);
	}

	//
	// Gets the flag
	//
	public String getFlag()
	{
		return _flag;
	}

	//
	// Sets the flag
	//
	public void setFlag(String flag)
	{
		_flag = StringUtil.trimmedString(flag);
	}

	//
	// Gets the component comments
	//
	public String getComponentComments()
	{
		// Comments are stored raw and trimmed on every read, so the parcel carries the untrimmed
		// text.
		return StringUtil.trimmedString(_componentComments);
	}

	//
	// Sets the component comments
	//
	public void setComponentComments(String componentComments)
	{
		_componentComments = componentComments;
	}

	//
	// Sets the html component comments
	//
	@SuppressWarnings("unused")
	private void setHtmlComponentComments(String htmlComponentComments)
	{
		_htmlComponentComments = htmlComponentComments;
	}

	//
	// Gets the html component comments
	//
	public String getHtmlComponentComments()
	{
		return _htmlComponentComments;
	}

	//
	// Gets the name
	//
	public String getName()
	{
		return _name;
	}

	//
	// Sets the name
	//
	public void setName(String name)
	{
		_name = StringUtil.trimmedString(name);
	}

	//
	// Gets the new display range
	//
	@SuppressWarnings("unused")
	public String getNewDisplayRange()
	{
		return _displayRange;
	}

	//
	// Gets the numeric high
	//
	public double getNumericHigh()
	{
		return _numericHigh;
	}

	//
	// Sets the numeric high
	//
	public void setNumericHigh(double numericHigh)
	{
		_numericHigh = numericHigh;
	}

	//
	// Gets the numeric low
	//
	public double getNumericLow()
	{
		return _numericLow;
	}

	//
	// Sets the numeric low
	//
	public void setNumericLow(double numericLow)
	{
		_numericLow = numericLow;
	}

	//
	// Gets the numeric value
	//
	public double getNumericValue()
	{
		return _numericValue;
	}

	//
	// Sets the numeric value
	//
	public void setNumericValue(double numericValue)
	{
		_numericValue = numericValue;
	}

	//endregion

	//
	// Calculates and returns a string representing the component reference range.
	//
	public String getDisplayRange()
	{
		// This builds a range from the reference range, low and high. It never reads the
		// DisplayRange value from the feed, which only getNewDisplayRange returns.
		String string = getRefRange();

		// A reference range takes precedence over low and high. Example: ref "" with low "3.5" and
		// high "5.0" gives "3.5-5.0". Low alone gives "3.5", high alone gives its own value, and
		// all three empty gives "".
		if(string.isEmpty())
		{
			String max = getHigh();
			String min = getLow();

			if(!min.isEmpty() && !max.isEmpty())
			{
				string = min + "-" + max;
			}
			else if(!min.isEmpty())
			{
				string = min;
			}
			else if(!max.isEmpty())
			{
				string = max;
			}
		}

		return string;
	}
	/**
	 * This is stored untrimmed and read back only through getNewDisplayRange.
	 */
	public void setDisplayRange(String displayRange)
	{
		_displayRange = displayRange;
	}

	//endregion

	//region Parsing

	//
	// Parses the Test result component information out of the XML feed
	//
	@Override
	public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException
	{
		// Parsing starts on the event after the opening element and continues while
		// XmlUtil.checkParseLoop accepts the event for elementName. Tag names match regardless of
		// case, and unknown tags are skipped.
		int eventType = xpp.next();
		while(XmlUtil.checkParseLoop(xpp, eventType, elementName))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				String key = XmlUtil.getElementNameWithoutNamespace(xpp);
				if(key.equalsIgnoreCase("ComponentComments"))
				{
					// Comments and the reference range pass through fixNewLines, while the other
					// text fields are only trimmed by their setters.
					setComponentComments(StringUtil.fixNewLines(xpp.nextText()));
				}
				else if(key.equalsIgnoreCase("DisplayRange"))
				{
					setDisplayRange(xpp.nextText());
				}
				else if(key.equalsIgnoreCase("Flag"))
				{
					setFlag(xpp.nextText());
				}
				else if(key.equalsIgnoreCase("High"))
				{
					setHigh(xpp.nextText());
				}
				else if(key.equalsIgnoreCase("Low"))
				{
					setLow(xpp.nextText());
				}
				else if(key.equalsIgnoreCase("Name"))
				{
					setName(xpp.nextText());
				}
				else if(key.equalsIgnoreCase("RefRange"))
				{
					setRefRange(StringUtil.fixNewLines(xpp.nextText()));
				}
				else if(key.equalsIgnoreCase("Unit"))
				{
					setUnit(xpp.nextText());
				}
				else if(key.equalsIgnoreCase("Value"))
				{
					setValue(xpp.nextText());
				}
				else if(key.equalsIgnoreCase("NumericHigh"))
				{
					// Numeric text that Double cannot parse, including an empty string, is
					// ignored, and the field keeps its previous value (NaN by default).
					try
					{
						setNumericHigh(Double.valueOf(xpp.nextText()));
					}
					catch(NumberFormatException ex)
					{
					}
				}
				else if(key.equalsIgnoreCase("NumericLow"))
				{
					try
					{
						setNumericLow(Double.valueOf(xpp.nextText()));
					}
					catch(NumberFormatException ex)
					{
					}
				}
				else if(key.equalsIgnoreCase("NumericValue"))
				{
					try
					{
						setNumericValue(Double.valueOf(xpp.nextText()));
					}
					catch(NumberFormatException ex)
					{
					}
				}
				else if(key.equalsIgnoreCase("HtmlValue"))
				{
					setHtmlValue(xpp.nextText());
				}
				else if(key.equalsIgnoreCase("HtmlComments"))
				{
					setHtmlComponentComments(xpp.nextText());
				}

			}
			// nextText leaves the parser on the child's end tag, so this next call moves past it
			// to the following event.
			eventType = xpp.next();

		}
	}

	//endregion

	//region Display state

	//
	// Gets the Test Result flag type from the flag string
	//
	public TestComponentFlagType getFlagType()
	{
		// The match is exact and case-sensitive. "AA" means panic and "A" means abnormal. Anything
		// else, including "" or "a", counts as normal.
		switch(getFlag())
		{
			case "AA":
				return TestComponentFlagType.Panic;
			case "A":
				return TestComponentFlagType.Abnormal;
			default:
				return TestComponentFlagType.Normal;
		}
	}

	//
	// Returns true if the flag type is abnormal or panic.
	//
	public boolean isAbnormal()
	{
		//If the test result is not normal, then return true.
		return getFlagType() != TestComponentFlagType.Normal;
	}

	//endregion

	//region Parcelable Overrides

	@Override
	public int describeContents()
	{
		// A component holds no file descriptors, so there are no special contents to report.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must mirror the Parcel constructor field for field.
		dest.writeString(_value);
		dest.writeString(_htmlValue);
		dest.writeString(_unit);
		dest.writeString(_low);
		dest.writeString(_high);
		dest.writeString(_refRange);
		dest.writeString(_flag);
		dest.writeString(_componentComments);
		dest.writeString(_htmlComponentComments);
		dest.writeString(_name);
		dest.writeString(_displayRange);
		dest.writeDouble(_numericHigh);
		dest.writeDouble(_numericLow);
		dest.writeDouble(_numericValue);
	}

	//endregion
}
