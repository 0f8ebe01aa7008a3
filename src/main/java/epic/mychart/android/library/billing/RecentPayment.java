/*
 * Models one past payment, with its date, amount and description, read from XML by parse and moved
 * between components as a Parcelable. parse matches element names in lower case without their
 * namespace until checkParseLoop ends the loop. The parcel constructor reads the date long, the
 * amount string and the description in the same order writeToParcel writes them.
 * RecentPaymentListAdapter shows these values in a list.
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
 * A payment recently made on a billing account.
 */
public class RecentPayment implements IParcelable {
    private Date _date;
    /**
     * Zero by default, so the amount is never null; a blank amount element leaves it at zero.
     */
    private BigDecimal _amount = BigDecimal.ZERO;
    private String _description;

    public static final Parcelable.Creator<RecentPayment> CREATOR = new Parcelable.Creator<RecentPayment>() {
        @Override
        public RecentPayment createFromParcel(Parcel in) {
            return new RecentPayment(in);
        }

        @Override
        public RecentPayment[] newArray(int size) {
            return new RecentPayment[size];
        }
    };

    public RecentPayment() {
    }

    public RecentPayment(Parcel in) {
        // Order must match writeToParcel: date, then amount, then description.
        _date = DateUtil.longToDate(in.readLong());
        _amount = new BigDecimal(in.readString());
        _description = in.readString();
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "date":
                        // The date text goes straight to DateUtil.stringToDate, so blank text is
                        // handled by that method.
                        _date = DateUtil.stringToDate(parser.nextText());
                        break;
                    case "amount":
                        String amount = parser.nextText();
                        // The text is trimmed before parsing, so " 15.00 " becomes 15.00;
                        // non-numeric text throws NumberFormatException.
                        if (!StringUtils.isNullOrWhiteSpace(amount)) {
                            _amount = new BigDecimal(amount.trim());
                        }
                        break;
                    case "description":
                        _description = parser.nextText();
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(DateUtil.dateToLong(_date));
        // toPlainString gives digits with no exponent, and the BigDecimal(String) constructor
        // reads them back as the same value.
        dest.writeString(_amount.toPlainString());
        dest.writeString(_description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Date getDate() {
        return _date;
    }

    public BigDecimal getAmount() {
        return _amount;
    }

    /**
     * @return How the payment was made (e.g. the card or the payer), or null.
     */
    public String getDescription() {
        return _description;
    }
}
