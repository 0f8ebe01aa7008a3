package epic.mychart.android.library.appointments;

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

/**
 * An earlier appointment slot offered to a patient on a wait list. Offers are parsed from the
 * Offers list of a {@link WaitListEntry}, which becomes the offer's parent.
 */
public class Offer implements IParcelable, Comparable<Offer>
{
    /**
     * The state of an offer.
     */
    public enum OfferStatus
    {
        Unknown,
        Active,
        Accepted,
        Declined,
        Expired,
        Unavailable,
        Deleted;

        /**
         * @param value The status name sent by the server, in any letter case.
         * @return The matching status, or Unknown.
         */
        public static OfferStatus getEnum(String value)
        {
            for (OfferStatus status : values())
            {
                if (status.name().equalsIgnoreCase(value == null ? "" : value.trim()))
                {
                    return status;
                }
            }
            return Unknown;
        }
    }

    //region Members
    private String _id;
    private String _waitListCSN;
    private OfferStatus _status = OfferStatus.Unknown;
    private Date _expirationInstantUTC;
    private AutoWaitListAppointment _offeredAppointment;
    private RespondingMyChartUser _respondingUser;
    /**
     * Set while a response from this device is on its way to the server.
     */
    private boolean _requestPending;
    /**
     * Set when the server answered that the response is still being processed.
     */
    private boolean _pending;
    /**
     * Not parcelled: the receiver of a parcelled offer finds its entry again by wait list CSN.
     */
    private WaitListEntry _parent;
    //endregion

    public Offer()
    {
    }

    //region Parcelable
    public Offer(Parcel in)
    {
        _id = in.readString();
        _waitListCSN = in.readString();
        _status = OfferStatus.valueOf(in.readString());
        long expiration = in.readLong();
        _expirationInstantUTC = expiration == -1 ? null : new Date(expiration);
        _offeredAppointment = in.readParcelable(AutoWaitListAppointment.class.getClassLoader());
        _respondingUser = in.readParcelable(RespondingMyChartUser.class.getClassLoader());
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        _requestPending = flags[0];
        _pending = flags[1];
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order must match the Parcel constructor.
        dest.writeString(_id);
        dest.writeString(getWaitListCSN());
        dest.writeString(_status.name());
        dest.writeLong(_expirationInstantUTC == null ? -1 : _expirationInstantUTC.getTime());
        dest.writeParcelable(_offeredAppointment, flags);
        dest.writeParcelable(_respondingUser, flags);
        dest.writeBooleanArray(new boolean[] {_requestPending, _pending});
    }

    public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>()
    {
        @Override
        public Offer createFromParcel(Parcel in)
        {
            return new Offer(in);
        }

        @Override
        public Offer[] newArray(int size)
        {
            return new Offer[size];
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
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)))
                {
                    case "id":
                        _id = parser.nextText();
                        break;
                    case "waitlistcsn":
                        _waitListCSN = parser.nextText();
                        break;
                    case "status":
                        _status = OfferStatus.getEnum(parser.nextText());
                        break;
                    case "expirationinstantutc":
                        _expirationInstantUTC = DateUtil.stringToDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "offeredappointment":
                        if (!XmlUtil.isNilObject(parser))
                        {
                            _offeredAppointment = new AutoWaitListAppointment();
                            _offeredAppointment.parse(parser, "OfferedAppointment");
                        }
                        break;
                    case "respondingmychartuser":
                        if (!XmlUtil.isNilObject(parser))
                        {
                            _respondingUser = new RespondingMyChartUser();
                            _respondingUser.parse(parser, "RespondingMyChartUser");
                        }
                        break;
                }
            }
            eventType = parser.next();
        }
    }
    //endregion

    //region Getters / Setters
    public String getId()
    {
        return _id;
    }

    /**
     * @return The CSN of the wait list entry the offer belongs to: the parent's when it has one,
     * otherwise the one parsed or parcelled with the offer.
     */
    public String getWaitListCSN()
    {
        if (_parent != null && !StringUtil.isNullOrEmpty(_parent.getCSN()))
        {
            return _parent.getCSN();
        }
        return _waitListCSN;
    }

    public OfferStatus getStatus()
    {
        return _status;
    }

    public void setStatus(OfferStatus status)
    {
        _status = status;
    }

    public WaitListEntry getParent()
    {
        return _parent;
    }

    public void setParent(WaitListEntry parent)
    {
        _parent = parent;
    }

    public boolean isRequestPending()
    {
        return _requestPending;
    }

    public void setRequestPending(boolean requestPending)
    {
        _requestPending = requestPending;
    }

    public void setPending(boolean pending)
    {
        _pending = pending;
    }

    public RespondingMyChartUser getRespondingUser()
    {
        return _respondingUser;
    }

    public Date getExpirationInstantUTC()
    {
        return _expirationInstantUTC;
    }

    public AutoWaitListAppointment getOfferedAppointment()
    {
        return _offeredAppointment;
    }
    //endregion

    //region Comparison
    /**
     * Offers sort by the time of the offered appointment, earliest first; offers without one go
     * last.
     */
    @Override
    public int compareTo(Offer other)
    {
        Date mine = _offeredAppointment == null ? null : _offeredAppointment.getDateTime();
        Date theirs = other._offeredAppointment == null ? null : other._offeredAppointment.getDateTime();
        if (mine == null || theirs == null)
        {
            return mine == null ? (theirs == null ? 0 : 1) : -1;
        }
        return mine.compareTo(theirs);
    }

    /**
     * Two offers are the same when they have the same ID on the same wait list entry, so a
     * parcelled copy finds the original in a list.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Offer))
        {
            return false;
        }
        Offer other = (Offer) o;
        return equalStrings(_id, other._id) && equalStrings(getWaitListCSN(), other.getWaitListCSN());
    }

    @Override
    public int hashCode()
    {
        String csn = getWaitListCSN();
        return 31 * (_id == null ? 0 : _id.hashCode()) + (csn == null ? 0 : csn.hashCode());
    }

    private static boolean equalStrings(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }
    //endregion
}
