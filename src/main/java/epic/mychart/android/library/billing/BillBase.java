package epic.mychart.android.library.billing;

import android.os.Parcel;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.math.BigDecimal;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * What every bill has: the amount due and, when payments are spread, the payment plan.
 */
public abstract class BillBase implements IParcelable {
    private BigDecimal _amountDue = BigDecimal.ZERO;
    private PaymentPlan _paymentPlan;

    protected BillBase() {
    }

    /**
     * Reads the fields in the order {@link #writeToParcel(Parcel, int)} writes them.
     */
    protected BillBase(Parcel in) {
        _amountDue = new BigDecimal(in.readString());
        _paymentPlan = in.readParcelable(PaymentPlan.class.getClassLoader());
    }

    /**
     * Reads an element of the bill itself, with the parser on its start tag.
     *
     * @param elementName The name of the element, lower case.
     * @return True if the element was one of the bill's.
     */
    protected boolean parseBaseElement(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        switch (elementName) {
            case "amountdue":
                String amount = parser.nextText();
                if (!StringUtils.isNullOrWhiteSpace(amount)) {
                    _amountDue = new BigDecimal(amount.trim());
                }
                return true;
            case "paymentplan":
                if (!XmlUtil.isNilObject(parser)) {
                    _paymentPlan = new PaymentPlan();
                    _paymentPlan.parse(parser, "PaymentPlan");
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_amountDue.toPlainString());
        dest.writeParcelable(_paymentPlan, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return The amount due on the bill.
     */
    public BigDecimal getAmountDue() {
        return _amountDue;
    }

    /**
     * @return The payment plan, or null when the bill has none.
     */
    public PaymentPlan getPaymentPlan() {
        return _paymentPlan;
    }
}
