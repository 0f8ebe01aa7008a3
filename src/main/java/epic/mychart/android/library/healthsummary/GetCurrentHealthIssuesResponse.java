/*
 * Reads the current health issues response the same way: events are walked up to the end tag, and
 * the healthissues element is handed to XmlUtil.parseList, which builds the HealthIssue objects.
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
 * The body of the ClinicalInfo/currentHealthIssues response: the patient's current health issues,
 * local and from other organizations.
 */
public class GetCurrentHealthIssuesResponse implements IObject
{
    /**
     * Empty until a matching element is read, so a response without one still yields an empty
     * list.
     */
    private List<HealthIssue> _healthIssues = new ArrayList<>();

    public GetCurrentHealthIssuesResponse()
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
                String localName = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser));
                // Only the lowercased name must match. The child items are named
                // CurrentHealthIssue, not HealthIssue, and a later HealthIssues element replaces
                // the earlier list.
                if (localName.equals("healthissues"))
                {
                    _healthIssues = XmlUtil.parseList(parser, "CurrentHealthIssue", "HealthIssues", HealthIssue.class).getObjectList();
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * @return The health issues, never null.
     */
    public List<HealthIssue> getHealthIssues()
    {
        return _healthIssues;
    }
}
