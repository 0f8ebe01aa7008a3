/*
 * Describes one billing statement: its account, type, date, balance and bill number, and whether
 * it was viewed. It is parsed from XML and passed through Android Parcels. parse matches element
 * names in lower case without their namespace until checkParseLoop ends the loop, and it leaves
 * fields untouched when their elements are absent. The parcel constructor must read exactly what
 * writeToParcel writes, in order: account ID, type ordinal or -1, date as a long, balance string,
 * bill number, then a one-element flag array.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A statement of a billing account, whose PDF can be shown.
 */
public class Statement implements IParcelable {
    private String _accountId;
    /**
     * Null when no accounttype element is given; in that case it is parcelled as -1.
     */
    private BillSummary.BillingAccountType _accountType;
    private Date _date;
    /**
     * Zero by default so getBalance never returns null.
     */
    private BigDecimal _balance = BigDecimal.ZERO;
    private String _billNumber;
    private boolean _viewed;

    public static final Parcelable.Creator<Statement> CREATOR = new Parcelable.Creator<Statement>() {
        @Override
        public Statement createFromParcel(Parcel in) {
            return new Statement(in);
        }

        @Override
        public Statement[] newArray(int size) {
            return new Statement[size];
        }
    };

    public Statement() {
    }

    public Statement(Parcel in) {
        _accountId = in.readString();
        int type = in.readInt();
        // -1 marks a null type. Any other value indexes values() by ordinal, so the order of the
        // constants must be the same on write and read.
        _accountType = type < 0 ? null : BillSummary.BillingAccountType.values()[type];
        _date = DateUtil.longToDate(in.readLong());
        _balance = new BigDecimal(in.readString());
        _billNumber = in.readString();
        boolean[] flags = new boolean[1];
        in.readBooleanArray(flags);
        _viewed = flags[0];
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "accountid":
                        _accountId = parser.nextText();
                        break;
                    case "accounttype":
                        String type = parser.nextText();
                        if (!StringUtils.isNullOrWhiteSpace(type)) {
                            // The server's number goes through fromValue, not through the ordinal
                            // used in the parcel. Blank text leaves the type as it was, and
                            // non-numeric text throws NumberFormatException.
                            _accountType = BillSummary.BillingAccountType.fromValue(Integer.parseInt(type.trim()));
                        }
                        break;
                    case "date":
                        _date = DateUtil.stringToDate(parser.nextText());
                        break;
                    case "balance":
                        String balance = parser.nextText();
                        // Blank text keeps the balance at zero; " 82.10 " is trimmed and parsed as
                        // 82.10.
                        if (!StringUtils.isNullOrWhiteSpace(balance)) {
                            _balance = new BigDecimal(balance.trim());
                        }
                        break;
                    case "billnumber":
                        _billNumber = parser.nextText();
                        break;
                    case "viewed":
                        _viewed = Boolean.parseBoolean(parser.nextText());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_accountId);
        dest.writeInt(_accountType == null ? -1 : _accountType.ordinal());
        dest.writeLong(DateUtil.dateToLong(_date));
        dest.writeString(_balance.toPlainString());
        dest.writeString(_billNumber);
        // The viewed flag is written as a one-element array, which matches the length the
        // constructor reads back.
        dest.writeBooleanArray(new boolean[]{_viewed});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAccountId() {
        return _accountId;
    }

    public BillSummary.BillingAccountType getAccountType() {
        return _accountType;
    }

    public Date getDate() {
        return _date;
    }

    /**
     * @return The balance the statement shows.
     */
    public BigDecimal getBalance() {
        return _balance;
    }

    public String getBillNumber() {
        return _billNumber;
    }

    public boolean isViewed() {
        return _viewed;
    }

    /**
     * The change stays in this object and in any later parcel of it.
     */
    public void setViewed(boolean viewed) {
        _viewed = viewed;
    }
}
