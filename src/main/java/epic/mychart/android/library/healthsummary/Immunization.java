/*
 * Holds one immunization's name and the dates it was given. The parse method fills these from XML,
 * and the object crosses component boundaries as a Parcel. The parcel layout is the name, then the
 * date count, then the dates as a long array of epoch milliseconds. The parcel constructor must
 * read them back in exactly that order.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Object class for immunization data
 */
public class Immunization implements IParcelable
{
    /**
     * Implementation of Parcelable.Creator
     */
    public static final Parcelable.Creator<Immunization> CREATOR = new Parcelable.Creator<Immunization>() {

        @Override
        public Immunization createFromParcel(final Parcel parcel)
        {
            return new Immunization(parcel);
        }

        @Override
        public Immunization[] newArray(final int size)
        {
            return new Immunization[size];
        }
    };

    // The name of the immunization
    private String _name;
    // The dates in which the immunization was given
    private List<Date> _dates;


    //Default constructor
    public Immunization()
    {
        // Starts with an empty list so a new object reports zero dates rather than null, which
        // lets writeToParcel and the list adapter's size check work before parse runs.
        _dates = new ArrayList<>(0);
    }

    /**
     * Constructor that "constructs" from a parcel.
     * It needs to be in the same order in which it was written in @writeToParcel
     * @param parcel
     */
    public Immunization(Parcel parcel)
    {
        _name = parcel.readString();

        // The count written before the array sizes the destination buffer. Parcel.readLongArray
        // needs the buffer length to match the stored length and throws otherwise.
        int numberOfDatesInParcel = parcel.readInt();
        long[] millisOfDates = new long[numberOfDatesInParcel];
        parcel.readLongArray(millisOfDates);
        _dates = new ArrayList<>(millisOfDates.length);

        for(long millis : millisOfDates)
        {
            _dates.add(new Date(millis));
        }
    }

    public void setName(final String value)
    {
        _name = value;
    }

    public String getName()
    {
        return _name;
    }

    public void setDates(final List<Date> value)
    {
        _dates = value;
    }

    public List<Date> getDates()
    {
        return _dates;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Parse the xml that contains an immunization
     * @param parser
     * @param stopTag
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void parse(final XmlPullParser parser, final String stopTag) throws XmlPullParserException, IOException
    {
        // Keeps reading until XmlUtil.checkParseLoop ends the loop for stopTag. Only start tags
        // are examined, and unknown tags are skipped.
        for (int type = parser.next(); XmlUtil.checkParseLoop(parser, type, stopTag); type = parser.next())
        {
            if (type != XmlPullParser.START_TAG) { continue; }

            String tag = XmlUtil.getElementNameWithoutNamespace(parser);

            if (tag.equalsIgnoreCase("Name"))
            {
                setName(parser.nextText());
            }
            else if (tag.equalsIgnoreCase("Dates"))
            {
                String datesStopTag = "Dates";

                List<Date> dates = new ArrayList<>();

                // Starts from the Dates start tag already read and collects each dateTime child
                // until the Dates stop tag. For example, two dateTime children yield a two-entry
                // list. That list replaces any earlier dates rather than adding to them.
                for (int DatesType = type; XmlUtil.checkParseLoop(parser, DatesType, datesStopTag); DatesType = parser.next())
                {
                    if (DatesType == XmlPullParser.START_TAG && XmlUtil.getElementNameWithoutNamespace(parser).equalsIgnoreCase("dateTime"))
                    {
                        Date date = DateUtil.stringToDate(parser.nextText());
                        dates.add(date);
                    }
                }

                setDates(dates);
            }
        }
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i)
    {
        parcel.writeString(_name);

        // For two dates this writes the int 2 and then a two-element array of millisecond values.
        // That mirrors the read order in the parcel constructor.
        parcel.writeInt(_dates.size());
        long[] millisofDates = new long[_dates.size()];
        int j = 0;
        for(Date date : _dates)
        {
            millisofDates[j] = date.getTime();
            j++;
        }
        parcel.writeLongArray(millisofDates);
    }
}
