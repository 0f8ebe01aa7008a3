/*
 * Holds the server's reply to an offer response, parsed from XML and able to travel in a Parcel.
 * parse sets the outcome, the offer's resulting status and, when sent and not nil, an Appointment.
 * Fields whose elements are missing keep their defaults: Unknown for both statuses and null for
 * the appointment. The Parcel constructor reads the three fields in the order writeToParcel writes
 * them.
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
 * The server's answer to accepting or declining a wait-list offer: whether the response went
 * through, the offer's status afterwards and, for an accepted offer, the new appointment.
 */
public class RespondToOfferResponse implements IParcelable
{
    /**
     * The outcome of the response.
     */
    public enum ResponseStatus
    {
        Unknown,
        Success,
        Pending,
        Failure;

        /**
         * @param value The status name sent by the server, in any letter case.
         * @return The matching status, or Unknown.
         */
        public static ResponseStatus getEnum(String value)
        {
            // Trims and ignores case, so " success " gives Success; null or an unrecognized word
            // gives Unknown, so getStatus never returns null.
            for (ResponseStatus status : values())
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
    private ResponseStatus _status = ResponseStatus.Unknown;
    /**
     * Uses Offer's own status enum, so the value fits Offer.setStatus directly.
     */
    private Offer.OfferStatus _offerStatus = Offer.OfferStatus.Unknown;
    private Appointment _appointment;
    //endregion

    public RespondToOfferResponse()
    {
    }

    //region Parcelable
    public RespondToOfferResponse(Parcel in)
    {
        // Enums travel as their names; valueOf turns them back and would throw
        // IllegalArgumentException on a name no constant has, which writeToParcel never writes.
        _status = ResponseStatus.valueOf(in.readString());
        _offerStatus = Offer.OfferStatus.valueOf(in.readString());
        // Null when no appointment was parsed; writeParcelable with a null value reads back as
        // null.
        _appointment = in.readParcelable(Appointment.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_status.name());
        dest.writeString(_offerStatus.name());
        dest.writeParcelable(_appointment, flags);
    }

    public static final Parcelable.Creator<RespondToOfferResponse> CREATOR = new Parcelable.Creator<RespondToOfferResponse>()
    {
        @Override
        public RespondToOfferResponse createFromParcel(Parcel in)
        {
            return new RespondToOfferResponse(in);
        }

        @Override
        public RespondToOfferResponse[] newArray(int size)
        {
            return new RespondToOfferResponse[size];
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
                    case "status":
                        // getEnum maps an unknown value to Unknown instead of failing the parse.
                        _status = ResponseStatus.getEnum(parser.nextText());
                        break;
                    case "offerstatus":
                        _offerStatus = Offer.OfferStatus.getEnum(parser.nextText());
                        break;
                    case "appointment":
                        // A nil Appointment element leaves the field null, so getAppointment is
                        // null unless the server sent one.
                        if (!XmlUtil.isNilObject(parser))
                        {
                            _appointment = new Appointment();
                            _appointment.parse(parser, "Appointment");
                        }
                        break;
                }
            }
            eventType = parser.next();
        }
    }
    //endregion

    public ResponseStatus getStatus()
    {
        return _status;
    }

    public Offer.OfferStatus getOfferStatus()
    {
        return _offerStatus;
    }

    public Appointment getAppointment()
    {
        return _appointment;
    }
}
