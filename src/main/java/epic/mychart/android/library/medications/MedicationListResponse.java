/*
 * Parses the medications service's XML into a flat list of medications, a flag that says whether
 * the list was filtered, and a list of groups by organization. parse walks events until endTag and
 * dispatches on the lowercase local name of each start tag. Other elements are not read, but the
 * loop still visits their children.
 */
package epic.mychart.android.library.medications;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The patient's medications as the medications service returns them: one list (older services), or
 * one group per organization (when medications from other organizations are shown).
 */
public class MedicationListResponse implements IObject
{
    /**
     * It starts as an empty list, so a response without a Medications element still returns a
     * list.
     */
    private ObjectList<Medication> _medications = new ObjectList<>();
    private boolean _isFiltered;
    /**
     * It is final and refilled in place, so a list returned earlier by getCommunityMedications
     * shows the newest contents.
     */
    private final List<CommunityMedication> _communityMedications = new ArrayList<>();

    public MedicationListResponse()
    {
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        // This steps past the start tag of the element that parse was called on.
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // The namespace is stripped and the name lowercased, so "IsFiltered" and
                // "isfiltered" match alike.
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)))
                {
                    case "medications":
                        // This replaces rather than appends, so the last Medications element wins.
                        _medications = XmlUtil.parseList(parser, "Medication", "Medications", Medication.class);
                        break;
                    case "isfiltered":
                        // parseBoolean gives true only for "true" in any case; "1" or any other
                        // text gives false.
                        _isFiltered = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "communitymedications":
                        // The list is cleared first, so a repeated CommunityMedications element
                        // replaces rather than adds.
                        _communityMedications.clear();
                        _communityMedications.addAll(XmlUtil.parseList(parser, "CommunityMedication", "CommunityMedications", CommunityMedication.class).getObjectList());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    public ObjectList<Medication> getMedications()
    {
        return _medications;
    }

    public void setMedications(ObjectList<Medication> medications)
    {
        _medications = medications;
    }

    /**
     * @return True if the list leaves out some of the patient's medications.
     */
    public boolean isFiltered()
    {
        return _isFiltered;
    }

    public void setIsFiltered(boolean isFiltered)
    {
        _isFiltered = isFiltered;
    }

    /**
     * @return The medications grouped by organization; empty unless the server grouped them.
     */
    public List<CommunityMedication> getCommunityMedications()
    {
        return _communityMedications;
    }
}
