/*
 * Holds the result of a TelemedicineInitialize call and can be sent between components through a
 * Parcel. The default constructor sets placeholder values: empty key, Undefined streaming status,
 * UNDEFINED reason, and new vendor and error objects. parse then fills these in from the XML
 * children of the enclosing element, and it hands vendor and error elements to those objects' own
 * parse methods. writeToParcel and the Parcel constructor must keep the same field order. isValid
 * combines the parsed status, vendor validity and key.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents values returned from TelemedicineInitialize
 */
public class InitVideoResponse implements IParcelable
{
    /**
     * Final, so parse fills this object in place through _vendor.parse rather than replacing it;
     * the same holds for _error.
     */
    private final VideoVendor _vendor;

    //
    // Successfully parsed members:

    private String _videoVisitKey;
    /**
     * Stays null after the default constructor until parse or setStatus sets it; writeToParcel
     * maps that null to Undefined.
     */
    private Status _status;
    private VideoStreamStatus _streamingStatus;
    private final VideoError _error;
    private boolean _canJoinVideoVisit = false;
    private TelemedicineCannotJoinReason _cannotJoinReason;

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the Parcel
     * constructor.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<InitVideoResponse> CREATOR =
            new Parcelable.Creator<InitVideoResponse>()
            {
                @Override
                public InitVideoResponse createFromParcel(Parcel source)
                {
                    return new InitVideoResponse(source);
                }

                @Override
                public InitVideoResponse[] newArray(int size)
                {
                    return new InitVideoResponse[size];
                }
            };

    public InitVideoResponse()
    {
        super();
        _streamingStatus = VideoStreamStatus.Undefined;
        _videoVisitKey = "";
        _vendor = new VideoVendor();
        _error = new VideoError();
        _cannotJoinReason = TelemedicineCannotJoinReason.UNDEFINED;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: vendor, key, status, streaming
     * status, error, join flag, reason. Changing one side without the other shifts every field
     * after the change.
     */
    public InitVideoResponse(Parcel source)
    {
        super();
        _vendor = (VideoVendor) source.readParcelable(VideoVendor.class.getClassLoader());
        _videoVisitKey = source.readString();
        _status = Status.getEnum(source.readInt());
        _streamingStatus = VideoStreamStatus.getEnum(source.readInt());
        _error = (VideoError) source.readParcelable(VideoError.class.getClassLoader());
        // The join flag travels as a one-element boolean array, which matches writeToParcel.
        boolean[] canJoinVideoVisit = new boolean[1];
        source.readBooleanArray(canJoinVideoVisit);
        _canJoinVideoVisit = canJoinVideoVisit[0];
        _cannotJoinReason = TelemedicineCannotJoinReason.getEnum(source.readInt());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(_vendor, flags);
        dest.writeString(_videoVisitKey);
        // A status that was never parsed is null here. Writing Undefined's value, -1, means the
        // reader's Status.getEnum(-1) gives Undefined back instead of failing.
        dest.writeInt(_status == null ? Status.Undefined.getValue() : _status.getValue());
        dest.writeInt(_streamingStatus.getValue());
        dest.writeParcelable(_error, flags);
        boolean[] canJoinVideoVisit = new boolean[1];
        canJoinVideoVisit[0] = _canJoinVideoVisit;
        dest.writeBooleanArray(canJoinVideoVisit);
        dest.writeInt(_cannotJoinReason.getValue());
    }

    /**
     * Parses the response.
     * Updates the member variables with the result.
     *
     * @param parser      XmlPullParser
     * @param elementName name of the element enclosing the response
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException
    {
        // Advances past the enclosing start tag first. The loop runs for as long as
        // XmlUtil.checkParseLoop returns true for the current event and elementName.
        int eventType = parser.next();

        while (XmlUtil.checkParseLoop(parser, eventType, elementName))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Names are compared without namespace and ignoring case. Start tags with other
                // names are not consumed, and the loop simply moves on to the next event.
                String childName = XmlUtil.getElementNameWithoutNamespace(parser);

                if (childName.equalsIgnoreCase("StreamingStatus"))
                {
                    setStreamingStatus(VideoStreamStatus.getEnum(parser.nextText()));
                }
                else if (childName.equalsIgnoreCase("vendor"))
                {
                    _vendor.parse(parser, childName);
                }
                else if (childName.equalsIgnoreCase("VideoVisitKey"))
                {
                    setVideoVisitKey(parser.nextText());
                }
                else if (childName.equalsIgnoreCase("Status"))
                {
                    setStatus(Status.getEnum(parser.nextText()));
                }
                else if (childName.equalsIgnoreCase("error"))
                {
                    _error.parse(parser, childName);
                }
                else if (childName.equalsIgnoreCase("CanJoinVideoVisit"))
                {
                    // Boolean.parseBoolean gives true only for "true" in any case; any other text,
                    // such as "1", gives false.
                    setCanJoinVideoVisit(Boolean.parseBoolean(parser.nextText()));
                }
                else if (childName.equalsIgnoreCase("CannotJoinReason"))
                {
                    setCannotJoinReason(TelemedicineCannotJoinReason.getEnum(parser.nextText()));
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * Sets _videoVisitKey field.
     *
     * @param key Unique key available from parsing TelemedicineInitialize call response.
     */
    public void setVideoVisitKey(String key)
    {
        _videoVisitKey = key;
    }

    private void setCanJoinVideoVisit(Boolean canJoinVideoVisit)
    {
        _canJoinVideoVisit = canJoinVideoVisit;
    }

    public boolean canJoinVideoVisit()
    {
        return _canJoinVideoVisit;
    }

    private void setCannotJoinReason(TelemedicineCannotJoinReason reason)
    {
        _cannotJoinReason = reason;
    }

    public TelemedicineCannotJoinReason getCannotJoinReason()
    {
        return _cannotJoinReason;
    }

    /**
     * Gets _videoVisitKey field.
     *
     * @return Unique key available from parsing TelemedicineInitialize call response.
     */
    public String getVideoVisitKey()
    {
        return _videoVisitKey;
    }

    public Status getStatus()
    {
        return _status;
    }

    public void setStatus(Status status)
    {
        _status = status;
    }

    /**
     * Needs all three conditions. For example, status Successful with a valid vendor but a key of
     * "  " still returns false, because whitespace-only keys are rejected.
     */
    public boolean isValid()
    {
        return _status == Status.Successful && _vendor.isValid() && !StringUtils.isNullOrWhiteSpace(_videoVisitKey);
    }

    public VideoStreamStatus getStreamingStatus()
    {
        return _streamingStatus;
    }

    public void setStreamingStatus(VideoStreamStatus status)
    {
        _streamingStatus = status;
    }

    public VideoVendor getVendor()
    {
        return _vendor;
    }

    public VideoError getError()
    {
        return _error;
    }

    /**
     * Maps the numeric reason codes sent by the server. For example, "3" gives CONFERENCE_FULL,
     * while "5" or "" gives UNDEFINED.
     */
    public enum TelemedicineCannotJoinReason
    {
        NONE(0),
        OUTSIDE_WINDOW(1),
        ECHECK_IN_INCOMPLETE(2),
        CONFERENCE_FULL(3),
        UNDEFINED(-1);

        private int _value;

        TelemedicineCannotJoinReason(int value)
        {
            _value = value;
        }

        public static TelemedicineCannotJoinReason getEnum(String value)
        {
            try
            {
                // Integer.valueOf throws NumberFormatException for null as well as for non-numeric
                // text, so both cases land in the catch and give UNDEFINED.
                return getEnum(Integer.valueOf(value));
            }
            catch (NumberFormatException nfe)
            {
                // Value can be empty string or invalid int
                return UNDEFINED;
            }
        }

        public static TelemedicineCannotJoinReason getEnum(int value)
        {
            // Linear search over every constant. An input of -1 matches UNDEFINED itself, which is
            // the same result as no match.
            for (TelemedicineCannotJoinReason status : values())
            {
                if (status._value == value)
                {
                    return status;
                }
            }
            return UNDEFINED;
        }

        public int getValue()
        {
            return _value;
        }
    }

    /**
     * Only 0 and 1 map to real outcomes, and every other code gives Undefined. Undefined's own
     * value, -1, also maps back to Undefined, so a Parcel round trip keeps it.
     */
    public enum Status
    {
        Undefined(-1),
        Unsuccessful(0),
        Successful(1);

        private int _value;

        Status(int value)
        {
            _value = value;
        }

        public static Status getEnum(String value)
        {
            try
            {
                return getEnum(Integer.valueOf(value));
            }
            catch (NumberFormatException nfe)
            {
                return Undefined;
            }
        }

        public static Status getEnum(int value)
        {
            switch (value)
            {
                case 0:
                    return Unsuccessful;
                case 1:
                    return Successful;
                default:
                    return Undefined;
            }
        }

        public int getValue()
        {
            return _value;
        }
    }
}
