package epic.mychart.android.library.accountsettings;

import android.os.Build;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A device (one installation of an app) registered to the user's account. ThisDevice holds the one
 * for this installation; the others come from the device list service.
 */
public class Device implements IObject
{
    private static final String PN_STATUS_KEY = "epic.mychart.android.library.accountsettings.Device#pnstatus";
    private static final String DEVICE_SAVED_KEY = "epic.mychart.android.library.accountsettings.Device#saved";

    /**
     * Whether push notifications are turned on for a device. The value is what the device
     * services send and receive.
     */
    public enum PnStatus
    {
        OFF(0),
        ON(1);

        private final int _value;

        PnStatus(int value)
        {
            _value = value;
        }

        public int getPnStatus()
        {
            return _value;
        }

        /**
         * Maps a service value to a status. Anything but ON's value (or its name) is OFF.
         */
        static PnStatus fromValue(String value)
        {
            String trimmed = value == null ? "" : value.trim();
            if (trimmed.equals(Integer.toString(ON._value)) || trimmed.equalsIgnoreCase(ON.name()) || trimmed.equalsIgnoreCase("true"))
            {
                return ON;
            }
            return OFF;
        }
    }

    private String _id;
    private String _app;
    private String _name;
    private String _model;
    private String _osVersion;
    private String _pnToken;
    private String _senderId;
    private PnStatus _pnStatus = PnStatus.OFF;

    /**
     * Used by the XML parser for devices of the device list.
     */
    public Device()
    {
    }

    /**
     * Creates the device for this installation.
     */
    public Device(String id, String name, String model)
    {
        _id = id;
        _name = name;
        _model = model;
        _app = MyChartManager.getAppId();
        _osVersion = Build.VERSION.RELEASE;
    }

    //region Storage

    /**
     * Stores the push notification status chosen on this device for the current organization.
     */
    public static void setPnStatusToStorage(PnStatus status)
    {
        Storage.setApplicationInteger(orgKey(PN_STATUS_KEY), status.getPnStatus());
    }

    /**
     * Returns the stored push notification status for the current organization, OFF if none was
     * stored.
     */
    public static PnStatus getPnStatusFromStorage()
    {
        int value = Storage.getApplicationInteger(orgKey(PN_STATUS_KEY), PnStatus.OFF.getPnStatus());
        return value == PnStatus.ON.getPnStatus() ? PnStatus.ON : PnStatus.OFF;
    }

    /**
     * Stores whether this device's push notification status has been saved to the server.
     */
    public static void setDeviceSavedToStorage(boolean saved)
    {
        Storage.setApplicationBoolean(orgKey(DEVICE_SAVED_KEY), saved);
    }

    /**
     * Returns whether this device's push notification status has been saved to the server.
     */
    public static boolean isDeviceSavedToStorage()
    {
        return Storage.getApplicationBoolean(orgKey(DEVICE_SAVED_KEY), false);
    }

    private static String orgKey(String key)
    {
        return Session.getServer() != null ? Session.getServer().getOrgId() + key : key;
    }

    //endregion

    /**
     * Takes over everything the server knows about this installation.
     */
    public void copy(Device device)
    {
        _id = device._id;
        _app = device._app;
        _name = device._name;
        _model = device._model;
        _osVersion = device._osVersion;
        _pnToken = device._pnToken;
        _senderId = device._senderId;
        _pnStatus = device._pnStatus;
    }

    public String getId()
    {
        return _id;
    }

    public String getApp()
    {
        return _app;
    }

    public String getName()
    {
        return _name;
    }

    public String getModel()
    {
        return _model;
    }

    public String getOsVersion()
    {
        return _osVersion;
    }

    public String getPnToken()
    {
        return _pnToken;
    }

    public void setPnToken(String pnToken)
    {
        _pnToken = pnToken;
    }

    public String getSenderId()
    {
        return _senderId;
    }

    public void setSenderId(String senderId)
    {
        _senderId = senderId;
    }

    public PnStatus getPnStatus()
    {
        return _pnStatus;
    }

    public void setPnStatus(PnStatus pnStatus)
    {
        _pnStatus = pnStatus;
    }

    /**
     * Two devices are the same installation when both the device ID and the app ID match.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Device))
        {
            return false;
        }
        Device other = (Device) o;
        return StringUtil.equalIgnoreCase(_id, other._id) && StringUtil.equalIgnoreCase(_app, other._app);
    }

    @Override
    public int hashCode()
    {
        return (_id == null ? 0 : StringUtil.usLowerCase(_id).hashCode()) * 31
                + (_app == null ? 0 : StringUtil.usLowerCase(_app).hashCode());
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
                    case "id":
                        _id = parser.nextText().trim();
                        break;
                    case "appid":
                        _app = parser.nextText().trim();
                        break;
                    case "name":
                    case "devicename":
                        _name = parser.nextText().trim();
                        break;
                    case "model":
                        _model = parser.nextText().trim();
                        break;
                    case "osversion":
                        _osVersion = parser.nextText().trim();
                        break;
                    case "pntoken":
                        _pnToken = parser.nextText().trim();
                        break;
                    case "senderid":
                        _senderId = parser.nextText().trim();
                        break;
                    case "pnstatus":
                        _pnStatus = PnStatus.fromValue(parser.nextText());
                        break;
                    default:
                        break;
                }
            }

            eventType = parser.next();
        }
    }
}
