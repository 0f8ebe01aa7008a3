/*
 * Holds a category's ID string, a numeric index, a name and a flag for whether the ID parsed as a
 * number. parse fills it from XML: the text of any Value, Index, ID or ObjectID element goes to
 * setIndex, and the text of a Name element goes to setName. toXML writes the ID and name back out.
 * The Parcel constructor and writeToParcel carry all four fields between components. Equality and
 * hashing use only the ID, so two categories with the same ID but different names are equal.
 */
package epic.mychart.android.library.customobjects;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.INamedItem;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Category implements IParcelable, INamedItem
{

    public static final String CENTER_ALL_LOCATIONS_ID = "#";
    private long index;
    private String ID;
    private String name;
    private boolean isNumericValue;

    public Category()
    {
        // The index stays -1 and isNumericValue stays false until setIndex receives a value that
        // parses as a long.
        index = -1;
        ID = "";
        name = "";
    }

    public Category(Parcel in)
    {
        // Fields are read in the exact order writeToParcel writes them: long, string, string,
        // boolean array. Changing one side without the other misreads every later field.
        index = in.readLong();
        ID = in.readString();
        name = in.readString();
        // The flag travels as a one-element array because writeToParcel uses writeBooleanArray.
        boolean[] arr = new boolean[1];
        in.readBooleanArray(arr);
        isNumericValue = arr[0];
    }

    public String getID()
    {
        return ID;
    }

    public long getIndex()
    {
        return index;
    }

    public void setIndex(String value)
    {
        // The ID is always replaced, but the index and flag change only when parsing succeeds. For
        // example, "12" gives index 12 and a true flag. "abc" then sets the ID to "abc" but leaves
        // index 12 and the true flag as they were.
        ID = value;

        try
        {
            index = Long.parseLong(value);
            isNumericValue = true;
        }
        catch (Exception ex) {}
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public boolean isNumericValue()
    {
        return isNumericValue;
    }

    private static final String VALUE = "Value";
    private static final String NAME = "Name";
    private static final String INDEX = "Index";
    private static final String ID_TAG = "ID";
    private static final String OBJECT_ID = "ObjectID";

    /**
     * Parses through XML and assigns to our object. If value, index, ID or object ID, set the index from the element's text.
     * @param parser The {@link XmlPullParser}.
     * @param parentName The parent element's name.
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void parse(XmlPullParser parser, String parentName) throws XmlPullParserException, IOException, NumberFormatException
    {
        // If more than one of the four ID-like elements appears, each calls setIndex in turn, so
        // the last one read decides the ID.
        for (int event = parser.next(); XmlUtil.checkParseLoop(parser, event, parentName); event = parser.next())
        {
            if (event == XmlPullParser.START_TAG)
            {
                String elementName = XmlUtil.getElementNameWithoutNamespace(parser);
                if (elementName.equals(VALUE) || elementName.equals(INDEX)||
                        elementName.equals(ID_TAG)|| elementName.equals(OBJECT_ID))
                {
                    setIndex(parser.nextText());
                }
                else if (elementName.equals(NAME))
                {
                    setName(parser.nextText());
                }
            }
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>()
    {
        public Category createFromParcel(Parcel in)
        {
            return new Category(in);
        }

        public Category[] newArray(int size)
        {
            return new Category[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(index);
        dest.writeString(ID);
        dest.writeString(name);
        boolean[] arr = {isNumericValue};
        dest.writeBooleanArray(arr);
    }


    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        if (obj == this)
        {
            return true;
        }

        if (obj instanceof Category)
        {
            Category otherCategory = (Category)obj;
            // Only the ID is compared; name, index and the numeric flag are ignored.
            return otherCategory.getID().equals(this.ID);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 5;
        // The hash depends only on the ID so it agrees with equals. For example, an empty ID gives
        // 31 * 5 + 0 = 155.
        result = prime * result + ID.hashCode();
        return result;
    }

    /**
     * Converts this category into its XML representation.
     * @param parentName The name of the parent tag.
     * @param elemnetId The ID of this element.
     * @param sb The xml string builder.
     * @param includeName True if the name should be written, false to write an empty name.
     */
    public void toXML(String parentName, String elemnetId, StringBuilder sb, boolean includeName)
    {
        sb.append(XmlUtil.writeParent(parentName));
        // The ID is written under the caller's element name, not under a fixed tag. When
        // includeName is false, the Name element is still written, but empty.
        sb.append(XmlUtil.writeTag(elemnetId, ID));
        sb.append(XmlUtil.writeTag(NAME, includeName ? name : ""));
        sb.append(XmlUtil.closeParent(parentName));
    }

    public void toXML(String parentName, String elemnetId, StringBuilder sb)
    {
        toXML(parentName, elemnetId, sb, true);
    }


    @Override
    public String toString()
    {
        // Returns the name, which is an empty string until setName or parse assigns one.
        return name;
    }
}
