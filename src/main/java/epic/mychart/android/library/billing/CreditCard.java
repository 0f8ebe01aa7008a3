/*
 * Holds a stored payment card that is filled from XML by parse and passed between Android
 * components as a Parcelable. parse reads child elements until checkParseLoop sees the end tag,
 * matching each name in lower case without its namespace; unknown elements are skipped, and fields
 * with no element keep their earlier values. The parcel constructor reads the fields back in the
 * exact order writeToParcel writes them: brand, holder name, expiry month, expiry year, last four
 * digits, then the integer ID.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A payment card kept for the patient. The brand's ID is "1" to "5" (see
 * {@link BillingUtils#getImageResource(int)}); the EVP ID is the server's ID of the stored card.
 */
public class CreditCard implements IParcelable {
    /**
     * Non-null by default, so getBrand has a value even when the XML holds no brand element; parse
     * replaces it with a fresh Category for each brand element.
     */
    private Category _brand = new Category();
    private String _cardHolderName;
    private String _expirationMonth;
    private String _expirationYear;
    private String _lastFourDigits;
    /**
     * Stays 0 when the evpid element is missing or blank.
     */
    private int _evpID;

    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };

    public CreditCard() {
    }

    /**
     * Must read the same types in the same order as writeToParcel; changing one side without the
     * other shifts every later field.
     */
    public CreditCard(Parcel in) {
        _brand = in.readParcelable(Category.class.getClassLoader());
        _cardHolderName = in.readString();
        _expirationMonth = in.readString();
        _expirationYear = in.readString();
        _lastFourDigits = in.readString();
        _evpID = in.readInt();
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "brand":
                        _brand = new Category();
                        // Hands parsing to Category with "Brand" as its end tag, so the brand's
                        // child elements are read there and not matched by this switch.
                        _brand.parse(parser, "Brand");
                        break;
                    case "cardholdername":
                        _cardHolderName = parser.nextText();
                        break;
                    case "expirationmonth":
                        _expirationMonth = parser.nextText();
                        break;
                    case "expirationyear":
                        _expirationYear = parser.nextText();
                        break;
                    case "lastfourdigits":
                        _lastFourDigits = parser.nextText();
                        break;
                    case "evpid":
                        String evpId = parser.nextText();
                        // Blank or missing text keeps the previous ID, and trim lets padded text
                        // such as " 42 " parse as 42. Non-numeric text throws
                        // NumberFormatException out of parse.
                        if (!StringUtils.isNullOrWhiteSpace(evpId)) {
                            _evpID = Integer.parseInt(evpId.trim());
                        }
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable stores the class name with the data, and the parcel constructor resolves
        // it with Category's class loader.
        dest.writeParcelable(_brand, flags);
        dest.writeString(_cardHolderName);
        dest.writeString(_expirationMonth);
        dest.writeString(_expirationYear);
        dest.writeString(_lastFourDigits);
        dest.writeInt(_evpID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Category getBrand() {
        return _brand;
    }

    public void setBrand(Category brand) {
        _brand = brand;
    }

    public String getCardHolderName() {
        return _cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        _cardHolderName = cardHolderName;
    }

    public String getExpirationMonth() {
        return _expirationMonth;
    }

    public void setExpirationMonth(String expirationMonth) {
        _expirationMonth = expirationMonth;
    }

    public String getExpirationYear() {
        return _expirationYear;
    }

    public void setExpirationYear(String expirationYear) {
        _expirationYear = expirationYear;
    }

    public String getLastFourDigits() {
        return _lastFourDigits;
    }

    public int getEvpID() {
        return _evpID;
    }

    public void setEvpID(int evpID) {
        _evpID = evpID;
    }
}
