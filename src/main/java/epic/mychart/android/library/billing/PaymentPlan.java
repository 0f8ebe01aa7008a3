/*
 * Holds a bill's payment plan, parsed from XML and passed through Android Parcels. parse fills the
 * overdue flag, the amount due and the next due date, matching element names in lower case without
 * their namespace until checkParseLoop ends the loop. writeToParcel and the parcel constructor
 * must keep the same order: flag array, amount string, then date as a long. hasPositiveAmountDue
 * is the only derived value.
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
 * The payment plan of a bill: what is due next, by when, and whether a payment is overdue.
 */
public class PaymentPlan implements IParcelable {
    private boolean _overdue;
    /**
     * Zero until an amountdue element with text arrives, so the amount is never null and
     * hasPositiveAmountDue is false for a plan sent without an amount.
     */
    private BigDecimal _amountDue = BigDecimal.ZERO;
    private Date _nextPaymentDueDate;

    public static final Parcelable.Creator<PaymentPlan> CREATOR = new Parcelable.Creator<PaymentPlan>() {
        @Override
        public PaymentPlan createFromParcel(Parcel in) {
            return new PaymentPlan(in);
        }

        @Override
        public PaymentPlan[] newArray(int size) {
            return new PaymentPlan[size];
        }
    };

    public PaymentPlan() {
    }

    public PaymentPlan(Parcel in) {
        // The flag travels as a one-element boolean array, and readBooleanArray needs an array of
        // the length that was written.
        boolean[] flags = new boolean[1];
        in.readBooleanArray(flags);
        _overdue = flags[0];
        // writeToParcel stores toPlainString, so the text is plain digits with no exponent and
        // BigDecimal(String) reads back the same value.
        _amountDue = new BigDecimal(in.readString());
        // The due date crosses the parcel as a long made by DateUtil.dateToLong and is turned back
        // into a date by longToDate.
        _nextPaymentDueDate = DateUtil.longToDate(in.readLong());
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "isoverdue":
                        _overdue = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "amountdue":
                        String amount = parser.nextText();
                        // Blank text keeps the previous amount. " 40.00 " is trimmed and parsed as
                        // 40.00, while text that is not a number throws NumberFormatException.
                        if (!StringUtils.isNullOrWhiteSpace(amount)) {
                            _amountDue = new BigDecimal(amount.trim());
                        }
                        break;
                    case "nextpaymentduedate":
                        String date = parser.nextText();
                        if (!StringUtils.isNullOrWhiteSpace(date)) {
                            _nextPaymentDueDate = DateUtil.stringToDate(date);
                        }
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[]{_overdue});
        dest.writeString(_amountDue.toPlainString());
        dest.writeLong(DateUtil.dateToLong(_nextPaymentDueDate));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isOverdue() {
        return _overdue;
    }

    /**
     * @return True if more than zero is due on the plan.
     */
    public boolean hasPositiveAmountDue() {
        // signum ignores scale, so 0.00 counts as zero and 0.01 as positive; a negative amount
        // also gives false.
        return _amountDue.signum() > 0;
    }

    public Date getNextPaymentDueDate() {
        return _nextPaymentDueDate;
    }
}
