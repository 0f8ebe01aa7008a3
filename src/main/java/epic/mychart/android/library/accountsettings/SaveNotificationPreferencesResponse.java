/*
 * Holds the two flags read from a save-preferences reply: parse walks the XML events after the
 * current position until XmlUtil.checkParseLoop stops at endTag, and the getters then return what
 * it found.
 */
package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The result of the savePreferencesReview service (root element PreferencesReviewAlertResponse,
 * children Successful and PhoneValid).
 */
public class SaveNotificationPreferencesResponse implements IObject
{
    private boolean _successful;
    /**
     * Starts true, so a reply without a PhoneValid element counts as a valid phone, while a
     * missing Successful element leaves _successful false.
     */
    private boolean _phoneValid = true;

    public SaveNotificationPreferencesResponse()
    {
    }

    public boolean isSuccessful()
    {
        return _successful;
    }

    public boolean isPhoneValid()
    {
        return _phoneValid;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();

        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Names are compared without namespace and lower-cased, so "Successful" and
                // "SUCCESSFUL" match alike; Boolean.parseBoolean turns any text other than "true"
                // (case ignored) into false.
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)))
                {
                    case "successful":
                        _successful = Boolean.parseBoolean(parser.nextText().trim());
                        break;
                    case "phonevalid":
                        _phoneValid = Boolean.parseBoolean(parser.nextText().trim());
                        break;
                    default:
                        break;
                }
            }

            eventType = parser.next();
        }
    }
}
