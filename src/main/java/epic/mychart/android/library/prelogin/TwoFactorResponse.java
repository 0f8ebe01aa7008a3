package epic.mychart.android.library.prelogin;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class to represent various responses from two factor authentication web service calls.
 *
 */
class TwoFactorResponse implements IObject {

    private SendStatus _sendStatus;
    private ValidateStatus _validateStatus;

    public TwoFactorResponse() {
    }

    /**
     * Reads SendCodeStatus and ValidateCodeStatus elements, matching names case-insensitively and
     * without namespace. A status whose element is absent stays null.
     */
    @Override
    public void parse(XmlPullParser xpp, final String sourceTag) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        while (XmlUtil.checkParseLoop(xpp, eventType, sourceTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = XmlUtil.getElementNameWithoutNamespace(xpp);
                if (elementName.equalsIgnoreCase("SendCodeStatus")) {
                    // The status may be a number or an enum name: "1" and "CODESENT" both give
                    // CODESENT. An unmatched number gives UNKNOWN. An unmatched or differently
                    // cased name makes valueOf throw IllegalArgumentException.
                    String statusText = xpp.nextText();
                    try {
                        _sendStatus = SendStatus.getEnum(Integer.parseInt(statusText));
                    }
                    catch (NumberFormatException ignore) {
                        _sendStatus = SendStatus.valueOf(statusText);
                    }
                }
                else if (elementName.equalsIgnoreCase("ValidateCodeStatus")) {
                    String statusText = xpp.nextText();
                    try {
                        _validateStatus = ValidateStatus.getEnum(Integer.parseInt(statusText));
                    }
                    catch (NumberFormatException ignore) {
                        _validateStatus = ValidateStatus.valueOf(statusText);
                    }
                }
            }
            eventType = xpp.next();
        }
    }

    SendStatus getSendStatus() {
        return _sendStatus;
    }

    ValidateStatus getValidateStatus() {
        return _validateStatus;
    }

    /**
     * Represents the possible results of validating a two factor code.
     */
    @SuppressWarnings("unused")
    enum ValidateStatus {
        /***
         * Unknown validation status.
         */
        UNKNOWN(0),
        /***
         * The two factor code was successfully validated.
         */
        SUCCESS(1),
        /***
         * The two factor code was not validated correctly.
         */
        FAILURE(2),
        /***
         * The provided two factor code could not be validated because the account
         * is now disabled.
         */
        ACCOUNTDISABLED(3),
        /***
         * The provided two factor code could not be validated because the server was unable to obtain a lock.
         */
        COULDNOTOBTAINLOCK(4),
        /***
         * The provided two factor code is expired.
         */
        EXPIRED(5);

        private final int _value;

        ValidateStatus(final int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Searches by value rather than by ordinal, because the values need not be contiguous.
         * Unmatched input gives UNKNOWN, never null.
         */
        public static ValidateStatus getEnum(final int input) {
            for (ValidateStatus value : values()) {
                if (value.getValue() == input) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Represents the possible results of sending a two factor code.
     */
    @SuppressWarnings("unused")
    enum SendStatus {
        /***
         * Unknown send status.
         */
        UNKNOWN(0),
        /***
         * The code was successfully sent.
         */
        CODESENT(1),
        /***
         * A two factor code was not sent because the device is already trusted.
         */
        DEVICEISTRUSTED(2),
        /***
         * No two factor destinations are available for the account.
         */
        NODESTINATIONS(3),
        /***
         * Another/other failure.
         */
        OTHERFAILURE(99);

        private final int _value;

        SendStatus(final int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        public static SendStatus getEnum(final int input) {
            for (SendStatus value : values()) {
                if (value.getValue() == input) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }
}
