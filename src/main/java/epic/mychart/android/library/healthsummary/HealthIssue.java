/*
 * Holds one health issue: a name, a date and the organizations it came from. parse fills it from
 * an XML element read with XmlPullParser, and writeToParcel with the Parcel constructor carries it
 * between Android components. isExternal takes its answer from the first organization only.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HealthIssue implements IParcelable
{
    private String _name;
    /**
     * A new instance starts at new Date(0), the epoch, not null. Only setDate(null) or a parcel
     * that holds -1 leaves it null.
     */
    private Date _date;
    /**
     * Writes the name, the date and then the organizations, and the parcel constructor reads them
     * in that order. A null date is written as -1.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(_name);
        parcel.writeLong(_date == null ? -1 : _date.getTime());
        parcel.writeList(_orgInfo);
    }

    /**
     * Both constructors create this list, so isExternal and the adapters can call size on it
     * unless setOrgInfo replaces it with null.
     */
    private List<OrganizationInfo> _orgInfo;
    public HealthIssue()
    {
        _date = new Date(0);
        _orgInfo = new ArrayList<>();
    }
    /**
     * Unlike the no-argument constructor, a stored -1 leaves _date null here instead of the epoch.
     */
    public HealthIssue(Parcel parcel)
    {
        _name = parcel.readString();
        long l = parcel.readLong();
        if(l != -1)
        {
            _date = new Date(l);
        }
        _orgInfo = new ArrayList<>();
        // readList adds into the given list; the class loader lets the parcel rebuild
        // OrganizationInfo objects.
        parcel.readList(_orgInfo, OrganizationInfo.class.getClassLoader());
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public void setDate(Date date)
    {
        _date = date;
    }

    public Date getDate()
    {
        return _date;
    }

    public void setOrgInfo(List<OrganizationInfo> orgInfo)
    {
        _orgInfo = orgInfo;
    }

    public List<OrganizationInfo> getOrgInfo()
    {
        return _orgInfo;
    }

    @Override
    public void parse(XmlPullParser parser, String hostTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, hostTag))
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                // Lower-cased with Locale.US, so case and namespace do not matter. "date" and
                // "datenoted" both set the same field. If both appear, the one read last wins.
                switch (XmlUtil.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US))
                {
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "date":
                        setDate(DateUtil.stringToDate(parser.nextText()));
                        break;
                    case "orginfo":
                        setOrgInfo(XmlUtil.<OrganizationInfo>parseList(parser, "OrganizationInfo", "orgInfo", OrganizationInfo.class).getObjectList());
                        break;
                    case "datenoted":
                        setDate(DateUtil.stringToDate(parser.nextText()));
                        break;
                }
            }

            // nextText and parseList leave the parser at the end of the element they read, so a
            // single next call moves on.
            eventType = parser.next();
        }
    }

    /**
     * With organizations [external A, internal B] the issue counts as external; with none it
     * counts as internal.
     */
    public boolean isExternal()
    {
        if (getOrgInfo().size() > 0)
        {
            return getOrgInfo().get(0).isExternal();
        }

        return false;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Lets Android rebuild HealthIssue objects and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<HealthIssue> CREATOR = new Parcelable.Creator<HealthIssue>()
    {
        @Override
        public HealthIssue createFromParcel(Parcel in)
        {
            return new HealthIssue(in);
        }

        @Override
        public HealthIssue[] newArray(int size)
        {
            return new HealthIssue[size];
        }
    };
}
