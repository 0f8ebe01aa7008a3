/*
 * Parses a pharmacy's ID, name, phone and address from XML and carries them across a Parcel as
 * four strings in a fixed order. Identity rests on the ID alone: equals and hashCode both use only
 * _id. Two pharmacies with the same ID but different names or addresses are therefore equal and
 * hash alike in sets and maps. toString returns the name, so a list of pharmacies can display it
 * directly.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A pharmacy that fills a medication. Two pharmacies are equal when their IDs are.
 */
public class Pharmacy implements IParcelable
{
    /**
     * A field stays null when its element is absent from the XML.
     */
    private String _id;
    private String _name;
    private String _phone;
    private String _address;

    /**
     * Android uses CREATOR to rebuild a Pharmacy from a Parcel, through the Parcel constructor.
     */
    public static final Parcelable.Creator<Pharmacy> CREATOR = new Parcelable.Creator<Pharmacy>()
    {
        @Override
        public Pharmacy createFromParcel(Parcel in)
        {
            return new Pharmacy(in);
        }

        @Override
        public Pharmacy[] newArray(int size)
        {
            return new Pharmacy[size];
        }
    };

    public Pharmacy()
    {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public Pharmacy(Parcel in)
    {
        // These are four readString calls in writeToParcel's order; reordering either side would
        // swap fields, such as name and phone.
        _id = in.readString();
        _name = in.readString();
        _phone = in.readString();
        _address = in.readString();
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Names are matched without namespace and in lowercase, so "Name" and "name" fill
                // the same field.
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)))
                {
                    case "id":
                        // nextText returns the element's text, or "" for an empty element.
                        _id = parser.nextText();
                        break;
                    case "name":
                        _name = parser.nextText();
                        break;
                    case "phone":
                        _phone = parser.nextText();
                        break;
                    case "address":
                        _address = parser.nextText();
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_phone);
        dest.writeString(_address);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public String getID()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public String getPhone()
    {
        return _phone;
    }

    /**
     * @return The address, which may span several lines.
     */
    public String getAddress()
    {
        return _address;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof Pharmacy))
        {
            return false;
        }
        String otherId = ((Pharmacy) obj)._id;
        // Two pharmacies with null IDs count as equal.
        return _id == null ? otherId == null : _id.equals(otherId);
    }

    @Override
    public int hashCode()
    {
        // This matches equals: a null ID hashes to 0, so equal pharmacies always give the same
        // hash.
        return _id == null ? 0 : _id.hashCode();
    }

    /**
     * The name, so a list of pharmacies can be shown as is.
     */
    @Override
    public String toString()
    {
        // This is null when no name was parsed.
        return _name;
    }
}
