/*
 * Holds one organization's server and branding settings and derives login, theme and search
 * behaviour from them. An instance is filled from a server XML element by parse, from the app's
 * branding resources by createBrandedServerItem, or restored from a Parcel. Most derived values
 * (colors, URLs, allowed hosts, keywords) are read lazily from the options map on first request
 * and cached in fields, so the map must be complete before those getters are first called. URLs
 * that start with "./" are rebased onto the stored custom server, and per-organization preferences
 * are kept in Storage under keys suffixed or prefixed with the org id.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stores server or web destination information.
 */
public class WebServer implements IParcelable, IPEOrganization, IPETheme {

    /**
     * Cached result of splitting the MNEMONICS option on "|"; null means not yet computed, and
     * getKeywords fills it on first use.
     */
    private String[] _keywords = null;
    private String[] _locations;
    /**
     * Raw key/value options from the server or branding; every lazy getter below reads from this
     * map, and parse merges new entries into it rather than replacing it.
     */
    private HashMap<String, String> _arrayOfOptions = new HashMap<>();
    private String _orgId;
    private String _country;
    private String _name;
    private String _websiteName;
    private String _url;
    private String _imageHandle;
    private String _loginIdLabel;
    private String _loginPasswordLabel;
    private Bitmap _image;
    /**
     * Unsplit locations text, kept so searchText can match across the whole string and
     * writeToParcel can send it back through setLocations.
     */
    private String _locationString;
    private String _loginImageUrl = null;
    private String _brandLogoUrl;
    private Bitmap _brandLogo;
    private String _packageName;
    private String _appName;
    private Integer _defaultColor;

    private String _customLogin;
    private Bitmap _loginImage;
    /**
     * Zero marks the color as not yet derived, so getLoginColor and getThemeColor compute it on
     * first call; a stored value of 0 is re-derived on every call.
     */
    private int _loginColor = 0;
    private int _themeColor = 0;

    /**
     * Null until getAllowedHosts first runs, or set directly by createBrandedServerItem, in which
     * case no "." expansion is applied.
     */
    private ArrayList<String> _allowedHosts;
    private String _signUpUrl;
    private String _passwordRecoveryUrl;
    private String _usernameRecoveryUrl;

    /**
     * Hosts on which login to this organization is permitted; kept apart from _allowedHosts and,
     * unlike it, written to and read from the Parcel.
     */
    private ArrayList<String> _organizationAllowedHosts = new ArrayList<>();
    /**
     * Raw option text, interpreted by isSecondaryLoginDisabled; null means not yet read from the
     * options.
     */
    private String _isSecondaryLoginDisabled;
    private String _myChartBrandName;

    private static final String OPTIONS_KEY_LOGINIMAGEURL = "LOGINIMAGEURL";
    private static final String OPTIONS_KEY_BRANDLOGOURL = "BRANDLOGOURL";
    private static final String OPTIONS_KEY_MNEMONICS = "MNEMONICS";
    private static final String OPTIONS_KEY_CUSTOMLOGIN = "ANDROIDCUSTOMLOGIN";
    private static final String OPTIONS_KEY_PACKAGENAME = "ANDROIDMYCHARTAPPPACKAGE";
    private static final String OPTIONS_KEY_APPNAME = "ANDROIDMYCHARTAPPNAME";
    /**
     * Constant key for allowed hosts in the options
     */
    private static final String OPTIONS_KEY_ALLOWEDHOSTS = "ANDROIDALLOWEDHOSTS";
    private static final String OPTIONS_KEY_SIGNUPURL = "SIGNUPURL";
    private static final String OPTIONS_KEY_PASSWORDRECOVERYURL = "PASSWORDRECOVERYURL";
    private static final String OPTIONS_KEY_USERNAMERECOVERYURL = "USERNAMERECOVERYURL";
    private static final String OPTIONS_KEY_LOGINBGCOLOR = "LOGINBGCOLOR";
    // The default color for the organization.
    private static final String OPTIONS_KEY_DEFAULTCOLOR = "DEFAULTCOLOR";
    private static final String OPTIONS_KEY_THEMECOLOR = "THEMECOLOR";

    private static final String OPTIONS_KEY_DISABLESECONDARYLOGIN = "DISABLESECONDARYLOGIN";

    /**
     * Prefixes for per-organization Storage keys; the org id is appended so each organization
     * keeps its own saved username and remember flag.
     */
    private static final String PREF_USERNAME = "Preference_UserName";
    private static final String USER_PREF_SAVEUSERNAME = "Preference_SaveUsername";

    // Ensures that the full alpha bits for the color are set
    private static final int FULL_ALPHA_MASK = 0xFF000000;

    /**
     * For org id "123" this yields "Preference_UserName123"; a null org id gives
     * "Preference_UserNamenull".
     */
    private String getPrefUsernameKey() {
        return PREF_USERNAME + getOrgId();
    }

    private String getPrefRememberUsernameKey() {
        return USER_PREF_SAVEUSERNAME + getOrgId();
    }

    /**
     * Result of searchText; the caller gets the first non-NO_MATCH rank found in name, brand name,
     * locations, then keywords.
     */
    enum CustomerSearchRank {
        NO_MATCH, EXACT_MATCH, FULL_WORD_MATCH, PARTIAL_WORD_MATCH
    }

    public WebServer() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. Country and the cached derived fields are not carried
     * across, so they are recomputed from the options map after restore.
     */
    public WebServer(Parcel in) {
        _orgId = in.readString();
        _name = in.readString();
        _websiteName = in.readString();
        _myChartBrandName = in.readString();
        _url = in.readString();
        _imageHandle = in.readString();
        _loginIdLabel = in.readString();
        _loginPasswordLabel = in.readString();
        // Routed through setLocations so the split array is rebuilt from the parcelled raw string.
        setLocations(in.readString());
        _arrayOfOptions = (HashMap<String, String>) in.readSerializable();
        // Fills the list created by the field initializer, so the field must be non-null before
        // this line runs.
        in.readStringList(_organizationAllowedHosts);
    }

    /**
     * Is this currently authenticated with SAML?
     * @param orgId organization id
     * @return True if authenticated with SAML.
     */
    public static boolean isAuthenticatedWithSaml(String orgId) {
        // The flag is stored under the org id followed by "isSamlLogin", so each organization is
        // tracked separately; it defaults to false when never set.
        return Storage.getApplicationBoolean(orgId + "isSamlLogin", false);
    }

    /**
     * Sets the server as authenticated with SAML.
     * @param orgId organization id
     */
    public static void setAuthenticatedWithSaml(String orgId) {
        // Only sets the flag to true; nothing in this class clears it.
        Storage.setApplicationBoolean(orgId + "isSamlLogin", true);
    }

    /**
     * Instantiates a WebServer instance filled out with the values in the branding resources.
     *
     * @param context The context
     * @return a web server with the correct values from the branding resources, or null if not a branded app.
     */
    public static WebServer createBrandedServerItem(Context context) {
        //Do not need to continue if organization is not branded app
        if (!MyChartManager.isBrandedApp()) {
            return null;
        }

        Resources res = context.getResources();
        WebServer brandedServerItem = new WebServer();

        // A blank branding org id falls back to the fixed id "self-submitted", which then also
        // drives equals, hashCode and Storage keys.
        String organizationID = context.getString(R.string.Branding_OrganizationID).trim();
        if (organizationID.isEmpty()) {
            organizationID = "self-submitted";
        }
        brandedServerItem.setOrgId(organizationID);

        brandedServerItem.setName(context.getString(R.string.Branding_OrganizationName).trim());

        brandedServerItem.setMyChartBrandName(context.getString(R.string.Branding_MyChartBrandName).trim());

        // The cast requires the banner drawable to be bitmap-based; any other drawable type throws
        // ClassCastException. The same bitmap serves as both the list image and the login image.
        Bitmap bitmap = ((BitmapDrawable) AndroidApi.getDrawable(context, R.drawable.branding_login_banner)).getBitmap();
        brandedServerItem.setImage(bitmap);

        brandedServerItem.setLoginImage(bitmap);

        brandedServerItem.setImageHandle("");

        brandedServerItem.setLoginIdLabel(context.getString(R.string.Branding_Login_UsernameHint).trim());

        brandedServerItem.setLoginPasswordLabel(context.getString(R.string.Branding_Login_PasswordHint).trim());

        brandedServerItem.setUrl(context.getString(R.string.Branding_URL).trim());

        HashMap<String, String> options = new HashMap<>(6);
        // Assigned to the cache field directly, so getCustomLogin returns this value without
        // passing it through resolveUrl.
        brandedServerItem._customLogin = context.getString(R.string.Branding_Login_URL).trim();
        options.put(OPTIONS_KEY_CUSTOMLOGIN, brandedServerItem._customLogin);

        //allowed hosts
        String[] allowedHosts = res.getStringArray(R.array.Branding_Login_AllowedHosts);
        brandedServerItem._allowedHosts = new ArrayList<>(allowedHosts.length);
        Collections.addAll(brandedServerItem._allowedHosts, allowedHosts);

        // The hosts are also joined with commas into the options so the map matches the server
        // format, e.g. ["a.org","b.org"] becomes "a.org,b.org"; an empty array adds no entry.
        if (brandedServerItem._allowedHosts.size() > 0) {
            StringBuilder appendedAllowedHosts = new StringBuilder(brandedServerItem._allowedHosts.get(0));

            for (int i = 1; i < brandedServerItem._allowedHosts.size(); i++) {
                appendedAllowedHosts.append(",");
                appendedAllowedHosts.append(brandedServerItem._allowedHosts.get(i));
            }
            options.put(OPTIONS_KEY_ALLOWEDHOSTS, appendedAllowedHosts.toString());
        }

        // Each optional string below is added only when non-blank after trimming, so an empty
        // resource leaves the key absent and the related getter falls back to its default.
        String allowedLanguages = context.getString(R.string.Branding_AllowedLanguages).trim();
        if (allowedLanguages.length() > 0) {
            options.put("ALLOWEDLANGUAGES", allowedLanguages);
        }

        String defaultLanguage = context.getString(R.string.Branding_DefaultLanguage).trim();
        if (defaultLanguage.length() > 0) {
            options.put("DEFAULTLANGUAGE", defaultLanguage);
        }

        String formatterLocale = context.getString(R.string.Branding_FormatterLocale).trim();
        if (formatterLocale.length() > 0) {
            options.put("FORMATTERLOCALE", formatterLocale);
        }

        // Stored as "true", which isSecondaryLoginDisabled accepts; when false the key is omitted
        // and the getter defaults to false.
        boolean disableSecondaryLogin = context.getResources().getBoolean(R.bool.Branding_Disable_Secondary_Login);
        if (disableSecondaryLogin) {
            options.put(OPTIONS_KEY_DISABLESECONDARYLOGIN, "true");
        }

        String signupUrl = context.getString(R.string.Branding_Signup_URL).trim();
        if (signupUrl.length() > 0) {
            options.put(OPTIONS_KEY_SIGNUPURL, signupUrl);
        }

        String passwordRecoveryUrl = context.getString(R.string.Branding_Recover_Password_URL).trim();
        if (passwordRecoveryUrl.length() > 0) {
            options.put(OPTIONS_KEY_PASSWORDRECOVERYURL, passwordRecoveryUrl);
        }

        String usernameRecoveryUrl = context.getString(R.string.Branding_Recover_Username_URL).trim();
        if (usernameRecoveryUrl.length() > 0) {
            options.put(OPTIONS_KEY_USERNAMERECOVERYURL, usernameRecoveryUrl);
        }

        // A missing color resource falls back to the shared default color; a found one is made
        // opaque with the alpha mask.
        try {
            brandedServerItem._loginColor = res.getColor(R.color.Branding_LoginBackground);
            brandedServerItem._loginColor = brandedServerItem._loginColor | FULL_ALPHA_MASK;
        } catch (Resources.NotFoundException e) {
            brandedServerItem._loginColor = ServerColors.getDefaultColor();
        }
        // Written as lowercase hex without a leading "#", e.g. 0xFF336699 becomes "ff336699".
        options.put(OPTIONS_KEY_LOGINBGCOLOR, Integer.toHexString(brandedServerItem._loginColor));

        try {
            brandedServerItem._themeColor = res.getColor(R.color.Branding_ThemeColor);
            brandedServerItem._themeColor = brandedServerItem._themeColor | FULL_ALPHA_MASK;
        } catch (Resources.NotFoundException e) {
            brandedServerItem._themeColor = ServerColors.getDefaultColor();
        }
        options.put(OPTIONS_KEY_THEMECOLOR, Integer.toHexString(brandedServerItem._themeColor));
        brandedServerItem.setArrayOfOptions(options);

        // Called last so it sees the completed options map.
        LocaleUtil.setAll(brandedServerItem, res);

        return brandedServerItem;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtil.getElementNameWithoutNamespace(parser);
                // OrgID is checked in its own if, separate from the else-if chain that follows, so
                // an OrgID element does not enter that chain.
                if (name.equalsIgnoreCase("OrgID")) {
                    setOrgId(parser.nextText());
                }
                if (name.equalsIgnoreCase("country")) {
                    setCountry(parser.nextText());
                } else if (name.equalsIgnoreCase("name")) {
                    setName(parser.nextText());
                } else if (name.equalsIgnoreCase("MyChartBrandName")) {
                    setMyChartBrandName(parser.nextText());
                } else if (name.equalsIgnoreCase("locations")) {
                    setLocations(parser.nextText());
                } else if (name.equalsIgnoreCase("url")) {
                    setUrl(parser.nextText());
                } else if (name.equalsIgnoreCase("imageHandle")) {
                    setImageHandle(parser.nextText());
                } else if (name.equalsIgnoreCase("loginIDlabel")) {
                    setLoginIdLabel(parser.nextText());
                } else if (name.equalsIgnoreCase("loginPWlabel")) {
                    setLoginPasswordLabel(parser.nextText());
                } else if (name.equalsIgnoreCase("ArrayOfOptions")) {
                    // Merges the key/value pairs into the existing map; repeated keys keep the
                    // last value read.
                    XmlUtil.populateMap("ArrayOfOptions", "key", "value", parser, _arrayOfOptions);
                } else if (name.equalsIgnoreCase("WebsiteName")) {
                    setWebsiteName(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }


    ///////////////////////////////////////////////////////////////
    //
    //  Designated Getters
    //
    ///////////////////////////////////////////////////////////////

    /*
     * Gets the login color for this web server.
     * If there is no login color set, return the default color
     */
    public int getLoginColor() {
        // Derived once: the LOGINBGCOLOR option is parsed if present, else the shared default is
        // used; createBrandedServerItem pre-sets the field, so branded apps skip this.
        if (_loginColor == 0) {
            if (getArrayOfOptions().containsKey(OPTIONS_KEY_LOGINBGCOLOR)) {
                _loginColor = UiUtil.colorFromString(getArrayOfOptions().get(OPTIONS_KEY_LOGINBGCOLOR));
            }
            else {
                _loginColor = ServerColors.getDefaultColor();
            }
        }

        return _loginColor;
    }

    /*
     * Gets the theme color for this web server.
     * If there is no theme color set, return the default color
     */
    public int getThemeColor() {
        // Same lazy scheme as getLoginColor, using the THEMECOLOR option.
        if (_themeColor == 0) {
            if (getArrayOfOptions().containsKey(OPTIONS_KEY_THEMECOLOR)) {
                _themeColor = UiUtil.colorFromString(getArrayOfOptions().get(OPTIONS_KEY_THEMECOLOR));
            } else {
                _themeColor = ServerColors.getDefaultColor();
            }
        }

        return _themeColor;
    }

    /**
     * Get the custom logo drawable
     */
    public Bitmap getBrandLogo(Context context) {
        // Always loaded from the bundled action bar logo resource, regardless of the options;
        // cached after the first call, so later contexts are ignored.
        if (_brandLogo == null) {
            _brandLogo = ((BitmapDrawable) AndroidApi.getDrawable(context, R.drawable.branding_actionbar_logo)).getBitmap();
        }

        return _brandLogo;
    }

    public String getBrandLogoUrl() {
        // Missing option yields "" and is cached, so later changes to the map are not seen.
        if (_brandLogoUrl == null) {
            _brandLogoUrl = getArrayOfOptions().containsKey(OPTIONS_KEY_BRANDLOGOURL) ? getArrayOfOptions().get(OPTIONS_KEY_BRANDLOGOURL) : "";
        }
        return _brandLogoUrl;
    }

    public String getLoginImageUrl() {
        if (_loginImageUrl == null) {
            // Falls back to the image handle when no LOGINIMAGEURL option exists; resolveUrl then
            // rebases a "./" value onto the custom server.
            _loginImageUrl = getArrayOfOptions().containsKey(OPTIONS_KEY_LOGINIMAGEURL) ? getArrayOfOptions().get(OPTIONS_KEY_LOGINIMAGEURL) : getImageHandle();
            _loginImageUrl = resolveUrl(_loginImageUrl);
        }
        return _loginImageUrl;
    }

    public String getPackageName() {
        if (_packageName == null) {
            _packageName = getArrayOfOptions().containsKey(OPTIONS_KEY_PACKAGENAME) ? getArrayOfOptions().get(OPTIONS_KEY_PACKAGENAME) : "";
        }
        return _packageName;
    }

    public String getAppName() {
        if (_appName == null) {
            _appName = getArrayOfOptions().containsKey(OPTIONS_KEY_APPNAME) ? getArrayOfOptions().get(OPTIONS_KEY_APPNAME) : "";
        }
        return _appName;
    }

    private String[] getKeywords() {
        if (_keywords == null) {
            // Keywords are "|"-separated, e.g. "north|valley" gives ["north","valley"]; with no
            // option the array holds one empty string, which matchSearchText treats as no match.
            _keywords = getArrayOfOptions().containsKey(OPTIONS_KEY_MNEMONICS) ? getArrayOfOptions().get(OPTIONS_KEY_MNEMONICS).split("\\|") : new String[]{""};
        }
        return _keywords;
    }

    /**
     * The base URL is resolved and cached once, but the SAML adjustment is recomputed on every
     * call because passcode and fingerprint state can change.
     */
    public String getCustomLogin(Context context) {
        if(_customLogin == null) {
            _customLogin = getArrayOfOptions().containsKey(OPTIONS_KEY_CUSTOMLOGIN) ? getArrayOfOptions().get(OPTIONS_KEY_CUSTOMLOGIN) : "";
            _customLogin = resolveUrl(_customLogin);
        }

        if (!isAuthenticatedWithSaml(_orgId)) {
            return _customLogin;
        } else {
            return adjustUrlForSamlSecondaryLogin(context, _customLogin);
        }
    }

    private String adjustUrlForSamlSecondaryLogin(Context context, String customLogin) {
        int passcodeEnabled = DeviceService.isPasscodeEnabled(this) ? 1 : 0;
        int touchIdEnabled = DeviceService.isFingerprintEnabled(context, this) ? 1 : 0;

        String updatedUrl = customLogin.replaceAll("(?i)passcode=\\d", "passcode=" + passcodeEnabled);
        updatedUrl = updatedUrl.replaceAll("(?i)touchid=\\d", "touchid=" + touchIdEnabled);

        // The append checks are case-sensitive and run after the replacements, so a flag already
        // rewritten above is not added twice.
        if (!updatedUrl.contains("passcode=")) {
            // Chooses "&" when a query already exists, otherwise starts one with "?".
            updatedUrl += updatedUrl.contains("?") ? "&" : "?";
            updatedUrl += "passcode=" + passcodeEnabled;
        }

        if (!updatedUrl.contains("touchid=")) {
            updatedUrl += updatedUrl.contains("?") ? "&" : "?";
            updatedUrl += "touchid=" + touchIdEnabled;
        }
        return updatedUrl;
    }

    public String getSignUpUrl() {
        if(_signUpUrl == null){
            // These three URL getters read _arrayOfOptions directly; a missing option gives "",
            // which resolveUrl leaves unchanged.
            _signUpUrl = _arrayOfOptions.containsKey(OPTIONS_KEY_SIGNUPURL) ? _arrayOfOptions.get(OPTIONS_KEY_SIGNUPURL) : "";
            _signUpUrl = resolveUrl(_signUpUrl);
        }

        return _signUpUrl;
    }

    public String getPasswordRecoveryURL(){
        if(_passwordRecoveryUrl == null){
            _passwordRecoveryUrl = _arrayOfOptions.containsKey(OPTIONS_KEY_PASSWORDRECOVERYURL) ? _arrayOfOptions.get(OPTIONS_KEY_PASSWORDRECOVERYURL) : "";
            _passwordRecoveryUrl = resolveUrl(_passwordRecoveryUrl);
        }

        return _passwordRecoveryUrl;
    }

    public String getUsernameRecoveryUrl(){
        if(_usernameRecoveryUrl == null){
            _usernameRecoveryUrl = _arrayOfOptions.containsKey(OPTIONS_KEY_USERNAMERECOVERYURL) ? _arrayOfOptions.get(OPTIONS_KEY_USERNAMERECOVERYURL) : "";
            _usernameRecoveryUrl = resolveUrl(_usernameRecoveryUrl);
        }

        return _usernameRecoveryUrl;
    }

    /**
     * This returns the allowed hosts set from the server, with "." values expanded to the user set custom server's host
     *
     * @return An array string containing allowed hosts
     */
    public Collection<String> getAllowedHosts() {
        // We've already processed the allowed hosts
        if (_allowedHosts == null) {
            // Cached as an empty list before parsing, so a missing or blank option still results
            // in an empty, cached collection.
            _allowedHosts = new ArrayList<>(0);

            String allowedHosts = "";
            if (getArrayOfOptions().containsKey(OPTIONS_KEY_ALLOWEDHOSTS))
                allowedHosts = getArrayOfOptions().get(OPTIONS_KEY_ALLOWEDHOSTS);

            if (!StringUtils.isNullOrWhiteSpace(allowedHosts)) {
                // We have hosts
                String[] hosts = allowedHosts.split(",");

                // Get the user's custom hostname, if there is one
                String customHost = null;

                // Setup hostArrayList with the right size to save memory
                _allowedHosts.ensureCapacity(hosts.length);

                // Blank entries are dropped and others trimmed. A "." entry becomes the custom
                // server's host: "a.org, . ,b.org" with custom host "x.org" gives [a.org, x.org,
                // b.org]. Without a valid custom phonebook the "." is kept as is.
                for (String host : hosts) {
                    if (!StringUtils.isNullOrWhiteSpace(host)) {
                        host = host.trim();

                        // Convert "." to customHost
                        if (host.equals(".")) {
                            // The custom host is looked up at most once per call, on the first "."
                            // entry, and reused for later ones.
                            if (customHost == null && PreLoginUtil.hasValidCustomPhonebook()) {
                                String customServerPhonebookUrl = Storage.getUserSettingString(
                                        MyChartManager.sPrefKeyCustomServer);
                                Uri serverUri = Uri.parse(customServerPhonebookUrl);
                                customHost = serverUri.getHost().trim();
                            }

                            // Do only if we have the custom host
                            if (customHost != null) {
                                host = customHost;
                            }
                        }

                        _allowedHosts.add(host);
                    }
                }
            }
        }

        return _allowedHosts;
    }

    public Integer getDefaultColor() {
        if(_defaultColor == null){
            // The option is parsed as a decimal integer with Integer.valueOf, so a hex or other
            // non-decimal value throws NumberFormatException; a missing option caches 0.
            _defaultColor = getArrayOfOptions().containsKey(OPTIONS_KEY_DEFAULTCOLOR) ? Integer.valueOf(getArrayOfOptions().get(OPTIONS_KEY_DEFAULTCOLOR)) : 0;
        }

        return _defaultColor;
    }

    boolean isCustomLogin(Context context) {
        // True when the resolved custom login URL (including any SAML adjustment) is non-empty.
        return !StringUtil.isNullOrEmpty(getCustomLogin(context));
    }

    ///////////////////////////////////////////////////////////////
    //
    //  Basic Getters/Setters
    //    (don't do anything special but store and return data)
    //
    ///////////////////////////////////////////////////////////////
    public HashMap<String, String> getArrayOfOptions() {
        // Returns the live map, not a copy; edits by callers affect later lazy lookups that have
        // not yet been cached.
        return _arrayOfOptions;
    }

    private void setArrayOfOptions(HashMap<String, String> mArrayOfOptions) {
        this._arrayOfOptions = mArrayOfOptions;
    }

    private void setMyChartBrandName(String name) { this._myChartBrandName = name; }

    public String getName() {
        return _name;
    }

    private void setName(String name) {
        this._name = name;
    }

    public String getWebsiteName() {
        return _websiteName;
    }

    private void setWebsiteName(String name) {
        this._websiteName = name;
    }

    public String[] getLocationsArray() {
        return _locations;
    }

    private String getLocationsString(){
        return _locationString;
    }

    /**
     * Splits on commas and trims each entry, e.g. "Madison, Verona" gives ["Madison","Verona"];
     * null or blank input stores "" as the raw string and a null array.
     */
    private void setLocations(String location) {
        if (!StringUtils.isNullOrWhiteSpace(location)) {
            _locationString = location;
            _locations = location.split(",");
            final int len = _locations.length;
            for (int i = 0; i < len; i++) {
                _locations[i] = (_locations[i].trim());
            }
        } else {
            _locationString = "";
            _locations = null;
        }
    }

    public String getOrgId() {
        return _orgId;
    }

    private void setOrgId(String orgID) {
        this._orgId = orgID;
    }

    private void setCountry(String country) {
        this._country = country;
    }

    public String getCountry() {
        // Blank or unset country reports "US".
        return (!StringUtils.isNullOrWhiteSpace(_country)) ? _country : "US";
    }

    public String getUrl() {
        return _url;
    }

    private void setUrl(String url) {
        // Resolution happens when the value is set, so it uses whatever custom server is stored at
        // parse time.
        this._url = resolveUrl(url);
    }

    public String getLoginIdLabel(Context context) {
        if(StringUtils.isNullOrWhiteSpace(_loginIdLabel))
        {
            // A blank server label falls back to the app's localized username string; the password
            // getter below does the same.
            return context.getString(R.string.wp_login_username);
        }
        return _loginIdLabel;
    }

    private void setLoginIdLabel(String loginIdLabel) {
        this._loginIdLabel = loginIdLabel;
    }

    public String getLoginPasswordLabel(Context context) {
        if(StringUtils.isNullOrWhiteSpace(_loginPasswordLabel))
        {
            return context.getString(R.string.wp_login_password);
        }
        return _loginPasswordLabel;
    }

    private void setLoginPasswordLabel(String loginPasswordLabel) {
        this._loginPasswordLabel = loginPasswordLabel;
    }

    public String getImageHandle() {
        return _imageHandle;
    }

    private void setImageHandle(String imageHandle) {
        // Resolved at set time like the URL, so getLoginImageUrl's fallback receives an already
        // rebased handle.
        this._imageHandle = resolveUrl(imageHandle);
    }

    ///////////////////////////////////////////////////////////////
    //
    //  Internal Bitmap getters/setters
    //    (don't contain any other magic inside)
    //
    ///////////////////////////////////////////////////////////////
    public Bitmap getImage() {
        return _image;
    }

    public void setImage(Bitmap image) {
        this._image = image;
    }

    public boolean isSecondaryLoginDisabled(){
        if(_isSecondaryLoginDisabled == null){
            // Only "1" or "true" in any case count as disabled; a missing option or any other text
            // such as "yes" means enabled.
            _isSecondaryLoginDisabled = _arrayOfOptions.containsKey(OPTIONS_KEY_DISABLESECONDARYLOGIN) ? _arrayOfOptions.get(OPTIONS_KEY_DISABLESECONDARYLOGIN) : "false";
        }

        return _isSecondaryLoginDisabled.equals("1") || _isSecondaryLoginDisabled.equalsIgnoreCase("true");
    }

    ///////////////////////////////////////////////////////////////
    //
    //  Equals & hashcode
    //
    ///////////////////////////////////////////////////////////////
    @Override
    public int hashCode() {
        // Hash uses only the org id, matching equals, so two instances for the same organization
        // collide and compare equal even if other fields differ.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_orgId == null) ? 0 : _orgId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so a subclass instance never equals a plain WebServer.
        if (getClass() != obj.getClass()) // Checks that both objects are of the same class
            return false;
        WebServer other = (WebServer) obj;

        if (getOrgId() == null) {
            if (other.getOrgId() != null)
                return false;
        }
        else if (!getOrgId().equals(other.getOrgId()))
            return false;

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly; cached derived values and
        // country are not written.
        dest.writeString(_orgId);
        dest.writeString(_name);
        dest.writeString(_websiteName);
        dest.writeString(_myChartBrandName);
        dest.writeString(_url);
        dest.writeString(_imageHandle);
        dest.writeString(_loginIdLabel);
        dest.writeString(_loginPasswordLabel);
        dest.writeString(_locationString);
        // The options map is sent as a Serializable and cast back to HashMap when read.
        dest.writeSerializable(_arrayOfOptions);
        dest.writeStringList(_organizationAllowedHosts);
    }

    /**
     * The creator required by the Parcelable interface.
     */
    public static final Parcelable.Creator<WebServer> CREATOR = new Parcelable.Creator<WebServer>() {
        public WebServer createFromParcel(Parcel in) {
            return new WebServer(in);
        }

        public WebServer[] newArray(int size) {
            return new WebServer[size];
        }
    };

    Bitmap getLoginImage() {
        return _loginImage;
    }

    void setLoginImage(Bitmap loginImage) {
        _loginImage = loginImage;
    }

    /**
     * Is this a "new" app (i.e. does OPTIONS_KEY_APPNAME and OPTIONS_KEY_PACKAGENAME exist)
     * @return Returns true if the app has a OPTIONS_KEY_APPNAME and OPTIONS_KEY_PACKAGENAME
     * defined.  false, otherwise
     */
    boolean isNewApp() {
        // True only when both APPNAME and PACKAGENAME options are present and non-empty.
        return !StringUtil.isNullOrEmpty(this.getAppName()) &&
               !StringUtil.isNullOrEmpty(this.getPackageName());
    }

    /**
     * Rebases "./"-prefixed references onto the stored custom server when a valid custom phonebook
     * exists: scheme and authority come from that server URL, while the reference's path and query
     * are kept. Other values, including null, are returned unchanged.
     */
    private String resolveUrl(String url) {
        if (url == null) {
            return url;
        }

        if (url.startsWith("./") && PreLoginUtil.hasValidCustomPhonebook()) {
            Uri serverUri = Uri.parse(Storage.getUserSettingString(MyChartManager.sPrefKeyCustomServer));

            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            uriBuilder.scheme(serverUri.getScheme());
            uriBuilder.encodedAuthority(serverUri.getEncodedAuthority());

            url = uriBuilder.build().toString();
        }
        return url;
    }

    // region Remember UserName

    void saveUsername(String username) {
        // Writes only when the remember setting is on; otherwise the call does nothing and any
        // earlier saved name stays.
        if (getRememberUsernameSetting()) {
            Storage.setApplicationString(getPrefUsernameKey(), username);
        }
    }

    String getSavedUsername() {
        // Returns "" when nothing has been saved for this org id.
        return Storage.getApplicationString(getPrefUsernameKey(), "");
    }

    void deleteSavedUsername() {
        Storage.removeApplicationSetting(getPrefUsernameKey());
    }

    void setRememberUsernameSetting(boolean saveUsername) {
        Storage.setApplicationBoolean(getPrefRememberUsernameKey(), saveUsername);
    }

    boolean getRememberUsernameSetting() {
        // Defaults to false, so saveUsername stores nothing until setRememberUsernameSetting(true)
        // has been called.
        return Storage.getApplicationBoolean(getPrefRememberUsernameKey(), false);
    }

    void deleteRememberUserSetting() {
        Storage.removeApplicationSetting(getPrefRememberUsernameKey());
    }

    /**
     * Returns a ranking for how close this organization is to the search text provided.
     * @param filter A String to search for against this organization
     * @return The ranking for how close this organization is to the search
     */
    CustomerSearchRank searchText(String filter) {
        // Search the organization name first
        CustomerSearchRank match = matchSearchText(filter, this.getName());
        // If we found a match, we don't need to search any further
        if (match != CustomerSearchRank.NO_MATCH) {
            return match;
        }

        // The brand name is checked only when the organization name gave no match, so a name match
        // wins even if the brand name would rank higher.
        match = matchSearchText(filter, this.getMyChartBrandName());
        if (match != CustomerSearchRank.NO_MATCH) {
            return match;
        }

        // Look for a match in the locations second
        match = matchSearchText(filter, this.getLocationsString());
        if (match != CustomerSearchRank.NO_MATCH) {
            return match;
        }

        // Go through the list of keywords to find a match
        String[] keywords = this.getKeywords();
        for (String keyword : keywords) {
            match = matchSearchText(filter, keyword);
            if (match != CustomerSearchRank.NO_MATCH) {
                return match;
            }
        }

        // Reached only when every keyword gave no match, so this is NO_MATCH.
        return match;
    }

    /**
     * Null or empty filter or text gives NO_MATCH. A multi-word filter found verbatim, ignoring
     * case, gives EXACT_MATCH. Otherwise words are tried in order and the first that matches
     * decides: "nor clinic" against "North Valley Clinic" returns PARTIAL_WORD_MATCH from "nor"
     * before "clinic" is tested.
     */
    private static CustomerSearchRank matchSearchText(String filter, String searchText) {
        // COMPARE THE FILTER TO THE NAME AND KEYWORDS
        if(StringUtil.isNullOrEmpty(filter) || StringUtil.isNullOrEmpty(searchText))
        {
            return CustomerSearchRank.NO_MATCH;
        }

        // Splitting on single spaces means consecutive spaces produce empty words; an empty word
        // never passes the whole-word test, but contains("") is always true, so it yields
        // PARTIAL_WORD_MATCH.
        String[] filterWords = filter.split(" ");
        //If the search has several words, look for the exact sequence in the search text
        if (filterWords.length != 1 && searchText.toUpperCase(Locale.US).contains(filter.toUpperCase(Locale.US))) {
            return CustomerSearchRank.EXACT_MATCH;
        }

        //Divide words based on space
        String[] splitWords = filter.toUpperCase(Locale.US).split(" ");
        for (String word : splitWords) {
            //Match whole word
            Pattern wordPattern = Pattern.compile("(?i)\\b" + Pattern.quote(word) + "\\b");
            Matcher wordMatcher = wordPattern.matcher(searchText);
            if (wordMatcher.find()) {
                return CustomerSearchRank.FULL_WORD_MATCH;
            }
            //Match partial word
            else if (searchText.toUpperCase(Locale.US).contains(word)) {
                return CustomerSearchRank.PARTIAL_WORD_MATCH;
            }
        }
        return CustomerSearchRank.NO_MATCH;
    }

    /**
     * Sets the hosts through which the organization may be accessed for login.
     *
     * The other allowed hosts are used to hit the endpoints / authentication, but this
     * only allows a user to login to the app on these specific hosts.
     * @param orgAllowedHosts the hosts allowed for the organization
     */
    public void setOrganizationAllowedHosts(ArrayList<String> orgAllowedHosts) {
        // Stores the caller's list itself; later changes to that list are visible through
        // getOrganizationAllowedHosts and are written to the Parcel.
        this._organizationAllowedHosts = orgAllowedHosts;
    }

    @Override
    public String getMyChartBrandName() {
        return _myChartBrandName;
    }

    @Override
    public boolean isFeatureAvailable(SupportedFeature feature) {
        // Maps each shared feature to the session's availability check for its release group;
        // features not listed report unavailable.
        switch (feature) {
            case SHARE_EVERYWHERE:
                return Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.SHARE_EVERYWHERE);
            case MYCVC_NOTIFICATION_SETTINGS:
                return Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.MYCVC_NOTIFICATION_SETTINGS);
            case PATIENT_FRIENDLY_NAME:
                return Session.isFeatureAvailable2016(AuthenticateResponse.Available2016Features.PATIENT_FRIENDLY_NAME);
            case PATIENT_ENTERED_FLOWSHEETS:
                return Session.isFeatureAvailable2014(AuthenticateResponse.Available2014Features.PatientEnteredFlowsheets);
            case TO_DO:
                return Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.TODO);
            case MYCVC_PERSONALIZATION:
                return Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.MYCVC_PERSONALIZATION);
            case MARK_HMTOPIC_COMPLETE:
                return Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.MARK_HMTOPIC_COMPLETE);
            case MOBILE_OPTIMIZED_WEB:
                return Session.isFeatureAvailable2015(AuthenticateResponse.Available2015Features.MobileOptimizedWeb);
            default:
                return false;
        }
    }

    @Override
    public String getIdentifier() {
        return _orgId;
    }

    @Override
    public ArrayList<String> getOrganizationAllowedHosts() {
        return _organizationAllowedHosts;
    }

    @Override
    public String getCustomString(Context context, OrganizationCustomString stringKey) {
        // Converts the shared string key to the local string type and returns the app's custom
        // text for it; the overload below also passes substitution parameters.
        return CustomStrings.get(context, CustomStrings.StringType.getStringType(stringKey));
    }

    @Override
    public String getCustomString(Context context, OrganizationCustomString stringKey, Map<String, String> params) {
        return CustomStrings.get(context, CustomStrings.StringType.getStringType(stringKey), params);
    }

    @Override
    public IPETheme getTheme() {
        // Theme colors come from the current Session, not from this instance's stored colors.
        return this;
    }

    @Override
    public int getBackgroundColor() {
        return Session.getBackgroundColor();
    }

    @Override
    public int getTintColor() {
        return Session.getTintColor();
    }

    @Override
    public int getPrimaryHeaderTextColor() {
        return Session.getPrimaryHeaderTextColor();
    }

    @Override
    public int getSecondaryHeaderTextColor() {
        return Session.getSecondaryHeaderTextColor();
    }

    @Override
    public boolean shouldTurnOffToDoTheme(final Context context) {
        if (!MyChartManager.isBrandedApp()) { return false; }
        // Looks up the boolean resource by name at runtime so apps that do not define it work; an
        // id of 0 means it is absent, giving false.
        int resID = context.getResources().getIdentifier("Branding_Turn_Off_Todo_Theme", "bool", context.getPackageName());
        if (resID == 0) { return false; }
        return context.getResources().getBoolean(resID);
    }

    // endregion
}
