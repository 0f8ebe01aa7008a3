package epic.mychart.android.library.alerts.models;

import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The raw data of one alert as returned by the alerts web service. The factory methods of
 * {@link AlertType} turn it into a typed {@link Alert}.
 */
public class DummyAlert implements IObject {
    private int _patientIndex;
    private AlertType _alertType = AlertType.NONE;
    private int _count;
    private int _priority;
    private AlertInfo _alertInfo = new AlertInfo();

    public DummyAlert() {
    }

    public int getPatientIndex() {
        return _patientIndex;
    }

    public void setPatientIndex(int patientIndex) {
        _patientIndex = patientIndex;
    }

    public AlertType getAlertType() {
        return _alertType;
    }

    public int getCount() {
        return _count;
    }

    public int getPriority() {
        return _priority;
    }

    /**
     * Never null; an alert without info has an empty one.
     */
    public AlertInfo getAlertInfo() {
        return _alertInfo;
    }

    /**
     * Reads the Type (a numeric code or a type name), Count, Priority and AlertInfo children.
     * Element names are matched lower-cased and without namespace.
     */
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();

        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "type":
                        _alertType = parseAlertType(parser.nextText().trim());
                        break;
                    case "count":
                        _count = parseInt(parser.nextText());
                        break;
                    case "priority":
                        _priority = parseInt(parser.nextText());
                        break;
                    case "alertinfo":
                        _alertInfo = new AlertInfo();
                        _alertInfo.parse(parser, "AlertInfo");
                        break;
                    default:
                        break;
                }
            }

            eventType = parser.next();
        }
    }

    private static AlertType parseAlertType(String value) {
        try {
            return AlertType.fromInt(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return AlertType.fromString(value);
        }
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
