package epic.mychart.android.library.alerts;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.SparseStringArray;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class which represents raw alert data as integer-keyed string values.
 */
public class AlertInfo implements IParcelable {
    /**
     * All possible keys for AlertInfo data.
     */
    public enum AlertInfoKey {
        UNKNOWN(0), // Reserved for empty or unknown key-values

        KEY(1), // The group key to store a collection of keys in this AlertInfo object
        NAME(2), // The name of the alert
        DATETIME_ISO(3), // The main date time associated with this alert
        PROVIDER_NAME(4), // The provider associated with this alert
        DESCRIPTION(5), // The description of the alert
        VISIT_TYPE(6), // The visit type associated with this alert
        SUBJECT(7), // The subject or topic associated with this alert
        DEPARTMENT(8), // The end user facing dept. associated with this alerts appointment/provider
        DUE_DATETIME_ISO(9), // The task due date associated with this alert
        OVERRIDE(10), // Override of a default value
        QNR_AVAILABLE_DATE_ISO(11), // The available date of a questionnaire associated with this alert
        IS_DOT_NET(12), // An internal value deciding which messaging stack to forward the user to
        TELEMEDICINE_CAN_BEGIN(13), // A value indicating if a telemedicine video visit can begin
        SMS_ACTIVE(14), // Whether short-text message alerts have been enabled for patient
        ALL_EMAIL_ENABLED(15), // Whether the user has opted in to all alerts for e-mail
        ALL_TEXT_ENABLED(16), // Whether the user has opted in to all alerts for text
        EMAIL(17), // The e-mail address to send to alerts to
        PHONE(18), // The phone number to send notifications to
        NotificationPreferencesCauses(19), // The causes/reasons why the notification preferences alert should be shown

        NUMBER_OF_DAY(100), // The value will be used to format the alert info value
        ACCOUNT(101), // The name of the bill
        ACCOUNT_NAME(102),//A friendly name that the user can give to the account so they can identify it between their other accounts
        GUARANTOR_COUNT(103),//The number of guarantors that are going to be billed under this account
        AMOUNT_DUE(104),//The patient overall statement balance due for this account
        CREDIT_CARD_LAST_FOUR(105),//The last four digits of the credit card that will be used to bill this account
        CREDIT_CARD_BRAND(106),//The brand of the credit card that will be used to bill this account
        NUMBER_OF_QNR_DUE_SOON(107), // The number of questionnaires due soon used for the formatting the value in the alert

        IS_OVERDUE(200), // Whether this task is overdue

        VIDEO_VISIT_REMOTE_ORGANIZATION_NAME(300),//The name of an additional vendor for video visits
        VIDEO_VISIT_REMOTE_ORGANIZATION_ID(301),//The organization id of an additional vendor for video visits

        // App-only values that won't be sent by API
        APP_FORMATTED_DATE(-10), // App-only. Optional. Set iff alert date should be displayed a pre-formatted value
        /**
         * Negative codes such as this one and APP_FORMATTED_DATE are never stored by parse, which
         * drops keys below 0. They can only be set through setValue.
         */
        APP_WEBONLY_PATIENT_COUNT(-20), // The number of patients represented in the web-only alert.
        APP_WEBONLY_PATIENT_NAMES(-21); // A string describing the names of the patients represented in the web-only alert.

        /**
         * This number is both the storage key and the key read from XML. Changing it silently
         * remaps data already received or parceled.
         */
        private int _value;

        AlertInfoKey(int val) {
            _value = val;
        }

        int getIntValue() {
            return _value;
        }
    }

    /**
     * Keyed by the raw integer rather than by the enum, so parsed pairs whose key matches no
     * constant are still stored and carried through parceling.
     */
    private final SparseStringArray _alertInfo;

    public AlertInfo() {
        _alertInfo = new SparseStringArray();
    }

    /**
     * Must read the same single parcelable that writeToParcel writes.
     */
    protected AlertInfo(Parcel in) {
        _alertInfo = (SparseStringArray) in.readParcelable(SparseStringArray.class.getClassLoader());
    }

    public String getProviderName() {
        String providerName = getValue(AlertInfoKey.PROVIDER_NAME);
        // Blank names become "" rather than null, and HTML is stripped from the rest.
        return StringUtils.isNullOrWhiteSpace(providerName) ? "" : StringUtil.removeHTML(providerName);
    }

    public String getSubject() {
        String subject = getValue(AlertInfoKey.SUBJECT);
        return StringUtils.isNullOrWhiteSpace(subject) ? "" : StringUtil.removeHTML(subject);
    }

    public String getValue(AlertInfoKey key) {
        // Only this accessor allows for a null map; setValue and isEmpty use it directly.
        return (_alertInfo != null) ? _alertInfo.get(key.getIntValue()) : null;
    }

    public void setValue(AlertInfoKey key, String value) {
        // Overwrites any value already held for this key.
        _alertInfo.put(key.getIntValue(), value);
    }

    public boolean isEmpty() {
        return _alertInfo.size() == 0;
    }

    public static final Parcelable.Creator<AlertInfo> CREATOR = new Parcelable.Creator<AlertInfo>() {
        @Override
        public AlertInfo createFromParcel(Parcel in) {
            return new AlertInfo(in);
        }

        @Override
        public AlertInfo[] newArray(int size) {
            return new AlertInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(_alertInfo, flags);
    }

    @Override
    public void parse(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException {
        int type = parser.next();

        // Pairs are matched by element name wherever they appear, and every other start tag is
        // ignored.
        while (XmlUtil.checkParseLoop(parser, type, namespace)) {
            if (type == XmlPullParser.START_TAG) {
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "keyvalueofintstring":
                        // These defaults mean a pair missing its Key or Value element fails the
                        // check below and is dropped.
                        String value = "";
                        int key = -1;

                        // Move to the first element inside of this KeyValue object
                        type = parser.next();
                        if (type == XmlPullParser.START_TAG) {
                            if (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)).equals("key")) {
                                // Integer.valueOf throws NumberFormatException on a non-numeric
                                // key, which ends the whole parse rather than skipping the pair.
                                key = Integer.valueOf(parser.nextText());
                            }

                            // Now walk forward until we get to the Value tag
                            type = parser.next();
                            // This skips text and the Key end tag. Stopping at END_DOCUMENT keeps
                            // a truncated document from looping forever.
                            while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                                type = parser.next();
                            }

                            // We should now be at the value tag. Get the value.
                            if (type == XmlPullParser.START_TAG
                                    && StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)).equals("value")) {
                                // If the next start tag is not Value, value stays empty and the
                                // pair is discarded.
                                value = parser.nextText();
                            }
                        }

                        // Only add the key if it's a valid key => value pair
                        if (key > -1 && !StringUtil.isNullOrEmpty(value)) {
                            _alertInfo.put(key, value);
                        }
                        break;
                    default:
                        break;
                }
            }

            // After a complete pair, nextText has left the parser on the Value end tag, so this
            // advances past it before the loop re-checks.
            type = parser.next();
        }
    }
}
