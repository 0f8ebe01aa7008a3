/*
 * Holds one allergy record: its name, date, id, type, reactions, update comments, update status
 * and the organizations it came from. parse fills the fields from an XML element read with
 * XmlPullParser. writeToParcel and the Parcel constructor carry the record between Android
 * components, so the two must write and read the fields in the same order. isExternal judges the
 * source from the first organization only.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class that represents an allergy
 */
public class Allergy implements IParcelable
{
    /**
     * Starts as UNKNOWN, so an allergy parsed without a type element, or with an empty one, still
     * has a type for the list icon.
     */
    private AllergyType _type = AllergyType.UNKNOWN;
    private Date _date;
    private String _name;
    private String _id;
    private String _updateComments;
    private int _updateStatus;
    /**
     * Created at declaration because the Parcel constructor reads into this existing list, and the
     * list adapter calls size on it.
     */
    private List<String> _reactions = new ArrayList<>();
    private List<OrganizationInfo> _orgInfo;

    public Allergy()
    {
        _orgInfo = new ArrayList<>();
    }

    /**
     * Reads in the order writeToParcel writes: date, name, reactions, id, type value, update
     * comments, update status, organizations. A stored date of -1 leaves _date null.
     */
    public Allergy(Parcel parcel)
    {
        long time = parcel.readLong();
        if(time != -1)
        {
            _date = new Date(time);
        }
        _name = parcel.readString();
        // readStringList adds into the list that is passed in, which is why _reactions must
        // already exist here.
        parcel.readStringList(_reactions);
        _id = parcel.readString();
        _type = AllergyType.getType(parcel.readInt());
        _updateComments = parcel.readString();
        _updateStatus = parcel.readInt();
        // A fresh list is needed because readList adds into the given list; the class loader lets
        // the parcel rebuild OrganizationInfo objects.
        _orgInfo = new ArrayList<>();
        parcel.readList(_orgInfo, OrganizationInfo.class.getClassLoader());
    }

    public void setDate(Date date)
    {
        _date = date;
    }

    public Date getDate()
    {
        return _date;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public void setOrgInfo(List<OrganizationInfo> orgInfo)
    {
        _orgInfo = orgInfo;
    }

    public List<OrganizationInfo> getOrgInfo()
    {
        return _orgInfo;
    }

    public void setReactions(List<String> reactions)
    {
        _reactions = reactions;
    }

    public List<String> getReactions()
    {
        return _reactions;
    }

    public AllergyType getAllergyType() {
        return _type;
    }

    @Override
    public void parse(XmlPullParser parser, String hostTag) throws XmlPullParserException, IOException
    {
        // Moves past the host element's start tag, then handles events until
        // XmlUtil.checkParseLoop stops the loop for hostTag.
        int eventType = parser.next();

        while (XmlUtil.checkParseLoop(parser, eventType, hostTag))
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                // The element name loses its namespace and is lower-cased, so <Name> and <ns:name>
                // both reach the "name" case; names that match no case are passed over.
                String localName = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser));
                switch (localName)
                {
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "date":
                        setDate(DateUtil.stringToDate(parser.nextText()));
                        break;
                    case "orginfo":
                        setOrgInfo(XmlUtil.<OrganizationInfo>parseList(parser, "OrganizationInfo","orgInfo",OrganizationInfo.class).getObjectList());
                        break;
                    case "id":
                        _id = parser.nextText();
                        break;
                    case "type":
                        // An empty or whitespace value keeps the current type. A value such as "3"
                        // becomes AllergyType.getType(3), and a non-numeric value makes
                        // Integer.valueOf throw NumberFormatException.
                        String type = parser.nextText();
                        if (!(StringUtils.isNullOrWhiteSpace(type))) {
                            _type = AllergyType.getType(Integer.valueOf(type));
                        }
                        break;
                    case "updatecomments":
                        _updateComments = parser.nextText();
                        break;
                    case "updatestatus":
                        // Same rule as type: blank keeps the current status, 0 by default, and
                        // non-numeric text throws NumberFormatException.
                        String update = parser.nextText();
                        if (!(StringUtils.isNullOrWhiteSpace(update))) {
                            _updateStatus = Integer.valueOf(update);
                        }
                        break;
                    case "reactions":

                        // The reaction strings under the Reactions element go into a new list that
                        // replaces the whole current list.
                        ArrayList<String> reactions = new ArrayList<>();
                        XmlUtil.parseStringArray(parser, eventType, reactions, "Reactions");
                        setReactions(reactions);
                        break;
                }
            }

            // nextText and the list parsers leave the parser at the end of the element they
            // consumed, so one next call per pass is enough.
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // A null date is written as -1, and the Parcel constructor turns it back into null.
        parcel.writeLong(_date == null ? -1 : _date.getTime());
        parcel.writeString(_name);
        parcel.writeStringList(_reactions);
        parcel.writeString(_id);
        // The type travels as its int value and is rebuilt with AllergyType.getType on the other
        // side.
        parcel.writeInt(_type.getValue());
        parcel.writeString(_updateComments);
        parcel.writeInt(_updateStatus);
        parcel.writeList(_orgInfo);
    }

    /**
     * Only the first organization counts. With organizations [external A, internal B] the result
     * is true; with none it is false.
     */
    public boolean isExternal()
    {
        if (getOrgInfo().size() > 0)
        {
            return getOrgInfo().get(0).isExternal();
        }

        return false;
    }

    /**
     * Lets Android rebuild Allergy objects and arrays from a Parcel. createFromParcel delegates to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<Allergy> CREATOR = new Parcelable.Creator<Allergy>()
    {
        @Override
        public Allergy createFromParcel(Parcel in)
        {
            return new Allergy(in);
        }

        @Override
        public Allergy[] newArray(int size)
        {
            return new Allergy[size];
        }
    };
}
