/*
 * Holds the name of the user who answered an offer, read from XML or moved in a Parcel as a single
 * string.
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
 * The user who answered a wait-list offer (the patient or one of their proxies).
 */
public class RespondingMyChartUser implements IParcelable
{
    //region Members
    private String _name;
    //endregion

    public RespondingMyChartUser()
    {
    }

    //region Parcelable
    public RespondingMyChartUser(Parcel in)
    {
        // The only field, so the Parcel holds just this string, possibly null.
        _name = in.readString();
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
    }

    public static final Parcelable.Creator<RespondingMyChartUser> CREATOR = new Parcelable.Creator<RespondingMyChartUser>()
    {
        @Override
        public RespondingMyChartUser createFromParcel(Parcel in)
        {
            return new RespondingMyChartUser(in);
        }

        @Override
        public RespondingMyChartUser[] newArray(int size)
        {
            return new RespondingMyChartUser[size];
        }
    };
    //endregion

    //region XmlParsing
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        // Starts one event past the opening tag and keeps going while XmlUtil.checkParseLoop,
        // given endTag, allows it.
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Only a Name element, in any letter case, is read; every other element is passed
                // over by the loop, and a response without Name leaves the name null.
                if ("name".equals(StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))))
                {
                    _name = parser.nextText();
                }
            }
            eventType = parser.next();
        }
    }
    //endregion

    public String getName()
    {
        // Null when no Name element was parsed.
        return _name;
    }
}
