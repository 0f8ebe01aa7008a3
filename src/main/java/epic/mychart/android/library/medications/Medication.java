/*
 * Holds one medication read from the medications service XML and moves it between Android
 * components as a Parcel. parse walks the elements until the end tag, filling fields by
 * lower-cased element name and handing nested Pharmacy, Organization and PatientFriendlyNames
 * elements to their own parsers. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. The organization, which can also be set through setOrganization,
 * combines with the provider ID or photo URL to give the image cache key, and equality uses only
 * the ID.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.IProviderImageSource;
import epic.mychart.android.library.images.ImageCache;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A medication of the patient, as listed by the medications service. Two medications are equal
 * when their IDs are.
 */
public class Medication implements IParcelable, IProviderImageSource
{
    /**
     * Who reported the medication: entered by the clinic, or reported by the patient.
     */
    public enum PatientReported
    {
        /**
         * These numbers are the server's codes, matched by fromValue. The parcel stores ordinal()
         * instead, which equals these codes only while the constants stay in this order.
         */
        kWPMedReportedNone(0),
        kWPMedReportedPatient(1);

        private final int _value;

        PatientReported(int value)
        {
            _value = value;
        }

        /**
         * @return The matching value, or {@link #kWPMedReportedNone} for a number the app does not know.
         */
        static PatientReported fromValue(int value)
        {
            for (PatientReported reported : values())
            {
                if (reported._value == value)
                {
                    return reported;
                }
            }
            return kWPMedReportedNone;
        }
    }

    /**
     * A name of the medication written for patients. The caption type tells how it is shown: "1"
     * as a common name, "2" as a generic name, anything else as is.
     */
    public static class PatientFriendlyName implements IParcelable
    {
        /**
         * Both start as empty strings, so a name whose element is missing reads as empty rather
         * than null after parse.
         */
        private String _captionType = "";
        private String _text = "";

        /**
         * Lets readTypedList in the Medication Parcel constructor rebuild each name.
         */
        public static final Parcelable.Creator<PatientFriendlyName> CREATOR = new Parcelable.Creator<PatientFriendlyName>()
        {
            @Override
            public PatientFriendlyName createFromParcel(Parcel in)
            {
                return new PatientFriendlyName(in);
            }

            @Override
            public PatientFriendlyName[] newArray(int size)
            {
                return new PatientFriendlyName[size];
            }
        };

        public PatientFriendlyName()
        {
        }

        /**
         * Reads the caption type then the text, matching writeToParcel.
         */
        public PatientFriendlyName(Parcel in)
        {
            _captionType = in.readString();
            _text = in.readString();
        }

        @Override
        public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
        {
            int eventType = parser.next();
            // Reads elements until checkParseLoop reports endTag; a repeated captiontype or text
            // element keeps the last value.
            while (XmlUtil.checkParseLoop(parser, eventType, endTag))
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)))
                    {
                        case "captiontype":
                            _captionType = parser.nextText();
                            break;
                        case "text":
                            _text = parser.nextText();
                            break;
                    }
                }
                eventType = parser.next();
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(_captionType);
            dest.writeString(_text);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public String getCaptionType()
        {
            return _captionType;
        }

        public String getText()
        {
            return _text;
        }
    }

    /**
     * The ID alone drives equals and hashCode, so changing it after a medication is in a
     * hash-based collection changes its hash code.
     */
    private String _id;
    private String _name;
    private String _productName;
    private String _commonBrandName;
    private String _instructions;
    /**
     * Final, so parse and the Parcel constructor fill this same list instead of assigning a new
     * one.
     */
    private final List<PatientFriendlyName> _patientFriendlyNames = new ArrayList<>();
    private boolean _isAnticoagOrder;
    private String _prescriptionNumber;
    private String _provider;
    private String _providerId;
    private String _providerPhotoUrl;
    private boolean _hasProviderImageOnBlob;
    private Pharmacy _pharmacy;
    private Date _startDate;
    private Date _orderingDate;
    private Date _expirationDate;
    /**
     * -1 when the server did not say how many refills remain.
     */
    private int _refillsRemaining = -1;
    private boolean _canRefill;
    private String _refillStatus;
    private boolean _hasPendingUpdate;
    private boolean _isPossibleDuplicate;
    private boolean _isWaitingForInsuranceAuthorization;
    /**
     * Stays null until a non-blank patientreported element is parsed.
     */
    private PatientReported _patientReported;
    /**
     * Comes from an organization element or from setOrganization, and it is part of the provider
     * image cache key.
     */
    private OrganizationInfo _organization;

    /**
     * Used by readTypedList in CommunityMedication and by any caller that reads a Medication from
     * a Parcel.
     */
    public static final Parcelable.Creator<Medication> CREATOR = new Parcelable.Creator<Medication>()
    {
        @Override
        public Medication createFromParcel(Parcel in)
        {
            return new Medication(in);
        }

        @Override
        public Medication[] newArray(int size)
        {
            return new Medication[size];
        }
    };

    //region Construction

    public Medication()
    {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public Medication(Parcel in)
    {
        _id = in.readString();
        _name = in.readString();
        _productName = in.readString();
        _commonBrandName = in.readString();
        _instructions = in.readString();
        in.readTypedList(_patientFriendlyNames, PatientFriendlyName.CREATOR);
        _prescriptionNumber = in.readString();
        _provider = in.readString();
        _providerId = in.readString();
        _providerPhotoUrl = in.readString();
        // Each nested Parcelable is read with its own class's loader; the organization at the end
        // is read the same way.
        _pharmacy = in.readParcelable(Pharmacy.class.getClassLoader());
        // Each date is a long made by DateUtil.dateToLong and turned back by longToDate, in start,
        // ordering, expiration order.
        _startDate = DateUtil.longToDate(in.readLong());
        _orderingDate = DateUtil.longToDate(in.readLong());
        _expirationDate = DateUtil.longToDate(in.readLong());
        // The -1 for an unknown count survives the round trip, so an unknown count stays unknown.
        _refillsRemaining = in.readInt();
        _refillStatus = in.readString();
        // Six flags travel in one boolean array whose positions must match the array built in
        // writeToParcel. Adding a flag means changing both the size here and the order there.
        boolean[] flags = new boolean[6];
        in.readBooleanArray(flags);
        _isAnticoagOrder = flags[0];
        _hasProviderImageOnBlob = flags[1];
        _canRefill = flags[2];
        _hasPendingUpdate = flags[3];
        _isPossibleDuplicate = flags[4];
        _isWaitingForInsuranceAuthorization = flags[5];
        int reported = in.readInt();
        // -1 marks a missing value; any other number is taken as an ordinal, so 1 gives
        // kWPMedReportedPatient.
        _patientReported = reported < 0 ? null : PatientReported.values()[reported];
        _organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    //endregion

    //region Parsing

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Matching is on the lower-cased local name, so ID and id both fill _id. Unknown
                // elements match no case, and the loop moves on to the next event.
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)))
                {
                    case "id":
                        _id = parser.nextText();
                        break;
                    case "name":
                        _name = parser.nextText();
                        break;
                    case "productname":
                        _productName = parser.nextText();
                        break;
                    case "commonbrandname":
                        _commonBrandName = parser.nextText();
                        break;
                    case "instructions":
                        _instructions = StringUtil.fixNewLines(parser.nextText());
                        break;
                    case "patientfriendlynames":
                        // Cleared first, so a repeated element replaces the names instead of
                        // adding to them.
                        _patientFriendlyNames.clear();
                        _patientFriendlyNames.addAll(XmlUtil.parseList(parser, "PatientFriendlyName", "PatientFriendlyNames", PatientFriendlyName.class).getObjectList());
                        break;
                    case "isanticoagorder":
                        _isAnticoagOrder = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "prescriptionnumber":
                        _prescriptionNumber = parser.nextText();
                        break;
                    // Either element name fills the provider name; if both appear, the later one
                    // wins.
                    case "provider":
                    case "providername":
                        _provider = parser.nextText();
                        break;
                    case "providerid":
                        _providerId = parser.nextText();
                        break;
                    case "providerphotourl":
                        _providerPhotoUrl = parser.nextText();
                        break;
                    case "hasproviderphotoonblob":
                        _hasProviderImageOnBlob = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "pharmacy":
                        // A fresh Pharmacy parses its own subtree up to the closing Pharmacy tag,
                        // so the outer loop resumes after it.
                        _pharmacy = new Pharmacy();
                        _pharmacy.parse(parser, "Pharmacy");
                        break;
                    case "startdate":
                        _startDate = parseDate(parser.nextText());
                        break;
                    case "orderingdate":
                        _orderingDate = parseDate(parser.nextText());
                        break;
                    case "expirationdate":
                        _expirationDate = parseDate(parser.nextText());
                        break;
                    case "refillsremaining":
                        // A blank value keeps -1, and " 3 " trims to 3. Non-numeric text makes
                        // Integer.parseInt throw NumberFormatException out of parse.
                        String refills = parser.nextText();
                        if (!StringUtils.isNullOrWhiteSpace(refills))
                        {
                            _refillsRemaining = Integer.parseInt(refills.trim());
                        }
                        break;
                    case "canrefill":
                        _canRefill = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "refillstatus":
                        _refillStatus = parser.nextText();
                        break;
                    case "haspendingupdate":
                        _hasPendingUpdate = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "ispossibleduplicate":
                        _isPossibleDuplicate = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "iswaitingforinsuranceauthorization":
                        _isWaitingForInsuranceAuthorization = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "patientreported":
                        // The number goes through fromValue, so "1" gives kWPMedReportedPatient
                        // and an unknown number gives kWPMedReportedNone; a blank value leaves the
                        // field null.
                        String reported = parser.nextText();
                        if (!StringUtils.isNullOrWhiteSpace(reported))
                        {
                            _patientReported = PatientReported.fromValue(Integer.parseInt(reported.trim()));
                        }
                        break;
                    case "organization":
                        // setOrganization can replace this value later, as CommunityMedication
                        // does after its own parse.
                        _organization = new OrganizationInfo();
                        _organization.parse(parser, "Organization");
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Blank or null text gives null instead of being handed to DateUtil.stringToDate.
     */
    private static Date parseDate(String text)
    {
        return StringUtils.isNullOrWhiteSpace(text) ? null : DateUtil.stringToDate(text);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here is the read order of the Parcel constructor, so any new field must
        // go at the same position in both.
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_productName);
        dest.writeString(_commonBrandName);
        dest.writeString(_instructions);
        dest.writeTypedList(_patientFriendlyNames);
        dest.writeString(_prescriptionNumber);
        dest.writeString(_provider);
        dest.writeString(_providerId);
        dest.writeString(_providerPhotoUrl);
        dest.writeParcelable(_pharmacy, flags);
        dest.writeLong(DateUtil.dateToLong(_startDate));
        dest.writeLong(DateUtil.dateToLong(_orderingDate));
        dest.writeLong(DateUtil.dateToLong(_expirationDate));
        dest.writeInt(_refillsRemaining);
        dest.writeString(_refillStatus);
        dest.writeBooleanArray(new boolean[]{_isAnticoagOrder, _hasProviderImageOnBlob, _canRefill,
                _hasPendingUpdate, _isPossibleDuplicate, _isWaitingForInsuranceAuthorization});
        // The ordinal, not the server code, is written, with -1 for null; the Parcel constructor
        // indexes values() with it.
        dest.writeInt(_patientReported == null ? -1 : _patientReported.ordinal());
        dest.writeParcelable(_organization, flags);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    //endregion

    //region Getters and Setters

    public String getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public String getProductName()
    {
        return _productName;
    }

    public String getCommonBrandName()
    {
        return _commonBrandName;
    }

    public String getInstructions()
    {
        return _instructions;
    }

    /**
     * @return The patient-friendly names: the name shown first, then the description.
     */
    public List<PatientFriendlyName> getPatientFriendlyNames()
    {
        // Returns the live field, so changes made through this list change the medication.
        return _patientFriendlyNames;
    }

    /**
     * @return Whether the medication is an anticoagulation order, whose instructions are shown with
     * a leading note.
     */
    public boolean isAnticoagOrder()
    {
        return _isAnticoagOrder;
    }

    public String getPrescriptionNumber()
    {
        return _prescriptionNumber;
    }

    /**
     * @return The name of the provider who prescribed the medication.
     */
    public String getProvider()
    {
        return _provider;
    }

    /**
     * @return The pharmacy that fills the medication, or null.
     */
    public Pharmacy getPharmacy()
    {
        return _pharmacy;
    }

    public Date getStartDate()
    {
        return _startDate;
    }

    public Date getOrderingDate()
    {
        return _orderingDate;
    }

    public Date getExpirationDate()
    {
        return _expirationDate;
    }

    /**
     * @return True if the prescription has an expiration date that has passed.
     */
    public boolean isExpired()
    {
        // Compared with the current time on each call, so the answer can change during the
        // object's life; a missing date counts as not expired.
        return _expirationDate != null && _expirationDate.before(new Date());
    }

    /**
     * @return The number of refills remaining, or -1 if unknown.
     */
    public int getRefillsRemaining()
    {
        return _refillsRemaining;
    }

    /**
     * @return True if the patient may request a refill of this medication.
     */
    public boolean canRefill()
    {
        return _canRefill;
    }

    /**
     * @return The status of the latest refill as the server words it (e.g. requested, ready), or null.
     */
    public String getRefillStatus()
    {
        return _refillStatus;
    }

    public boolean hasPendingUpdate()
    {
        return _hasPendingUpdate;
    }

    public boolean isPossibleDuplicate()
    {
        return _isPossibleDuplicate;
    }

    public boolean isWaitingForInsuranceAuthorization()
    {
        return _isWaitingForInsuranceAuthorization;
    }

    /**
     * @return Who reported the medication, or null if the server did not say.
     */
    public PatientReported getPatientReported()
    {
        return _patientReported;
    }

    /**
     * Overrides any organization parsed from this medication's own XML; CommunityMedication calls
     * it for each medication after parsing so all share one organization.
     */
    public void setOrganization(OrganizationInfo organization)
    {
        _organization = organization;
    }

    //endregion

    //region IProviderImageSource

    @Override
    public OrganizationInfo getOrganization()
    {
        return _organization;
    }

    @Override
    public String getImageUrl()
    {
        return _providerPhotoUrl;
    }

    @Override
    public boolean hasProviderImageOnBlob()
    {
        return _hasProviderImageOnBlob;
    }

    @Override
    public String getProviderId()
    {
        // Returned trimmed, so the blank check and the cache key in getImageCacheKey both use the
        // trimmed value.
        return StringUtil.trimmedString(_providerId);
    }

    @Override
    public String getImageCacheKey()
    {
        // The provider ID plus organization is preferred over the photo URL.
        if (!StringUtils.isNullOrWhiteSpace(getProviderId()))
        {
            // The key is built from the trimmed provider ID together with the organization.
            return ImageCache.getProviderImageCacheKey(getProviderId(), getOrganization());
        }
        else if (!StringUtils.isNullOrWhiteSpace(getImageUrl()))
        {
            // Reached only when the provider ID is blank.
            return ImageCache.getImageCacheKey(getImageUrl());
        }
        // With neither a provider ID nor a photo URL there is no cache key for this medication.
        return null;
    }

    //endregion

    //region Object

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // instanceof also accepts subclasses, which are compared by ID like any Medication.
        if (!(obj instanceof Medication))
        {
            return false;
        }
        String otherId = ((Medication) obj)._id;
        // Two medications with null IDs are equal, and hashCode gives 0 for both, which keeps the
        // two methods consistent.
        return _id == null ? otherId == null : _id.equals(otherId);
    }

    @Override
    public int hashCode()
    {
        return _id == null ? 0 : _id.hashCode();
    }

    /**
     * The product name (or the name when there is none), then the instructions on the next line.
     * Used where medications are listed as plain text, as in a visit summary.
     */
    @Override
    public String toString()
    {
        // A blank product name falls back to the name. Product name "" with name "Aspirin" and
        // instructions "Take 1" gives "Aspirin", a line break, then "Take 1".
        String name = StringUtils.isNullOrWhiteSpace(_productName) ? _name : _productName;
        StringBuilder sb = new StringBuilder(name == null ? "" : name);
        if (!StringUtils.isNullOrWhiteSpace(_instructions))
        {
            // The line break is added only after a name, so a nameless medication yields just its
            // instructions.
            if (sb.length() > 0)
            {
                sb.append('\n');
            }
            sb.append(_instructions);
        }
        return sb.toString();
    }

    //endregion
}
