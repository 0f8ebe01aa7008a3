/*
 * Reads the allergies response by walking parser events up to the end tag and handing the matching
 * element to XmlUtil.parseList, which builds the Allergy objects.
 */
package epic.mychart.android.library.healthsummary;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The body of the ClinicalInfo/allergies response: the patient's allergies, local and from other
 * organizations.
 */
public class GetAllergiesResponse implements IObject
{
    /**
     * Starts as an empty list, so a response with no allergies element still yields a list.
     */
    private List<Allergy> _allergies = new ArrayList<>();

    public GetAllergiesResponse()
    {
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Names are compared lowercased, so Allergies and ALLERGIES both match; a later
                // matching element replaces the earlier list.
                String localName = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser));
                if (localName.equals("allergies"))
                {
                    // Each Allergy child becomes one item, read until the closing Allergies tag.
                    _allergies = XmlUtil.parseList(parser, "Allergy", "Allergies", Allergy.class).getObjectList();
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * @return The allergies, never null.
     */
    public List<Allergy> getAllergies()
    {
        return _allergies;
    }
}
