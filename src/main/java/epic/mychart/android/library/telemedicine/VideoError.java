/*
 * Reads the ID child of an error element into a VideoErrorID and carries that ID across a Parcel
 * as its integer code. Both parse and the Parcel constructor go through getEnum, which never
 * returns null, so getErrorID always yields a member and any unknown code becomes Undefined.
 */
package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Why a video visit could not be started, as sent in the Error element of TelemedicineInitialize.
 */
public class VideoError implements IParcelable
{
    /**
     * The error codes the app reacts to.
     */
    public enum VideoErrorID
    {
        /**
         * Undefined is written to a parcel as -1, and getEnum(-1) maps it back to Undefined.
         */
        Undefined(-1),
        PatientAlreadyConnected(1);

        private final int _value;

        VideoErrorID(int value)
        {
            _value = value;
        }

        /**
         * Text that is not a number, or a number that matches no member, gives Undefined.
         */
        public static VideoErrorID getEnum(String value)
        {
            // The trim lets " 1 " parse as 1, giving PatientAlreadyConnected. Null input makes
            // trim throw a NullPointerException, which is caught here, so null also gives
            // Undefined.
            try
            {
                return getEnum(Integer.parseInt(value.trim()));
            }
            catch (NumberFormatException | NullPointerException ex)
            {
                return Undefined;
            }
        }

        public static VideoErrorID getEnum(int value)
        {
            // This is a linear scan over the members. For example, 1 matches
            // PatientAlreadyConnected, and 2 matches nothing, so it falls through to Undefined.
            for (VideoErrorID id : values())
            {
                if (id._value == value)
                {
                    return id;
                }
            }
            return Undefined;
        }

        public int getValue()
        {
            return _value;
        }
    }

    /**
     * It starts as Undefined, so a response with no ID element still leaves a non-null member.
     */
    private VideoErrorID _errorID = VideoErrorID.Undefined;

    public VideoError()
    {
    }

    //region Parcelable
    public VideoError(Parcel in)
    {
        // Reads the int code that writeToParcel writes and maps it back through getEnum.
        _errorID = VideoErrorID.getEnum(in.readInt());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(_errorID.getValue());
    }

    public static final Parcelable.Creator<VideoError> CREATOR = new Parcelable.Creator<VideoError>()
    {
        @Override
        public VideoError createFromParcel(Parcel in)
        {
            return new VideoError(in);
        }

        @Override
        public VideoError[] newArray(int size)
        {
            return new VideoError[size];
        }
    };
    //endregion

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        // Reads events until checkParseLoop reports the closing endTag. If the element holds
        // several ID elements, the last one wins.
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG
                    && XmlUtil.getElementNameWithoutNamespace(parser).equalsIgnoreCase("ID"))
            {
                // nextText consumes the text up to the ID's end tag, so the next() below moves
                // past it.
                _errorID = VideoErrorID.getEnum(parser.nextText());
            }
            eventType = parser.next();
        }
    }

    public VideoErrorID getErrorID()
    {
        return _errorID;
    }
}
