package epic.mychart.android.library.billing;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The patient's paperless billing state and what the sign-up asks for: the email address and phone
 * number on file, which of them may be used, and whether a notification must be chosen.
 */
public class PaperlessBillingSignupSettings implements IObject {
    private PaperlessStatus _paperlessStatus = PaperlessStatus.NotSignedUp;
    private String _patientEmail;
    private String _patientPhone;
    private boolean _emailAllowed;
    private boolean _phoneAllowed;
    private boolean _ticklerSignUpRequired;

    public PaperlessBillingSignupSettings() {
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "paperlessstatus":
                        _paperlessStatus = PaperlessStatus.fromID(parser.nextText());
                        break;
                    case "patientemail":
                        _patientEmail = parser.nextText();
                        break;
                    case "patientphone":
                        _patientPhone = parser.nextText();
                        break;
                    case "emailallowed":
                        _emailAllowed = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "phoneallowed":
                        _phoneAllowed = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "ticklersignuprequired":
                        _ticklerSignUpRequired = Boolean.parseBoolean(parser.nextText());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    public PaperlessStatus getPaperlessStatus() {
        return _paperlessStatus;
    }

    public String getPatientEmail() {
        return _patientEmail;
    }

    public String getPatientPhone() {
        return _patientPhone;
    }

    /**
     * @return True if statements may be announced by email.
     */
    public boolean isEmailAllowed() {
        return _emailAllowed;
    }

    /**
     * @return True if statements may be announced by text message.
     */
    public boolean isPhoneAllowed() {
        return _phoneAllowed;
    }

    /**
     * @return True if signing up requires choosing at least one way to be told of new statements.
     */
    public boolean isTicklerSignUpRequired() {
        return _ticklerSignUpRequired;
    }
}
