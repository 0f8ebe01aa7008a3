package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The medications the patient has at one organization: the patient's own, or one linked to it.
 */
public class CommunityMedication implements IParcelable
{
    private final List<Medication> _medications = new ArrayList<>();
    private boolean _isFiltered;
    private boolean _isAdmittedForMedRefill;
    private OrganizationInfo _orgInfo;

    public static final Parcelable.Creator<CommunityMedication> CREATOR = new Parcelable.Creator<CommunityMedication>()
    {
        @Override
        public CommunityMedication createFromParcel(Parcel in)
        {
            return new CommunityMedication(in);
        }

        @Override
        public CommunityMedication[] newArray(int size)
        {
            return new CommunityMedication[size];
        }
    };

    /**
     * Creates an organization with no medications.
     */
    public CommunityMedication()
    {
    }

    /**
     * @param medications The medications at the organization.
     * @param isFiltered  True if the list leaves out some of the patient's medications.
     * @param orgInfo     The organization.
     */
    public CommunityMedication(List<Medication> medications, boolean isFiltered, OrganizationInfo orgInfo)
    {
        _medications.addAll(medications);
        _isFiltered = isFiltered;
        _orgInfo = orgInfo;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public CommunityMedication(Parcel in)
    {
        in.readTypedList(_medications, Medication.CREATOR);
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        _isFiltered = flags[0];
        _isAdmittedForMedRefill = flags[1];
        _orgInfo = in.readParcelable(OrganizationInfo.class.getClassLoader());
    }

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
                    case "orginfo":
                        _orgInfo = new OrganizationInfo();
                        _orgInfo.parse(parser, "OrgInfo");
                        break;
                    case "medications":
                        _medications.clear();
                        _medications.addAll(XmlUtil.parseList(parser, "Medication", "Medications", Medication.class).getObjectList());
                        break;
                    case "isfiltered":
                        _isFiltered = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "isadmittedformedrefill":
                        _isAdmittedForMedRefill = Boolean.parseBoolean(parser.nextText());
                        break;
                }
            }
            eventType = parser.next();
        }

        // Each medication knows the organization it comes from.
        for (Medication medication : _medications)
        {
            medication.setOrganization(_orgInfo);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeTypedList(_medications);
        dest.writeBooleanArray(new boolean[]{_isFiltered, _isAdmittedForMedRefill});
        dest.writeParcelable(_orgInfo, flags);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public List<Medication> getMedications()
    {
        return _medications;
    }

    /**
     * @return True if the list leaves out some of the patient's medications.
     */
    public boolean IsFiltered()
    {
        return _isFiltered;
    }

    /**
     * @return True if the organization reports the patient as admitted, so refills cannot be requested.
     */
    public boolean isAdmittedForMedRefill()
    {
        return _isAdmittedForMedRefill;
    }

    public OrganizationInfo getOrgInfo()
    {
        return _orgInfo;
    }

    public void setOrgInfo(OrganizationInfo orgInfo)
    {
        _orgInfo = orgInfo;
    }
}
