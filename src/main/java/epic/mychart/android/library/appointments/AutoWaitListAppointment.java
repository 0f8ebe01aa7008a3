/*
 * Holds one auto wait list appointment: its identifier, date and time, visit type, providers, and
 * a time zone taken from the date text. parse fills it from XML, and it moves between components
 * as a Parcelable. writeToParcel and the Parcel constructor must keep the same field order: csn,
 * time in milliseconds, visit type, provider list, time zone ID. getTimeZone prefers the first
 * provider's department zone and falls back to the zone parsed from the ISO 8601 text.
 */
package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents an autowaitlist appointment
 */
public class AutoWaitListAppointment implements IParcelable
{
    private String _csn;
    private Date _dateTime;
    private Category _visitType;
    /**
     * Filled by readTypedList in the parcel constructor and by addAll in parse; getProviders
     * returns this same list.
     */
    private final ArrayList<Provider> _providers = new ArrayList<>();
    /**
     * Taken from the datetime text; getTimeZone uses it only when the first provider has no
     * department zone.
     */
    private TimeZone _parsedTimeZone;

    public AutoWaitListAppointment()
    {
    }

    /**
     * Constructs an AutoWaitListAppointment from a Parcel
     *
     * @param in The data to parse
     */
    public AutoWaitListAppointment(Parcel in)
    {
        _csn = in.readString();
        long timeParcel = in.readLong();
        // writeToParcel writes -1 for a missing date, so any value at or below zero leaves
        // _dateTime null.
        if (timeParcel > 0)
        {
            _dateTime = new Date(timeParcel);
        }
        _visitType = in.readParcelable(Category.class.getClassLoader());
        in.readTypedList(_providers, Provider.CREATOR);

        String parsedTimeZoneString = in.readString();
        // An empty string means no zone, matching what writeToParcel writes for a null zone.
        if (!StringUtil.isNullOrEmpty(parsedTimeZoneString))
        {
            _parsedTimeZone = TimeZone.getTimeZone(parsedTimeZoneString);
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_csn);
        // A null date is written as -1, which the constructor reads back as null.
        dest.writeLong(_dateTime == null ? -1: _dateTime.getTime());
        dest.writeParcelable(_visitType, flags);
        dest.writeTypedList(_providers);

        // Writes the zone ID, or an empty string when there is no zone.
        dest.writeString(_parsedTimeZone == null ? "" : _parsedTimeZone.getID());
    }

    public static final Parcelable.Creator<AutoWaitListAppointment> CREATOR = new Parcelable.Creator<AutoWaitListAppointment>()
    {
        @Override
        public AutoWaitListAppointment createFromParcel(Parcel in)
        {
            return new AutoWaitListAppointment(in);
        }

        @Override
        public AutoWaitListAppointment[] newArray(int size)
        {
            return new AutoWaitListAppointment[size];
        }
    };

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        // Moves past the current tag and reads events until XmlUtil.checkParseLoop reports endTag;
        // elements with other names fall through the switch and are ignored.
        int eventType = xpp.next();

        while (XmlUtil.checkParseLoop(xpp, eventType, endTag))
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                // Names are matched in lowercase and without namespace, so VisitType and visittype
                // hit the same case.
                String elementName = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(xpp));

                switch(elementName)
                {
                    case "csn":
                        setCsn(xpp.nextText());
                        break;
                    case "visittype":
                        _visitType = new Category();
                        _visitType.parse(xpp, "VisitType");
                        break;
                    case "providers":
                        // Appends the parsed Provider elements to any providers already held
                        // rather than replacing them.
                        _providers.addAll(XmlUtil.parseList(xpp, "Provider", "Providers", Provider.class).getObjectList());
                        break;
                    case "datetime":
                        // The same text gives both the instant and the zone it was written in.
                        String snapTime = xpp.nextText();
                        setDateTime(DateUtil.stringToDate(snapTime, DateUtil.DateFormatType.ISO_8601));
                        _parsedTimeZone = DateUtil.parseTimeZoneFromIso8601String(snapTime);
                        break;
                }
            }

            eventType = xpp.next();
        }
    }

    String getCsn()
    {
        return _csn;
    }

    private void setCsn(String csn)
    {
        _csn = csn;
    }

    Date getDateTime()
    {
        return _dateTime;
    }

    private void setDateTime(Date dateTime)
    {
        _dateTime = dateTime;
    }

    public ArrayList<Provider> getProviders()
    {
        return _providers;
    }

    public String getVisitTypeName()
    {
        return _visitType.getName();
    }

    public Provider getProvider()
    {
        // Returns the first provider, or null when the list is empty; getTimeZone builds on this.
        return !_providers.isEmpty() ? _providers.get(0) : null;
    }

    public TimeZone getTimeZone()
    {
        Provider provider = getProvider();
        // For example, if the first provider's department has a zone, that zone is returned; if
        // there are no providers, or no department or zone, the parsed zone is returned, which may
        // itself be null.
        TimeZone timeZone = provider != null && provider.getDepartment() != null ? provider.getDepartment().getTimeZone() : null;

        return timeZone == null ? _parsedTimeZone : timeZone;
    }
}
