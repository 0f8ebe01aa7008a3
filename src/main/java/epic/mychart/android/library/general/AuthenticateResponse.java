/*
 * Holds the result of an authentication web service call and presents it as the signed-in user
 * through the IWPUser and IPEUser interfaces. parse walks the XML reply and fills the fields,
 * matching element names without regard to case. writeToParcel and the Parcel constructor move
 * fields through an Android Parcel in one fixed order that both sides must keep in step. Feature
 * access arrives two ways: named security points in the enabled and disabled string sets, and
 * yearly bit masks whose flags the nested enums name. encryptTicket rewrites the ticket with the
 * encryption method from the reply, so parse or the Parcel constructor must set that method first.
 */
package epic.mychart.android.library.general;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

import epic.mychart.android.library.api.user.IWPUser;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DataConnector;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.TicketEncryption;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to represent the data returned from the Authenticate web service request.
 */
public class AuthenticateResponse implements IParcelable, IWPUser, IPEUser
{
    /**
     * Leaves each field at its declared default until parse fills it: patient true, consent status
     * NoStatus, an empty image string and empty host and service area lists.
     */
    public AuthenticateResponse() { }

    /**
     * Reads values in exactly the order writeToParcel wrote them; reading one value out of turn
     * shifts every later read onto the wrong data.
     */
    public AuthenticateResponse(Parcel in) {
        String[] recreate;
        int length;

        //Disabled entries
        length = in.readInt();
        // The count written ahead of the array sizes it, because Parcel.readStringArray into an
        // existing array fails when the array's length differs from the stored length.
        recreate = new String[length];
        in.readStringArray(recreate);
        // Clearing first makes the set hold exactly the parceled entries.
        _disabled.clear();
        Collections.addAll(_disabled, recreate);

        //Enabled entries
        length = in.readInt();
        recreate = new String[length];
        in.readStringArray(recreate);
        _enabled.clear();
        Collections.addAll(_enabled, recreate);

        //Strings
        _accountId = in.readString();
        _homeUrl = in.readString();
        _name = in.readString();
        _legalName = in.readString();
        _showTermsConditions = in.readString();
        // The status travels as a string and is mapped back with valueOf, so the written text must
        // be the name of a LoginResult constant.
        _status = AuthenticationService.LoginResult.valueOf(in.readString());
        _ticket = in.readString();

        //Longs
        _ticketTimeout = in.readLong();
        _deviceTimeout = in.readLong();
        _available2011Features = in.readLong();
        _available2012Features = in.readLong();
        _available2013Features = in.readLong();
        _available2014Features = in.readLong();
        _available2015Features = in.readLong();
        _available2016Features = in.readLong();
        _available2017Features = in.readLong();
        _available2018Features = in.readLong();
        // The encryption method likewise travels as its string form and is turned back into a
        // constant with valueOf.
        setSelectedEncryptionMethod(TicketEncryption.TicketEncryptionMethod.valueOf(in.readString()));

        //Booleans
        boolean[] bools = new boolean[7];
        // The array must have the same length, 7, that writeToParcel wrote.
        in.readBooleanArray(bools);
        // Each index must match writeToParcel; for example, index 5 is the emergency department
        // flag on both sides.
        _patient = bools[0];
        _readOnly = bools[1];
        _admitted = bools[2];
        _allowRxRefill = bools[3];
        _showNonProductionWarning = bools[4];
        _isInED = bools[5];
        _finlandEnv = bools[6];
        _nickname = in.readString();
        // readStringList fills the list object the field already holds rather than assigning a new
        // one.
        in.readStringList(_allowedServiceAreas);
        in.readStringList(_organizationAllowedHosts);
        _nowContextId = in.readString();
    }

    /********************
     * Instance vars
     ********************/
    final private Set<String> _disabled = new HashSet<>(200);
    /**
     * Security point names reported as enabled; hasSecurityPoint matches against this set by
     * exact, case-sensitive string equality.
     */
    final private Set<String> _enabled = new HashSet<>(200);
    private String _accountId;
    private String _homeUrl;                 // The full url to the user's patient gateway.
    private AuthenticationService.LoginResult _status;
    private String _name;
    private String _legalName;
    /**
     * Defaults to true, so a reply without an ispatient element leaves the user treated as a
     * patient, and getPatient returns the session's first patient.
     */
    private boolean _patient = true;
    private String _showTermsConditions;    // Page that shows terms.
    private String _ticket;
    /**
     * Milliseconds; parse converts the minutes sent in the reply.
     */
    private long _ticketTimeout;
    private long _deviceTimeout;
    private boolean _readOnly;
    private boolean _admitted;
    private boolean _allowRxRefill;
    private boolean _showNonProductionWarning;
    private boolean _isInED;								//The user is currently admitted in an emergency room
    /**
     * One bit mask per year; each set bit marks one available feature, and the 2014 through 2018
     * flags are named by the nested enums.
     */
    private long _available2011Features;
    private long _available2012Features;
    private long _available2013Features;
    private long _available2014Features;
    private long _available2015Features;
    private long _available2016Features;
    private long _available2017Features;
    private long _available2018Features;
    private String _nickname;
    /**
     * Starts empty rather than null, so getImageString returns an empty string when the reply has
     * no photo element.
     */
    private String _imageString = "";
    private ArrayList<String> _allowedServiceAreas = new ArrayList<>();
    private ArrayList<String> _organizationAllowedHosts = new ArrayList<>();
    private boolean _finlandEnv;
    /**
     * Keeps NoStatus when the reply has no communityconsentstatus element or its text is not an
     * integer.
     */
    private CommunityUtil.CommunityConsentStatus _communityConsentStatus = CommunityUtil.CommunityConsentStatus.NoStatus;
    private TicketEncryption.TicketEncryptionMethod _selectedEncryptionMethod;
    private String _ssoUsernameForCache;
    private String _nowContextId;
    /**
     * Stays null when the reply has no twofactorstatus element.
     */
    private TfaLoginStatus _twoFactorStatus;
    private String _twoFactorAllowedDestinations;
    private boolean _allowTrustedDevices;

    /**
     * Enumeration that keeps track of the Available2018Features from the authentication response.
     */
    public enum Available2018Features
    {
        /**
         * Each value is a single bit, so flags combine by OR: a mask of 34 holds SENT_MESSAGES (2)
         * and ON_MY_WAY (32). A flag is present when the mask ANDed with its value is nonzero.
         */
        LOGOUT(1),
        SENT_MESSAGES(2),
        MO_BILLING(4),
        COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS(8),
        MYCVC_NOTIFICATION_SETTINGS(16),
        ON_MY_WAY(32),
        MO_SYMPTOMCHECKER(64),
        RECENT_ENCOUNTER_ALERT(128),
        MO_LETTERS(256),
        WEB_ONLY_ALERT_JUMP(512),
        NEW_EMAIL_VALIDATE_API(32768),
        PHARMACY_FILTERING(65536),
        NPP_MOBILE_OPTIMIZED_JUMP(262144),
        ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD(1048576),
        XORG_TELEHEALTH(2097152),
        MO_HAPPYTOGETHER(4194304),
        MO_PREMIUM_BILLING(8388608);

        Available2018Features(long value) {_value = value;}
        long _value;

        public long getValue() {
            return _value;
        }
    }

    /**
     * Enumeration that keeps track of the Available2017Features from the authentication response.
     */
    public enum Available2017Features
    {
        /**
         * Values are single bits for getAvailable2017Features; the 1 and 1024 bits have no
         * constant here.
         */
        MESSAGE_VIEWERS(2L),
        GEOLOCATION_SIGNIN(4L),
        VISIT_GUIDE(8L),
        APPOINTMENT_FDI_LINKS(16L),
        H2G_ENABLED(32L),
        PASSWORD_SERVICES(64L),
        EXTERNALBILLINGPAGE(128L),
        CARETEAM_SCHEDULING(256L),
        PATIENT_ESTIMATES(512L),
        MARK_HMTOPIC_COMPLETE(2048L),
        MED_LEVEL_COMMENTS(4096L),
        MYCVC_PERSONALIZATION(8192L),
        TODO(16384L),
        EVISIT(32768L),
        CAMPAIGNS(65536L),
        SHARE_EVERYWHERE(131072L),
        GOOGLE_FIT(262144L),
        TICKET_SCHEDULING(524288L);

        Available2017Features(long value) {_value = value;}
        long _value;

        public long getValue() {
            return _value;
        }
    }

    /**
     * Enumeration that keeps track of the Available2016Features from the authentication response.
     */
    public enum Available2016Features
    {
        /**
         * Single-bit values tested against getAvailable2016Features.
         */
        PUSH_NOTIFICATIONS(1L),
        CLINICAL_INFO(2L),
        PREFERENCES_EDIT(4L),
        ALERTS(8L),
        SPLIT_MESSAGES(16L),
        PROVIDER_PHOTOS(256L),
        GET_PREFERENCES(512L),
        PATIENT_FRIENDLY_NAME(1024L);

        Available2016Features(long value) {_value = value;}
        long _value;

        public long getValue() {return _value;}
    }

    /**
     * Enumeration that keeps track of the Available2015Features from the authentication response.
     */
    public enum Available2015Features
    {
        /**
         * Single-bit values tested against getAvailable2015Features.
         */
        MobileOptimizedWeb(1L),
        CheckMessageReply(2L),
        NonPatientBilling(4L);

        Available2015Features(long value) {_value = value;}
        long _value;

        public long getValue() {return _value;}
    }

    /**
     * Enumeration that keeps track of the Available2014Features from the authentication response.
     */
    public enum Available2014Features
    {
        /**
         * Single-bit values tested against getAvailable2014Features.
         */
        CustomFeatures(1L),
        PatientEnteredFlowsheets(2L),
        GetMedications(4L),
        AutoWaitList(8L),
        Insurance(16L),
        GoogleFitMultiRow(32L);

        Available2014Features(long value) {_value = value;}
        long _value;

        public long getValue() {return _value;}
    }

    /**
     * Two-factor login states, keyed by the integer the server sends; no constant has the value 4.
     */
    public enum TfaLoginStatus
    {
        Unknown(0),
        CodeSent(1),
        NotRequired(2),
        NoDestinations(3),
        TwoFactorDisabled(5),
        MustChoose(6);

        private final int _value;

        TfaLoginStatus(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Searches the constants one by one; a value with no match, such as 4 or -1, maps to
         * Unknown instead of failing.
         */
        public static TfaLoginStatus getEnum(int value) {
            for (TfaLoginStatus status : TfaLoginStatus.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return TfaLoginStatus.Unknown;
        }
    }

    /**
     * Returns 0 because none of the parceled values is a file descriptor.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /********************
     * IParcelable Stuff
     ********************/
    public static final Parcelable.Creator<AuthenticateResponse> CREATOR = new Parcelable.Creator<AuthenticateResponse>() {
        // Android locates this through the CREATOR field and hands each Parcel to the Parcel
        // constructor.
        @Override
        public AuthenticateResponse createFromParcel(Parcel in) {
            return new AuthenticateResponse(in);
        }

        @Override
        public AuthenticateResponse[] newArray(int size) {
            // The framework fills the returned array of nulls itself.
            return new AuthenticateResponse[size];
        }
    };

    /**
     * The order of writes here is the contract the Parcel constructor reads back; adding, removing
     * or moving a field means changing both methods the same way.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        //Disabled Entries
        out.writeInt(_disabled.size());
        // The size is written separately, ahead of the array, so the reader can allocate an array
        // of matching length for readStringArray.
        out.writeStringArray(_disabled.toArray(new String[_disabled.size()]));

        //Enabled entries
        out.writeInt(_enabled.size());
        out.writeStringArray(_enabled.toArray(new String[_enabled.size()]));

        //Strings
        out.writeString(_accountId);
        out.writeString(_homeUrl);
        out.writeString(_name);
        out.writeString(_legalName);
        out.writeString(_showTermsConditions);
        // Written by name so the Parcel constructor can restore it with valueOf.
        out.writeString(_status.toString());
        out.writeString(_ticket);

        //Longs
        out.writeLong(_ticketTimeout);
        out.writeLong(_deviceTimeout);
        out.writeLong(_available2011Features);
        out.writeLong(_available2012Features);
        out.writeLong(_available2013Features);
        out.writeLong(_available2014Features);
        out.writeLong(_available2015Features);
        out.writeLong(_available2016Features);
        out.writeLong(_available2017Features);
        out.writeLong(_available2018Features);
        out.writeString(getSelectedEncryptionMethod().toString());

        //Booleans
        boolean[] bools = new boolean[7];
        // These index positions must match the Parcel constructor's unpacking.
        bools[0] = _patient;
        bools[1] = _readOnly;
        bools[2] = _admitted;
        bools[3] = _allowRxRefill;
        bools[4] = _showNonProductionWarning;
        bools[5] = _isInED;
        bools[6] = _finlandEnv;
        out.writeBooleanArray(bools);
        out.writeString(_nickname);
        out.writeStringList(_allowedServiceAreas);
        out.writeStringList(_organizationAllowedHosts);
        out.writeString(_nowContextId);
    }
    /*********************
     * End IParcelable Stuff
     *********************/

    /**
     * Parses the elements of the authentication response until the end tag is reached.
     */
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        // Set up a loop to iterate through all the elements we need to parse.
        for (int event = parser.next(); XmlUtil.checkParseLoop(parser, event, endTag); event = parser.next())
        {
            // Only start tags are handled. Text, end tags and other events are skipped until
            // XmlUtil.checkParseLoop ends the loop at endTag.
            if (event != XmlPullParser.START_TAG)
            {
                continue;
            }

            // Grab the element's name and use to determine what to do.
            String elementName = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser));
            // The namespace prefix is dropped and the name is lowercased with US rules, so
            // EnabledFeatures and enabledfeatures land in the same case. Names with no case fall
            // through and are ignored.
            switch (elementName)
            {
                case "enabledfeatures":
                    // Clearing before collecting makes a later element replace the earlier set
                    // instead of merging into it.
                    _enabled.clear();
                    parseFeatures(parser, event, _enabled, "EnabledFeatures");
                    break;

                case "disabledfeatures":
                    _disabled.clear();
                    parseFeatures(parser, event, _disabled, "DisabledFeatures");
                    break;

                case "accountid":
                    _accountId = parser.nextText();
                    break;

                case "homeurl":
                    _homeUrl = parser.nextText();
                    break;

                case "name":
                    _name = parser.nextText();
                    break;

                case "displayname":
                    // HTML markup is stripped from the display name before it is stored as the
                    // nickname.
                    _nickname = StringUtil.removeHTML(parser.nextText());
                    break;

                case "photo":
                    _imageString = parser.nextText();
                    break;

                case "legalname":
                    _legalName = parser.nextText();
                    break;

                case "shownonproductionwarning":
                    _showNonProductionWarning = Boolean.parseBoolean(parser.nextText());
                    break;

                case "status":
                    try
                    {
                        String statusStr = parser.nextText();
                        // An empty status becomes LoginServerError. Non-empty text that is not a
                        // LoginResult constant makes valueOf throw, and the catch below picks the
                        // same value.
                        if (StringUtil.isNullOrEmpty(statusStr))
                        {
                            statusStr = AuthenticationService.LoginResult.LoginServerError.toString();
                        }

                        _status = AuthenticationService.LoginResult.valueOf(statusStr);
                    }
                    catch (Exception e)
                    {
                        // Couldn't parse status, so use LoginServerError status as a default.
                        _status = AuthenticationService.LoginResult.LoginServerError;
                    }
                    break;

                case "ticket":
                    _ticket = parser.nextText();
                    break;

                case "ispatient":
                    _patient = Boolean.parseBoolean(parser.nextText());
                    break;

                case "showterms":
                    _showTermsConditions = parser.nextText();
                    break;

                case "devicetimeout":
                    try
                    {
                        // The server sends minutes; for example, 20 becomes 20 * 60 * 1000 =
                        // 1,200,000 milliseconds.
                        _deviceTimeout = Long.parseLong(parser.nextText()) * 60 * 1000;
                    }
                    catch (NumberFormatException e)
                    {
                        // The number is not in the correct format, so the timeout keeps its previous value.
                    }
                    break;
                case "tickettimeout":
                    try
                    {
                        _ticketTimeout = Long.parseLong(parser.nextText()) * 60 * 1000;
                    }
                    catch (NumberFormatException e)
                    {
                        // The number is not in the correct format, so the timeout keeps its previous value.
                    }
                    break;
                case "readonlyserver":
                    try
                    {
                        // parseBoolean gives true only for "true" in any letter case; any other
                        // text, including empty text, gives false.
                        setReadOnly(Boolean.parseBoolean(parser.nextText()));
                    }
                    catch (Exception e)
                    {
                        setReadOnly(false);
                    }
                    break;
                case "isadmitted":
                    _admitted = Boolean.parseBoolean(parser.nextText());
                    break;
                case "isined":
                    _isInED = Boolean.parseBoolean(parser.nextText());
                    break;
                case "allowrxrefill":
                    _allowRxRefill = Boolean.parseBoolean(parser.nextText());
                    break;
                case "available2011features":
                    // Unlike the timeout cases, text that is not a long is not caught here, so
                    // NumberFormatException propagates out of parse.
                    setAvailable2011Features(Long.parseLong(parser.nextText()));
                    break;
                case "available2012features":
                    setAvailable2012Features(Long.parseLong(parser.nextText()));
                    break;
                case "available2013features":
                    setAvailable2013Features(Long.parseLong(parser.nextText()));
                    break;
                case "available2014features":
                    setAvailable2014Features(Long.parseLong(parser.nextText()));
                    break;
                case "available2015features":
                    setAvailable2015Features(Long.parseLong(parser.nextText()));
                    break;
                case "available2016features":
                    setAvailable2016Features(Long.parseLong(parser.nextText()));
                    break;
                case "available2017features":
                    setAvailable2017Features(Long.parseLong(parser.nextText()));
                    break;
                case "available2018features":
                    setAvailable2018Features(Long.parseLong(parser.nextText()));
                    break;
                case "allowedserviceareas":
                    // Collects the text of each item under this element into the service area
                    // list.
                    XmlUtil.parseStringArray(parser, event, _allowedServiceAreas, "allowedserviceareas");
                    break;
                case "isfinlandenv":
                    _finlandEnv = Boolean.parseBoolean(parser.nextText());
                    break;
                case "communityconsentstatus":
                    try
                    {
                        String consentStatusString = parser.nextText();
                        // Only text that parses as an int reaches getEnum; for example, "abc"
                        // throws here and leaves the previous status in place.
                        int consentStatus = Integer.parseInt(consentStatusString);
                        _communityConsentStatus = CommunityUtil.CommunityConsentStatus.getEnum(consentStatus);
                    }
                    catch (NumberFormatException e)
                    {
                        // We'll leave the default no status value.
                    }
                    break;
                case "allowedhosts":
                    XmlUtil.parseStringArray(parser, event, _organizationAllowedHosts, "allowedhosts");
                    break;
                case "method":
                    // This is the encryption method. An empty value is treated as 0.
                    try
                    {
                        String encryptionMethod = parser.nextText();
                        if (StringUtil.isNullOrEmpty(encryptionMethod))
                        {
                            encryptionMethod = "0";
                        }

                        // TicketEncryptionMethod.parse maps the integer; text that is not a number
                        // throws, and the method stays as it was.
                        setSelectedEncryptionMethod(TicketEncryption.TicketEncryptionMethod.parse(Integer.parseInt(encryptionMethod)));
                    }
                    catch (Exception e)
                    {
                        // Couldn't determine the encryption method, so it is left unchanged.
                    }
                    break;
                case "ssousernameforcache":
                    _ssoUsernameForCache = parser.nextText();
                    break;
                case "nowcontextid":
                    _nowContextId = parser.nextText();
                    break;
                case "twofactorstatus":
                    // Accepts either form. "1" maps through getEnum to CodeSent, while
                    // "MustChoose" fails integer parsing and is looked up by constant name. Text
                    // matching neither makes valueOf throw out of parse.
                    String statusStr = parser.nextText();
                    try {
                        _twoFactorStatus = TfaLoginStatus.getEnum(Integer.parseInt(statusStr));
                    }
                    catch (NumberFormatException nfe) {
                        _twoFactorStatus = TfaLoginStatus.valueOf(statusStr);
                    }
                    break;
                case "twofactoralloweddestinations":
                    _twoFactorAllowedDestinations = parser.nextText();
                    break;
                case "allowtrusteddevices":
                    _allowTrustedDevices = Boolean.parseBoolean(parser.nextText());
                    break;
            }
        }
    }

    /**
     * Each call encrypts whatever ticket is current, so a second call encrypts an already
     * encrypted ticket. It needs the selected encryption method set beforehand.
     */
    public void encryptTicket() {
        setTicket(TicketEncryption.Encrypt(getTicket(), getSelectedEncryptionMethod()));
    }

    /**
     * Gathers the item texts under root into the given set through XmlUtil.parseStringArray and
     * passes back that method's result.
     */
    private int parseFeatures(final XmlPullParser parser, int event, final Set<String> collection, final String root) throws XmlPullParserException, IOException
    {
        return XmlUtil.parseStringArray(parser, event, collection, root);
    }

    /**
     * Get the account id, or an empty string if it is not set.
     */
    @Override
    public String getAccountId()
    {
        return _accountId != null ? _accountId : "";
    }

    /**
     * Returns the live set, not a copy, so changes made by a caller also change what
     * hasSecurityPoint reports.
     */
    @NonNull
    public Set<String> getEnabled()
    {
        return _enabled;
    }

    @NonNull
    public Set<String> getDisabled() { return _disabled; }

    public String getHomeUrl()
    {
        return _homeUrl;
    }

    public void setStatus(AuthenticationService.LoginResult status)
    {
        _status = status;
    }

    public AuthenticationService.LoginResult getStatus()
    {
        return _status;
    }

    public void setName(String name)
    {
        _name = name;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    public String getLegalName() { return _legalName; }

    /**
     * Null until a twofactorstatus element has been parsed.
     */
    public TfaLoginStatus TwoFactorStatus() {
        return _twoFactorStatus;
    }

    public String getTwoFactorAllowedDestinations() {
        return _twoFactorAllowedDestinations;
    }

    public boolean allowTrustedDevices() {
        return _allowTrustedDevices;
    }

    private void setTicket(String ticket) { _ticket = ticket; }

    /**
     * Return the authentication ticket.
     **/
    public String getTicket()
    {
        return _ticket;
    }

    /**
     * Return URL of terms.
     */
    public String getShowTermsConditions() { return _showTermsConditions; }

    public boolean isPatient()
    {
        return _patient;
    }

    /**
     * Milliseconds, as parse computed them from minutes.
     */
    public long getTicketTimeout() { return _ticketTimeout; }

    public long getDeviceTimeout() { return _deviceTimeout; }

    /**
     * Called only by parse, from the readonlyserver element.
     */
    private void setReadOnly(boolean isReadOnly) { _readOnly = isReadOnly; }

    public boolean isReadOnly() { return _readOnly; }

    boolean isAdmitted() { return _admitted; }

    public boolean isAllowRxRefill() { return _allowRxRefill; }

    public boolean isInED() { return _isInED; }

    public boolean shouldShowNonProductionWarning() { return _showNonProductionWarning; }

    public ArrayList<String> getAllowedServiceAreas() { return _allowedServiceAreas; }

    public boolean isFinlandEnv() { return _finlandEnv; }

    public long getAvailable2011Features() { return _available2011Features; }

    public long getAvailable2012Features() { return _available2012Features; }

    public long getAvailable2013Features() { return _available2013Features; }

    /**
     * The feature mask setters are private; the masks change only through parse or the Parcel
     * constructor.
     */
    private void setAvailable2011Features(long features) { _available2011Features = features; }

    private void setAvailable2012Features(long features) { _available2012Features = features; }

    private void setAvailable2013Features(long features) { _available2013Features = features; }

    public long getAvailable2014Features() {return _available2014Features;}

    private void setAvailable2014Features(long features){_available2014Features = features;}

    public long getAvailable2015Features() {return _available2015Features;}

    private void setAvailable2015Features(long features){_available2015Features = features;}

    public long getAvailable2016Features() {return _available2016Features;}

    private void setAvailable2016Features(long features){_available2016Features = features;}

    public long getAvailable2017Features() { return _available2017Features; }

    private void setAvailable2017Features (long features) { _available2017Features = features; }

    public long getAvailable2018Features() { return _available2018Features; }

    private void setAvailable2018Features (long features) { _available2018Features = features; }


    public TicketEncryption.TicketEncryptionMethod getSelectedEncryptionMethod() {
        return _selectedEncryptionMethod;
    }

    private void setSelectedEncryptionMethod(TicketEncryption.TicketEncryptionMethod encryptionMethod) {
        _selectedEncryptionMethod = encryptionMethod;
    }

    public String getNickname() {
        return _nickname;
    }

    /**
     * The image header string.
     */
    String getImageString() {
        return _imageString;
    }

    /**
     * Get the community status.
     */
    public CommunityUtil.CommunityConsentStatus getCommunityConsentStatus()
    {
        // Stays NoStatus unless parse read an integer consent status.
        return _communityConsentStatus;
    }

    /**
     * @return The hosts that this user is allowed to navigate to.
     */
    public ArrayList<String> getOrganizationAllowedHosts() {
        // Returns the live list, so caller changes affect this object.
        return _organizationAllowedHosts;
    }

    /**
     * @return The user's username that can be used to cache database and other information keyed to it.
     */
    public String getSsoUsernameForCache() {
        return _ssoUsernameForCache;
    }

    @Override
    public String getIdentifier() {
        // Unlike getAccountId, returns the raw id, which is null when no accountid element was
        // parsed.
        return _accountId;
    }

    @Nullable
    @Override
    public IPEPatient getPatient() {
        // Non-patient users get null; patients get the session's first patient.
        return isPatient() ? Session.getPatientAtIndex(0) : null;
    }

    @Override
    public boolean hasSecurityPoint(@NonNull String s) {
        // Exact match against the enabled set; a name that is only in the disabled set, or in
        // neither set, returns false.
        return getEnabled().contains(s);
    }

    @Override
    public String getToken(TokenType tokenType) {
        // Only the MyChart token type has a value; every other type yields null.
        return (tokenType == TokenType.MyChart) ? DataConnector.getAuthHeader() : null;
    }

    @Override
    public String getLocaleString() {
        return LocaleUtil.getLanguageString();
    }

    @Override
    public String getDeviceID() {
        return ThisDevice.id();
    }

    public String getNowContextId() {
        return "";
    }
}
