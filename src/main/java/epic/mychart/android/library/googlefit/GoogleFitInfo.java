package epic.mychart.android.library.googlefit;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * What the server reports about fitness data for the patient's flowsheets: the row types that data
 * could be synced into, and the devices already linked to the patient's account.
 */
public class GoogleFitInfo implements IObject
{
    private int[] _availableRowTypes = new int[0];
    private final List<String> _linkedDevices = new ArrayList<>();

    public GoogleFitInfo()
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
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)))
                {
                    case "availablerowtypes":
                        List<Integer> rowTypes = new ArrayList<>();
                        XmlUtil.parseIntegerArray(parser, eventType, rowTypes, "AvailableRowTypes");
                        _availableRowTypes = new int[rowTypes.size()];
                        for (int i = 0; i < rowTypes.size(); i++)
                        {
                            _availableRowTypes[i] = rowTypes.get(i);
                        }
                        break;
                    case "linkeddevices":
                        XmlUtil.parseStringArray(parser, eventType, _linkedDevices, "LinkedDevices");
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * @return The row types that fitness data can be synced into.
     */
    public int[] getAvailableRowTypes()
    {
        return _availableRowTypes;
    }

    /**
     * @return The names of the devices linked to the patient's account.
     */
    public List<String> getLinkedDevices()
    {
        return _linkedDevices;
    }
}
