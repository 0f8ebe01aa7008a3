/*
 * Holds one billing account's summary, parsed from the server's XML and passed between screens as
 * a Parcelable. parse lets BillBase handle the elements it shares and reads the account and
 * account type itself. writeToParcel and the Parcel constructor write and read the same fields in
 * the same order: base fields first, then the account, then the type.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The summary of one billing account: the account, its kind and what is due on it.
 */
public class BillSummary extends BillBase {

    /**
     * The kind of a billing account: hospital billing, professional billing or single billing
     * office.
     */
    public enum BillingAccountType {
        HB(0),
        PB(1),
        SBO(2);

        private final int _value;

        BillingAccountType(int value) {
            _value = value;
        }

        /**
         * @return The number the server uses for this kind.
         */
        public int getValue() {
            return _value;
        }

        /**
         * @return The kind with the given number, or null for a number the app does not know.
         */
        public static BillingAccountType fromValue(int value) {
            // Matches on the server number, not the ordinal. 1 gives PB and 7 gives null.
            for (BillingAccountType type : values()) {
                if (type._value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    private Account _account;
    private BillingAccountType _billingAccountType;

    public static final Parcelable.Creator<BillSummary> CREATOR = new Parcelable.Creator<BillSummary>() {
        @Override
        public BillSummary createFromParcel(Parcel in) {
            return new BillSummary(in);
        }

        @Override
        public BillSummary[] newArray(int size) {
            return new BillSummary[size];
        }
    };

    /**
     * Used before parse; the account and type stay null until the XML fills them.
     */
    public BillSummary() {
    }

    public BillSummary(Parcel in) {
        super(in);
        _account = in.readParcelable(Account.class.getClassLoader());
        int type = in.readInt();
        // -1, written for a null type, reads back as null. Other values are ordinals, so
        // reordering the constants would change what a parceled summary reads back as.
        _billingAccountType = type < 0 ? null : BillingAccountType.values()[type];
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Names are lowercased and lose their namespace, so letter case in the XML does
                // not matter. Elements the base class takes are skipped here, and unknown ones are
                // ignored.
                String elementName = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser));
                if (!parseBaseElement(parser, elementName)) {
                    switch (elementName) {
                        case "account":
                            _account = new Account();
                            _account.parse(parser, "Account");
                            break;
                        case "accounttype":
                            String type = parser.nextText();
                            // A blank type leaves the field null. A non-numeric one makes parseInt
                            // throw NumberFormatException, and an unknown number gives null
                            // through fromValue.
                            if (!StringUtils.isNullOrWhiteSpace(type)) {
                                _billingAccountType = BillingAccountType.fromValue(Integer.parseInt(type.trim()));
                            }
                            break;
                    }
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(_account, flags);
        // Must mirror the Parcel constructor: base fields, then the account, then the ordinal or
        // -1.
        dest.writeInt(_billingAccountType == null ? -1 : _billingAccountType.ordinal());
    }

    public Account getAccount() {
        return _account;
    }

    public BillingAccountType getBillingAccountType() {
        return _billingAccountType;
    }
}
