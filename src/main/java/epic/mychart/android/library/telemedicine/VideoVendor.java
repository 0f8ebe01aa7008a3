package epic.mychart.android.library.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The video vendor of a video visit, as sent in the Vendor element of TelemedicineInitialize.
 */
public class VideoVendor implements IParcelable
{
    /**
     * The vendor whose video client is built into the app (see telemedicine.vidyo).
     */
    private static final int VENDOR_ID_VIDYO = 1;

    private int _id = -1;

    public VideoVendor()
    {
    }

    //region Parcelable
    public VideoVendor(Parcel in)
    {
        _id = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(_id);
    }

    public static final Parcelable.Creator<VideoVendor> CREATOR = new Parcelable.Creator<VideoVendor>()
    {
        @Override
        public VideoVendor createFromParcel(Parcel in)
        {
            return new VideoVendor(in);
        }

        @Override
        public VideoVendor[] newArray(int size)
        {
            return new VideoVendor[size];
        }
    };
    //endregion

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG
                    && XmlUtil.getElementNameWithoutNamespace(parser).equalsIgnoreCase("ID"))
            {
                try
                {
                    _id = Integer.parseInt(parser.nextText().trim());
                }
                catch (NumberFormatException nfe)
                {
                    _id = -1;
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * @return Whether the visit can be held in the app with this vendor.
     */
    public boolean isValid()
    {
        return isMobileDeepIntegratedVendor(_id);
    }

    /**
     * @param vendorId A video vendor ID (an appointment's vendorid).
     * @return Whether the vendor's video client is built into the app.
     */
    public static boolean isMobileDeepIntegratedVendor(int vendorId)
    {
        return vendorId == VENDOR_ID_VIDYO;
    }
}
