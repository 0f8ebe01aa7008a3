package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object that provides information about a patient's access to MyChart
 */
public class PatientAccess implements IWPPatient, IObject, Parcelable {
    public static final Creator<PatientAccess> CREATOR = new Creator<PatientAccess>() {
        @Override
        public PatientAccess createFromParcel(Parcel in) {
            return new PatientAccess(in);
        }

        @Override
        public PatientAccess[] newArray(int size) {
            return new PatientAccess[size];
        }
    };
    private String _accountId;
    private int _patientIndex = -1; //The 0-based index of this patient in owner's list of available patients
    private Set<String> _enabled;
    private Set<String> _disabled;
    /**
     * Starts as an empty list so readStringList and parse can add into it.
     */
    private List<String> _allowedServiceAreas = new ArrayList<>();
    private String _homeUrl;
    private String _name;
    private String _legalName;
    private AccessStatus _status;
    private String _tillDate;
    private Date _tillDateISO;
    private String _nickname;
    private boolean _admitted;
    private boolean _isInED;
    private boolean _needsDataFromHomeDeployment;
    private boolean _selfProxy;
    //Data needed to cache a bitmap.
    private Uri _imageUri = null;
    private String _imageString = "";
    private Bitmap _imageBitmap = null;
    private String _ssoUsernameForCache;
    private String _nowContextId;

    /**
     * Instantiates a new Patient access object.
     */
    public PatientAccess() {
        _accountId = "";
        _disabled = null;
        _enabled = null;
        _homeUrl = "";
        _admitted = false;
        _isInED = false;
        _name = "";
        _legalName = "";
        _needsDataFromHomeDeployment = false;
        _status = AccessStatus.ACTIVE;
        _tillDate = null;
        _tillDateISO = null;
        _selfProxy = false;
        _ssoUsernameForCache = "";
        _nowContextId = null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side but not the other shifts every later read onto the wrong value.
     */
    protected PatientAccess(Parcel in) {
        _accountId = in.readString();
        _homeUrl = in.readString();
        _name = in.readString();
        _legalName = in.readString();
        _tillDate = in.readString();
        long tillDateISO = in.readLong();
        // -1 is the marker writeToParcel uses for a missing ISO date. An instant exactly one
        // millisecond before the epoch would therefore also come back as null.
        if (tillDateISO != -1) {
            _tillDateISO = new Date(tillDateISO);
        }
        // valueOf throws on any string that is not a constant name. Only the name() written by
        // writeToParcel is expected here, not the server spelling handled in parse.
        _status = AccessStatus.valueOf(in.readString());
        _enabled = new HashSet<>(Arrays.asList(in.createStringArray()));
        _disabled = new HashSet<>(Arrays.asList(in.createStringArray()));
        _nickname = in.readString();
        _patientIndex = in.readInt();
        String imageUriString = in.readString();
        // An empty string is what writeToParcel writes for a missing URI, so it maps back to null.
        _imageUri = StringUtil.isNullOrEmpty(imageUriString) ? null : Uri.parse(imageUriString);
        in.readStringList(_allowedServiceAreas);

        // The length 4 and the slot order (admitted, needsDataFromHomeDeployment, selfProxy,
        // isInED) must match the array written in writeToParcel. An extra flag must be added to
        // both sides at the same index.
        boolean[] booleans = new boolean[4];
        in.readBooleanArray(booleans);
        _admitted = booleans[0];
        _needsDataFromHomeDeployment = booleans[1];
        _selfProxy = booleans[2];
        _isInED = booleans[3];

        _ssoUsernameForCache = in.readString();
        _nowContextId = in.readString();
    }

    public PatientAccess(AuthenticateResponse authenticateInfo) {
        _accountId = authenticateInfo.getAccountId();
        _disabled = authenticateInfo.getDisabled();
        _enabled = authenticateInfo.getEnabled();
        _homeUrl = authenticateInfo.getHomeUrl();
        _admitted = authenticateInfo.isAdmitted();
        _isInED = authenticateInfo.isInED();
        _name = authenticateInfo.getName();
        _legalName = authenticateInfo.getLegalName();
        _needsDataFromHomeDeployment = false;
        _status = AccessStatus.ACTIVE;
        _tillDate = null;
        _tillDateISO = null;
        // This constructor places the patient at index 0. The no-argument constructor leaves -1
        // until setPatientIndex is called.
        _patientIndex = 0;
        _imageString = authenticateInfo.getImageString();
        _nickname = authenticateInfo.getNickname();
        _allowedServiceAreas = authenticateInfo.getAllowedServiceAreas();
        _ssoUsernameForCache = authenticateInfo.getSsoUsernameForCache();
        _nowContextId = authenticateInfo.getNowContextId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This is needed to fulfill the Parcelable interface. Don't call it directly, silly.
     *
     * @param dest the parcel to write to
     * @param flags a bitwise int set
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // _enabled and _disabled must be non-null here, because toArray is called on them. The
        // no-argument constructor leaves them null until parse or another source fills them.
        // _imageString and the cached bitmap are not written, so a restored copy can show a photo
        // only through _imageUri.
        dest.writeString(_accountId);
        dest.writeString(_homeUrl);
        dest.writeString(_name);
        dest.writeString(_legalName);
        dest.writeString(_tillDate);
        dest.writeLong(_tillDateISO == null ? -1 : _tillDateISO.getTime());
        dest.writeString(_status.name());
        dest.writeStringArray(_enabled.toArray(new String[_enabled.size()]));
        dest.writeStringArray(_disabled.toArray(new String[_disabled.size()]));
        dest.writeString(_nickname);
        dest.writeInt(_patientIndex);
        dest.writeString(_imageUri == null ? "" : _imageUri.toString());
        dest.writeStringList(_allowedServiceAreas);
        dest.writeBooleanArray(new boolean[] {_admitted, _needsDataFromHomeDeployment, _selfProxy, _isInED});
        // A null SSO username comes back from the parcel as an empty string, not null.
        dest.writeString(_ssoUsernameForCache == null ? "" : _ssoUsernameForCache);
        dest.writeString(_nowContextId);
    }

    /**
     * Clears the preference that stores the cached user icon path.
     */
    private void clearStoredImageUri() {
        // The key is derived from the account ID, so each account has its own stored icon path.
        Storage.removeApplicationSetting(GenericUtil.userIconString(_accountId));
    }

    /**
     * Parses XML data to construct the object
     *
     * @param parser  Parser used to read from the input stream
     * @param tagName Name of the XML tag
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void parse(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        int eventType = parser.next();

        while (XmlUtil.checkParseLoop(parser, eventType, tagName)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Tag names are compared lowercased and without namespace, so "AccountID" and
                // "accountid" both match. Tags not listed here are skipped.
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "accountid":
                        _accountId = parser.nextText();
                        break;
                    case "enabledfeatures":
                        _enabled = new HashSet<>();
                        // A fresh set replaces any earlier one, so features are never merged
                        // across elements or repeated parses.
                        eventType = parseFeatures(parser, eventType, _enabled, "EnabledFeatures");
                        break;
                    case "disabledfeatures":
                        _disabled = new HashSet<>();
                        eventType = parseFeatures(parser, eventType, _disabled, "DisabledFeatures");
                        break;
                    case "homeurl":
                        _homeUrl = parser.nextText();
                        break;
                    case "isadmitted":
                        // Boolean.valueOf yields true only for "true" in any letter case. Anything
                        // else, including empty text, gives false.
                        _admitted = Boolean.valueOf(parser.nextText());
                        break;
                    case "isined":
                        _isInED = Boolean.valueOf(parser.nextText());
                        break;
                    case "needsdatafromhomedeployment":
                        _needsDataFromHomeDeployment = Boolean.valueOf(parser.nextText());
                        break;
                    case "name":
                        _name = parser.nextText();
                        break;
                    case "legalname":
                        _legalName = parser.nextText();
                        break;
                    case "status":
                        String status = parser.nextText();
                        // Empty text or a value that is not a constant name falls back to ACTIVE.
                        // The text is upper-cased first, so "active" maps to ACTIVE.
                        if (StringUtil.isNullOrEmpty(status)) {
                            _status = AccessStatus.ACTIVE;
                        } else {
                            try {
                                _status = AccessStatus.valueOf(StringUtil.usUpperCase(status));
                            } catch (Exception e) {
                                _status = AccessStatus.ACTIVE;
                            }
                        }
                        break;
                    case "tilldate":
                        _tillDate = parser.nextText();
                        break;
                    case "tilldateiso":
                        _tillDateISO = DateUtil.stringToDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                        break;
                    case "displayname":
                        _nickname = StringUtil.removeHTML(parser.nextText());
                        break;
                    case "photo":
                        _imageString = parser.nextText();

                        // A photo was received, so clear the saved user icon since it is
                        // older than the photo inside the account.
                        if (!StringUtils.isNullOrWhiteSpace(_imageString)) {
                            // The preference key is built from the current _accountId. The right
                            // entry is cleared only if AccountID was read earlier in the same
                            // element, or set before parsing began.
                            clearStoredImageUri();
                        }
                        break;
                    case "isselfproxy":
                        _selfProxy = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "allowedserviceareas":
                        // Entries are appended to the existing list, which is not cleared first.
                        // Parsing twice keeps the service areas from the earlier pass.
                        XmlUtil.parseStringArray(parser, eventType, _allowedServiceAreas, "allowedserviceareas");
                        break;
                    case "nowcontextid":
                        _nowContextId = parser.nextText();
                        break;
                }
            }

            eventType = parser.next();
        }
    }

    /**
     * Returns the event type it was given, unchanged. The caller's loop then advances with next()
     * from wherever the array parse left the parser.
     */
    private int parseFeatures(XmlPullParser parser, int eventType, Set<String> features, String tagName) throws XmlPullParserException, IOException {
        XmlUtil.parseStringArray(parser, eventType, features, tagName);
        return eventType;
    }

    /**
     * Returns a string representation of the object
     */
    @Override
    public String toString() {
        String result;
        result = "<AccountID>" + _accountId + "</AccountID>\n";
        result += "<HomeURL>" + _homeUrl + "</HomeURL>\n";
        result += "<Name>" + _name + "</Name>\n";
        result += "<Status>" + _status + "</Status>\n";

        result += "<DisabledFeatures>\n";
        for (String disabledFeature : _disabled) {
            result += "\t<Feature>" + disabledFeature + "</Feature>\n";
        }
        result += "</DisabledFeatures>\n";

        result += "<EnabledFeatures>\n";
        for (String enabledFeature : _enabled) {
            result += "\t<Feature>" + enabledFeature + "</Feature>\n";
        }
        result += "</EnabledFeatures>";

        return result;
    }

    /**
     * Returns the AccountID for the patient
     *
     * @return AccountID
     */
    @Override
    public String getAccountId() {
        return _accountId;
    }

    /**
     * Sets the account ID for the patient.
     *
     * @param accountId The new account ID to set.
     */
    public void setAccountId(String accountId) {
        _accountId = accountId;
    }

    /**
     * Returns the Set of EnabledFeatures
     */
    public Set<String> getEnabled() {
        return _enabled;
    }

    /**
     * Returns the Set of DisabledFeatures
     *
     * @return Set of DisabledFeatures
     */
    public Set<String> getDisabled() {
        return _disabled;
    }

    /**
     * Returns the user's home URL
     */
    public String getHomeUrl() {
        return _homeUrl;
    }

    /**
     * Fulfills the IObject interface by providing a string name
     *
     * @return Name of user access
     */
    @Override
    public String getName() {
        return _name;
    }

    public String getLegalName() {
        return _legalName;
    }

    /**
     * Returns the AccessStatus
     */
    public AccessStatus getStatus() {
        return _status;
    }

    /**
     * Returns the ISO date value as a Date object
     */
    public Date getTillDateISO() {
        return _tillDateISO;
    }

    /**
     * Returns the Proxy expiration date in readable format
     */
    public String getProxyExpirationDate(Context context) {
        return getProxyExpirationDate(context, DateUtil.DateFormatType.FULL);
    }

    /**
     * Returns the Proxy expiration date in readable format. Formats the date based on the desired DateFormatType.
     *
     * @param context The context from which to get the preferred date format.
     */
    public String getProxyExpirationDate(Context context, DateUtil.DateFormatType dateFormatType) {
        // The ISO date wins when present and is formatted for the device. Otherwise the raw server
        // string is returned, or an empty string, and never null.
        if (_tillDateISO != null) {
            return DateUtil.dateToString(context, _tillDateISO, dateFormatType);
        } else {
            return _tillDate != null ? _tillDate : "";
        }
    }

    /**
     * Returns a boolean indicating if the account needs data from the home deployment
     */
    public boolean getNeedsDataFromHomeDeployment() {
        return _needsDataFromHomeDeployment;
    }

    /**
     * Set the patient index
     *
     * @param patientIndex 0-based patient index from the owner's list of patients
     */
    public void setPatientIndex(int patientIndex) {
        _patientIndex = patientIndex;
    }

    /**
     * Set the nickname
     *
     * @param nickname nickname
     */
    public void setNickname(String nickname) {
        _nickname = nickname;
    }

    /**
     * Returns the active user picture
     *
     * @return the currently selected patient's bitmap, or null if there is none.
     */
    @Override
    public Bitmap getPhoto(@NonNull Context context) {
        // The decoded bitmap is kept until invalidateImageCache or setPatientImage clears it. A
        // URI takes precedence over the Base64 string. If decoding yields null, nothing is cached
        // and the next call tries again.
        if (null != _imageBitmap) {
            //We have a cached bitmap, so return that.
            return _imageBitmap;
        }

        //If we're here, we don't have a cached bitmap.
        if (null != _imageUri) {
            //Get the bitmap from the URI.
            _imageBitmap = GenericUtil.getPtBitmapFromUri(context, _imageUri);
        } else if (!StringUtil.isNullOrEmpty(_imageString)) {
            //Turn the string back into a byte array, so we can convert it into a bitmap.
            byte[] imageBytes = Base64.decode(_imageString, 0);
            _imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }

        return _imageBitmap;
    }

    /**
     * Sets the patient image, and clears the image cache.
     *
     * @param newImageUri The Uri of the new image.
     */
    public void setPatientImage(Uri newImageUri) {
        _imageUri = newImageUri;
        _imageString = ""; //Since we're setting the URI, make sure the string is cleared.
        invalidateImageCache();
    }

    /**
     * Clears the image cache, if it exists. This will cause an image reload the next time getPhoto is called.
     */
    public void invalidateImageCache() {
        _imageBitmap = null;
    }

    /**
     * @return {@code true} if the patient is marked as a self proxy.
     */
    public boolean isSelfProxy() {
        return _selfProxy;
    }

    /**
     * @return allowed service areas if set, otherwise it will be empty array
     */
    public List<String> getAllowedServiceAreas() {
        return _allowedServiceAreas;
    }

    /**
     * @return {@code true} if the patient has refusal options set for any service area, otherwise {@code false}
     */
    public boolean isRefusalPatient() {
        // True as soon as one allowed service area is present.
        return _allowedServiceAreas.size() > 0;
    }

    /**
     * Gets the colored icon for this patient.
     *
     * @return the currently selected patient's colored icon. This will be the color icon unless there is no icon
     * selected, then the silhouette icon is returned.
     */
    @NonNull
    @Override
    public Drawable getDisplayPhoto(@NonNull Context context) {
        //Get a color for the patient
        int color = UiUtil.getUserColor(context, getAccountId());

        //Get the photo
        return UiUtil.getPatientImage(context, getPhoto(context), color, getNickname());
    }

    @ColorInt
    @Override
    public int getColor(@NonNull Context context) {
        return UiUtil.getUserColor(context, getAccountId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PatientAccess)) {
            return false;
        }

        PatientAccess that = (PatientAccess) o;

        // Identity is the account ID alone; names, features and flags are ignored. Two objects
        // without an ID are equal only when they are the same instance.
        return that.getAccountId() != null && getAccountId() != null && that.getAccountId().equals(getAccountId());
    }

    @Override
    public int hashCode() {
        // Hashes only the account ID, to stay consistent with equals. A null ID gives 13 * 31 =
        // 403.
        int result = 13;
        result = 31 * result + (getAccountId() == null ? 0 : getAccountId().hashCode());
        return result;
    }

    @Override
    public String getIdentifier() {
        return getWPRID();
    }

    @NonNull
    @Override
    public String getWPRID() {
        return _accountId;
    }

    @Override
    public String getNickname() {
        // A null or empty nickname falls back to the full name, so the result is a name whenever
        // one was set.
        return StringUtil.isNullOrEmpty(_nickname) ? _name : _nickname;
    }

    @NonNull
    @Override
    public String getFullname() {
        return _name;
    }

    @Override
    public boolean hasSecurityPoint(@NonNull String securityPoint) {
        // Exact, case-sensitive membership in the enabled set. It requires that set to have been
        // filled first.
        return getEnabled().contains(securityPoint);
    }

    public String getNowContextId() {
        return "";
    }

    @Nullable
    @Override
    public String getWebServiceUrl(UrlType type) {
        if (type == UrlType.Interconnect) {
            // Only Interconnect URLs are resolved, through the patient index. Every other type
            // gets null.
            return MyChartManager.getUrlForWebServices(getPatientIndex());
        } else {
            return null;
        }
    }

    @Override
    public boolean isAdmitted() {
        return _admitted;
    }

    @Override
    public List<? extends IPEAlert> getAlerts() {
        return AlertsManager.getInstance().getCachedAlertsForPatient(this);
    }

    @Override
    public boolean isInED() {
        return _isInED;
    }

    @Override
    public int getPatientIndex() {
        return _patientIndex;
    }
}
