package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A person who can see a message: a name and an account ID. Identity is the ID alone, so lists of
 * viewers compare equal after being parcelled.
 */
public class MessageViewer implements IParcelable
{
    private String _name;
    private String _id;

    /**
     * Creates an empty viewer, to be filled by parse.
     */
    public MessageViewer()
    {
    }

    /**
     * Creates a viewer with the given name and account ID.
     *
     * @param name The name to display for the viewer.
     * @param id The account ID of the viewer.
     */
    public MessageViewer(String name, String id)
    {
        _name = name;
        _id = id;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: name, then ID.
     */
    public MessageViewer(Parcel parcel)
    {
        _name = parcel.readString();
        _id = parcel.readString();
    }

    public String getName()
    {
        return _name;
    }

    public String getId()
    {
        return _id;
    }

    @Override
    public void parse(XmlPullParser parser, String tag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();

        while (XmlUtil.checkParseLoop(parser, eventType, tag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String tagName = XmlUtil.getElementNameWithoutNamespace(parser);
                if (tagName.equalsIgnoreCase("Name"))
                {
                    _name = parser.nextText();
                }
                else if (tagName.equalsIgnoreCase("ID"))
                {
                    _id = parser.nextText();
                }
            }

            eventType = parser.next();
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
        dest.writeString(_name);
        dest.writeString(_id);
    }

    public static final Parcelable.Creator<MessageViewer> CREATOR = new Parcelable.Creator<MessageViewer>()
    {
        @Override
        public MessageViewer createFromParcel(Parcel source)
        {
            return new MessageViewer(source);
        }

        @Override
        public MessageViewer[] newArray(int size)
        {
            return new MessageViewer[size];
        }
    };

    @Override
    public int hashCode()
    {
        return _id == null ? 0 : _id.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof MessageViewer))
        {
            return false;
        }
        MessageViewer other = (MessageViewer) obj;
        return _id == null ? other._id == null : _id.equals(other._id);
    }
}
