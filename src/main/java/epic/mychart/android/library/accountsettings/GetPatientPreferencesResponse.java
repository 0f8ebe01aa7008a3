/*
 * Holds the email address and phone number read from a service XML reply, both starting empty
 * rather than null. parse reads events until XmlUtil.checkParseLoop stops the loop for the given
 * end tag. It copies the trimmed text of matching child elements, and a later match overwrites an
 * earlier one. The setters let callers replace either value after parsing.
 */
package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The notification contact information returned by the getPatientPreferences service
 * (root element GetPrefsResponse, children Email and Phone).
 */
public class GetPatientPreferencesResponse implements IObject
{
    private String _emailAddress = "";
    private String _phoneNumber = "";

    public GetPatientPreferencesResponse()
    {
    }

    public String getEmailAddress()
    {
        return _emailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        _emailAddress = emailAddress;
    }

    public String getPhoneNumber()
    {
        return _phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        _phoneNumber = phoneNumber;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();

        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Names are lower-cased in a US locale with any namespace prefix removed, so
                // "Email", "EMAIL" and a prefixed "EmailAddress" all match.
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)))
                {
                    case "email":
                    case "emailaddress":
                        // nextText returns the element's text and leaves the parser on its end
                        // tag, so the following next call moves past the element.
                        _emailAddress = parser.nextText().trim();
                        break;
                    case "phone":
                    case "phonenumber":
                        _phoneNumber = parser.nextText().trim();
                        break;
                    default:
                        break;
                }
            }

            eventType = parser.next();
        }
    }
}
