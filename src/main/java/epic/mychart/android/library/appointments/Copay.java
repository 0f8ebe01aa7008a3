/*
 * Holds an appointment's copay and prepay amounts and payment flags, filled either by parse from
 * XML or by the Parcel constructor. Amounts pass through readAmount on both paths, so unreadable
 * or absent text becomes null. Amounts cross a Parcel as plain strings, and the four flags as one
 * boolean array. The Parcel constructor must read in exactly the order writeToParcel writes.
 */
package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.math.BigDecimal;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The copay and prepay amounts of an appointment and whether they can be, or have been, paid.
 * An amount is null when the server sent none.
 */
public class Copay implements IParcelable
{
    //region Members
    private BigDecimal _amount;
    private BigDecimal _amountPaid;
    private BigDecimal _prepayAmount;
    private BigDecimal _amountDiscountedRaw;
    private boolean _isPaid;
    private boolean _authorized;
    private boolean _enablePayment;
    private boolean _askPatient;
    //endregion

    public Copay()
    {
    }

    //region Parcelable
    public Copay(Parcel in)
    {
        // Each amount comes back as text and goes through the same readAmount as XML parsing, so a
        // null written by writeToParcel stays null.
        _amount = readAmount(in.readString());
        _amountPaid = readAmount(in.readString());
        _prepayAmount = readAmount(in.readString());
        _amountDiscountedRaw = readAmount(in.readString());
        // The array length must equal the length writeToParcel wrote (four), so adding a flag
        // means changing both this size and the writer's array.
        boolean[] flags = new boolean[4];
        in.readBooleanArray(flags);
        _isPaid = flags[0];
        _authorized = flags[1];
        _enablePayment = flags[2];
        _askPatient = flags[3];
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order must match the Parcel constructor. A null amount is written as null.
        dest.writeString(_amount == null ? null : _amount.toPlainString());
        // toPlainString keeps the scale, so 12.50 is written as "12.50" and read back as 12.50.
        dest.writeString(_amountPaid == null ? null : _amountPaid.toPlainString());
        dest.writeString(_prepayAmount == null ? null : _prepayAmount.toPlainString());
        dest.writeString(_amountDiscountedRaw == null ? null : _amountDiscountedRaw.toPlainString());
        // Index order here (paid, authorized, enable payment, ask patient) is the order the Parcel
        // constructor reads back from flags[0] to flags[3].
        dest.writeBooleanArray(new boolean[] {_isPaid, _authorized, _enablePayment, _askPatient});
    }

    public static final Parcelable.Creator<Copay> CREATOR = new Parcelable.Creator<Copay>()
    {
        @Override
        public Copay createFromParcel(Parcel in)
        {
            return new Copay(in);
        }

        @Override
        public Copay[] newArray(int size)
        {
            return new Copay[size];
        }
    };
    //endregion

    //region XmlParsing
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Element names are compared lower-cased and without namespace, so "AmountPaid"
                // matches "amountpaid"; unmatched elements are passed over.
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)))
                {
                    case "amount":
                        _amount = readAmount(parser.nextText());
                        break;
                    case "amountpaid":
                        _amountPaid = readAmount(parser.nextText());
                        break;
                    case "prepayamount":
                        _prepayAmount = readAmount(parser.nextText());
                        break;
                    case "amountdiscountedraw":
                        _amountDiscountedRaw = readAmount(parser.nextText());
                        break;
                    case "ispaid":
                        // Boolean.valueOf yields true only for "true" in any case; the text is not
                        // trimmed here, so " true" or an empty element gives false.
                        _isPaid = Boolean.valueOf(parser.nextText());
                        break;
                    case "isauthorized":
                        _authorized = Boolean.valueOf(parser.nextText());
                        break;
                    case "enablepayment":
                        _enablePayment = Boolean.valueOf(parser.nextText());
                        break;
                    case "askpatient":
                        _askPatient = Boolean.valueOf(parser.nextText());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * @return The amount in the text, or null when the text is empty or not a number.
     */
    private static BigDecimal readAmount(String text)
    {
        // Examples: null or "" gives null, " 15.00 " gives 15.00 after trimming, and "abc" gives
        // null through the catch, so callers cannot tell a missing amount from a malformed one.
        if (StringUtil.isNullOrEmpty(text))
        {
            return null;
        }
        try
        {
            return new BigDecimal(text.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
    //endregion

    //region Getters / Setters
    public BigDecimal getAmount()
    {
        return _amount;
    }

    public BigDecimal getAmountPaid()
    {
        return _amountPaid;
    }

    public BigDecimal getPrepayAmount()
    {
        return _prepayAmount;
    }

    /**
     * @return The discount taken off the prepay amount (the original price is the prepay amount
     * plus this).
     */
    public BigDecimal getAmountDiscountedRaw()
    {
        return _amountDiscountedRaw;
    }

    public boolean getIsPaid()
    {
        return _isPaid;
    }

    public boolean isAuthorized()
    {
        return _authorized;
    }

    /**
     * The only setter; it lets a caller change the authorized flag after parsing, and the new
     * value is what writeToParcel then carries.
     */
    public void setAuthorized(boolean authorized)
    {
        _authorized = authorized;
    }

    public boolean isEnablePayment()
    {
        return _enablePayment;
    }

    /**
     * @return Whether the patient is asked first if the visit is work-related before paying.
     */
    public boolean isAskPatient()
    {
        return _askPatient;
    }
    //endregion
}
