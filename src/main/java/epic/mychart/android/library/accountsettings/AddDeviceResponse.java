package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The result of the device add service (root element AddDeviceResponse, children Status and
 * AuthenticationToken). The token is what passcode and fingerprint login present later.
 */
public class AddDeviceResponse implements IObject
{
    /**
     * The outcome of adding the device, by the value the service sends.
     */
    public enum Status
    {
        UNKNOWN(0),
        ADD_DEVICE_SUCCEEDED(1),
        ADD_DEVICE_FAILED(2);

        private final int _value;

        Status(int value)
        {
            _value = value;
        }

        /**
         * Maps the service value (a number or a constant name) to a status; anything else is
         * UNKNOWN.
         */
        static Status fromValue(String value)
        {
            for (Status status : values())
            {
                if (Integer.toString(status._value).equals(value) || status.name().equalsIgnoreCase(value))
                {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    private Status _status = Status.UNKNOWN;
    private String _authenticationToken;

    public AddDeviceResponse()
    {
    }

    public Status getStatus()
    {
        return _status;
    }

    public String getAuthenticationToken()
    {
        return _authenticationToken;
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
                    case "status":
                        _status = Status.fromValue(parser.nextText().trim());
                        break;
                    case "authenticationtoken":
                        _authenticationToken = parser.nextText().trim();
                        break;
                    default:
                        break;
                }
            }

            eventType = parser.next();
        }
    }
}
