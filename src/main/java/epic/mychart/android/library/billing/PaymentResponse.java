/*
 * Carries the outcome of a card payment from an XML reply into Android Parcels. parse reads the
 * result code, amount, authorization code and a nested card until checkParseLoop ends the loop,
 * and it hands the card element to CreditCard.parse. writeToParcel and the parcel constructor pair
 * up by order, with the result status sent as its ordinal and the card as a nested Parcelable.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The result of a payment: how it went, the amount paid, the authorization code and the card
 * charged.
 */
public class PaymentResponse implements IParcelable {

    /**
     * How a payment went. Each is a success: the card was charged.
     */
    public enum ResultStatus {
        Success(0),
        SuccessButFailedToPostToCache(1),
        SuccessButFailedToSaveCreditCard(2);

        private final int _value;

        ResultStatus(int value) {
            _value = value;
        }

        /**
         * Matches the server's numeric code, not the ordinal. An unknown code such as 7 falls back
         * to Success rather than failing.
         */
        static ResultStatus fromValue(int value) {
            for (ResultStatus status : values()) {
                if (status._value == value) {
                    return status;
                }
            }
            return Success;
        }
    }

    /**
     * Stays Success until a non-blank resultcode element is parsed.
     */
    private ResultStatus _resultCode = ResultStatus.Success;
    private String _paymentAmount;
    private String _authorizationCode;
    private CreditCard _card;

    public static final Parcelable.Creator<PaymentResponse> CREATOR = new Parcelable.Creator<PaymentResponse>() {
        @Override
        public PaymentResponse createFromParcel(Parcel in) {
            return new PaymentResponse(in);
        }

        @Override
        public PaymentResponse[] newArray(int size) {
            return new PaymentResponse[size];
        }
    };

    public PaymentResponse() {
    }

    public PaymentResponse(Parcel in) {
        // The parcel holds the ordinal, not the server value: writeToParcel writes ordinal() and
        // this line indexes values(). The two agree only while the order of the constants stays
        // the same, and a value out of range throws ArrayIndexOutOfBoundsException.
        _resultCode = ResultStatus.values()[in.readInt()];
        _paymentAmount = in.readString();
        _authorizationCode = in.readString();
        _card = in.readParcelable(CreditCard.class.getClassLoader());
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "resultcode":
                        String code = parser.nextText();
                        // Blank text keeps Success. " 2 " is trimmed to 2 and maps to
                        // SuccessButFailedToSaveCreditCard, and non-numeric text throws
                        // NumberFormatException.
                        if (!StringUtils.isNullOrWhiteSpace(code)) {
                            _resultCode = ResultStatus.fromValue(Integer.parseInt(code.trim()));
                        }
                        break;
                    case "paymentamount":
                        _paymentAmount = parser.nextText();
                        break;
                    case "authorizationcode":
                        _authorizationCode = parser.nextText();
                        break;
                    case "card":
                        // A fresh CreditCard is made for each card element and parsed with "Card"
                        // as its end tag, so the card's fields never reach this switch.
                        _card = new CreditCard();
                        _card.parse(parser, "Card");
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_resultCode.ordinal());
        dest.writeString(_paymentAmount);
        dest.writeString(_authorizationCode);
        // writeParcelable writes a null card as null and readParcelable returns null for it, so a
        // missing card stays null across a parcel.
        dest.writeParcelable(_card, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ResultStatus getResultCode() {
        return _resultCode;
    }

    /**
     * @return The amount paid, as a decimal number.
     */
    public String getPaymentAmount() {
        return _paymentAmount;
    }

    public String getAuthorizationCode() {
        return _authorizationCode;
    }

    /**
     * @return The card charged, or null if the server did not return it.
     */
    public CreditCard getCard() {
        return _card;
    }
}
