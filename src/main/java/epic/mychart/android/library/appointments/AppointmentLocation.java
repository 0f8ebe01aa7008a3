/*
 * Carries a hospital stay location that is filled either from XML by parse or rebuilt from a
 * Parcel. The Parcel constructor and writeToParcel must handle the same three strings in the same
 * order, and the getters return whatever either path stored, which may be null.
 */
package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The place of a hospital stay (admission or labor and delivery): its name, its address as shown
 * to the patient and its time zone ID.
 */
public class AppointmentLocation implements IParcelable
{
    //region Members
    private String _name;
    private String _addressForDisplay;
    private String _timeZone;
    //endregion

    public AppointmentLocation()
    {
    }

    //region Parcelable
    public AppointmentLocation(Parcel in)
    {
        // Reads in the order writeToParcel writes (name, display address, time zone); swapping
        // either side puts values into the wrong fields.
        _name = in.readString();
        _addressForDisplay = in.readString();
        _timeZone = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_name);
        dest.writeString(_addressForDisplay);
        dest.writeString(_timeZone);
    }

    /**
     * Android uses this creator to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<AppointmentLocation> CREATOR = new Parcelable.Creator<AppointmentLocation>()
    {
        @Override
        public AppointmentLocation createFromParcel(Parcel in)
        {
            return new AppointmentLocation(in);
        }

        @Override
        public AppointmentLocation[] newArray(int size)
        {
            return new AppointmentLocation[size];
        }
    };
    //endregion

    //region XmlParsing
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Names are matched lower-cased without namespace, so "DisplayAddress" and
                // "ns:TimeZone" both match; other elements are passed over until checkParseLoop
                // reports endTag.
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)))
                {
                    case "name":
                        // nextText leaves the parser on this element's end tag, so the next
                        // parser.next() continues after it.
                        _name = parser.nextText();
                        break;
                    case "displayaddress":
                        _addressForDisplay = parser.nextText();
                        break;
                    case "timezone":
                        _timeZone = parser.nextText();
                        break;
                }
            }
            eventType = parser.next();
        }
    }
    //endregion

    public String getName()
    {
        return _name;
    }

    public String getAddressForDisplay()
    {
        return _addressForDisplay;
    }

    /**
     * @return The time zone ID (for example "America/Chicago"), or null.
     */
    public String getTimeZone()
    {
        return _timeZone;
    }
}
