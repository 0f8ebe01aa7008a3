package epic.mychart.android.library.appointments;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The patient visit guide: a PDF document, sent base64-encoded in the Data element.
 */
public class GetVisitGuideResponse implements IObject
{
    private byte[] _data;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG
                    && XmlUtil.getElementNameWithoutNamespace(parser).equalsIgnoreCase("Data"))
            {
                _data = GenericUtil.decodeBase64String(parser.nextText());
            }
            eventType = parser.next();
        }
    }

    /**
     * @return The bytes of the PDF, or null when none was sent.
     */
    public byte[] getData()
    {
        return _data;
    }
}
