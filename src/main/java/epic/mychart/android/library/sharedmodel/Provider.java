package epic.mychart.android.library.sharedmodel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.clinical.RoleInfo;
import epic.mychart.android.library.clinical.VisitType;
import epic.mychart.android.library.custominterfaces.INamedItem;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.images.IProviderImageSource;
import epic.mychart.android.library.images.ImageCache;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provider object.
 *
 */
@SuppressWarnings("WeakerAccess")
public class Provider
        implements IParcelable, INamedItem, Comparable<Provider>, IWPProvider, IProviderImageSource {

    /**
     * String fields start as "" so getters return empty rather than null unless set otherwise.
     */
    private final ArrayList<String> _departmentIds = new ArrayList<>();
    private boolean _isFromSchedule = false;
    private String _id = "";
    private final ArrayList<Category> _languages = new ArrayList<>(1);
    private String _name = "";
    private String _photoUrl = "";
    private final ArrayList<Category> _specialties = new ArrayList<>(1);
    private String _departmentName = "";
    private String _phone = "";
    private String _pcpType = "";
    private String _oocEndDate = "";
    private String _address = "";
    private boolean _canDirectSchedule = false;
    private boolean _canRequestAppointment = false;
    private boolean _canMessage = false;
    private boolean _canRequestCustomAppt = false;
    private boolean _hasNoProviderRecord = false;
    private boolean _isNewSchedulingEnabled = false;
    private List<RoleInfo> _providerRoles = new ArrayList<>();
    private List<VisitType> _schedulableVisitTypes = new ArrayList<>();
    private List<Department> _departments = new ArrayList<>();
    private String _infoBlurbUrl = "";
    private String _webPageUrl = "";
    private final List<OrganizationInfo> _orgInfo = new ArrayList<>();
    private String _localPhotoUrl;
    /**
     * The type of provider.
     *
     */
    private ProviderType _providerType;
    /**
     * The wait time, in seconds.
     *
     */
    private int _waitTimeSeconds;
    private boolean _hasProviderImageOnBlob;
    private boolean _isPcp;
    /**
     * Final and created up front so parse() can fill it in place.
     */
    private final Category _sex;
    private final Department _department;
    /**
     * getTypeString compares a role's PCP type value against this to choose the generic PCP label.
     */
    private static final String GENERAL_PCP_TYPE_ID = "1";

    /**
     * Create an empty Provider object.
     */
    public Provider() {
        _sex = new Category();
        _department = new Department();
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; any change to one method
     * must be mirrored in the other, or every later field is misread.
     */
    public Provider(Parcel p) {
        //noinspection unchecked
        p.readStringList(_departmentIds);
        _id = p.readString();
        // Length must equal the number of flags written in writeToParcel, and each index must
        // match that array's position.
        final boolean[] myBooleans = new boolean[9];
        p.readBooleanArray(myBooleans);
        _isPcp = myBooleans[0];
        _canDirectSchedule = myBooleans[1];
        _canRequestAppointment = myBooleans[2];
        _canMessage = myBooleans[3];
        _canRequestCustomAppt = myBooleans[4];
        _hasNoProviderRecord = myBooleans[5];
        _isFromSchedule = myBooleans[6];
        _isNewSchedulingEnabled = myBooleans[7];
        _hasProviderImageOnBlob = myBooleans[8];
        _name = p.readString();
        _photoUrl = p.readString();
        // The final _sex and _department fields are replaced here by the parcelled instances, not
        // filled in place as parse() does.
        _sex = p.readParcelable(Category.class.getClassLoader());
        _departmentName = p.readString();
        _phone = p.readString();
        _pcpType = p.readString();
        _oocEndDate = p.readString();
        _address = p.readString();
        //noinspection unchecked
        p.readTypedList(_languages, Category.CREATOR);
        //noinspection unchecked
          p.readTypedList(_specialties, Category.CREATOR);
        _department = p.readParcelable(Department.class.getClassLoader());
        _localPhotoUrl = p.readString();
        p.readList(_providerRoles, RoleInfo.class.getClassLoader());
        p.readList(_schedulableVisitTypes, VisitType.class.getClassLoader());
        p.readList(_departments, Department.class.getClassLoader());
        _infoBlurbUrl = p.readString();
        _webPageUrl = p.readString();
        p.readList(_orgInfo, OrganizationInfo.class.getClassLoader());
    }

    /**
     * Builds exactly one OrganizationInfo and one RoleInfo. getOrganization() then returns that
     * org, and the relationship and specialty names feed getTypeString() and getSpecialtyString().
     */
    public Provider(String id, String name, String imageUrl, String localImageUrl,
                    String outOfContactEndDate, boolean canMessage, boolean isFromSchedule,
                    boolean hasImageOnBlob, boolean isPCP, String pcpType,
                    boolean isExternal, String relationship, String specialty) {
        _sex = new Category();
        _department = new Department();
        setId(id);
        setName(name);
        setPhotoUrl(imageUrl);
        _localPhotoUrl = localImageUrl;
        setOocEndDate(outOfContactEndDate);
        _canMessage = canMessage;
        _isFromSchedule = isFromSchedule;
        _hasProviderImageOnBlob = hasImageOnBlob;
        _isPcp = isPCP;
        setPcpType(pcpType);
        final OrganizationInfo orgInfo = new OrganizationInfo(isExternal);
        _orgInfo.clear();
        _orgInfo.add(orgInfo);
        final Category relationshipCategory = new Category();
        relationshipCategory.setName(relationship);
        final Category specialtyCategory = new Category();
        specialtyCategory.setName(specialty);
        final RoleInfo roleInfo = new RoleInfo(relationshipCategory, specialtyCategory);
        _providerRoles.clear();
        _providerRoles.add(roleInfo);
    }

    public Provider(boolean isFromSchedule) {
        this();
        _isFromSchedule = isFromSchedule;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        //noinspection unchecked
        p.writeStringList(_departmentIds);
        p.writeString(_id);
        // Order here defines the indexes read back in the Parcel constructor (0 = _isPcp through 8
        // = _hasProviderImageOnBlob).
        final boolean[] myBooleans = new boolean[]{
                _isPcp,
                _canDirectSchedule,
                _canRequestAppointment,
                _canMessage,
                _canRequestCustomAppt,
                _hasNoProviderRecord,
                _isFromSchedule,
                _isNewSchedulingEnabled,
                _hasProviderImageOnBlob};
        p.writeBooleanArray(myBooleans);
        p.writeString(_name);
        p.writeString(_photoUrl);
        p.writeParcelable(_sex, flags);
        p.writeString(_departmentName);
        p.writeString(_phone);
        p.writeString(_pcpType);
        p.writeString(_oocEndDate);
        p.writeString(_address);
        //noinspection unchecked
        p.writeTypedList(_languages);
        //noinspection unchecked
        p.writeTypedList(_specialties);
        p.writeParcelable(_department, flags);
        p.writeString(_localPhotoUrl);
        p.writeList(_providerRoles);
        p.writeList(_schedulableVisitTypes);
        p.writeList(_departments);
        p.writeString(_infoBlurbUrl);
        p.writeString(_webPageUrl);
        p.writeList(_orgInfo);
    }

    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel p) {
            return new Provider(p);
        }

        @Override
        public Provider[] newArray(int i) {
            return new Provider[i];
        }
    };

    /**
     * Unknown tags are skipped. Scalar tags keep the last value seen. List tags append with
     * addAll, so parsing twice into one object duplicates roles, visit types, departments,
     * languages and specialties. Org info is the exception: it is replaced.
     */
    @Override
    public void parse(XmlPullParser p, String endTag) throws XmlPullParserException, IOException {
        for (int eventType = p.next();
             XmlUtil.checkParseLoop(p, eventType, endTag);
             eventType = p.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtil.getElementNameWithoutNamespace(p);
                // Lower-casing with Locale.US makes tag matching case-insensitive and independent
                // of the device locale, so "ID" still becomes "id" under a Turkish locale.
                switch (name.toLowerCase(Locale.US)) {
                    // Both "orgInfo" and "Organizations" replace the whole list, so whichever
                    // appears later in the document wins.
                    case "orginfo":
                        final List<OrganizationInfo> orgInfo =
                                XmlUtil.parseList(p, "OrganizationInfo", "orgInfo", OrganizationInfo.class).getObjectList();
                        setOrgInfo(orgInfo);
                        break;
                    case "organizations":
                        final List<OrganizationInfo> allOrgInfo =
                                XmlUtil.parseList(p, "OrganizationInfo", "Organizations", OrganizationInfo.class).getObjectList();
                        setOrgInfo(allOrgInfo);
                        break;
                    case "candirectschedule":
                        _canDirectSchedule = Boolean.parseBoolean(p.nextText());
                        break;
                    case "canrequestappointment":
                        _canRequestAppointment = Boolean.parseBoolean(p.nextText());
                        break;
                    case "canmessage":
                        _canMessage = Boolean.parseBoolean(p.nextText());
                        break;
                    case "canrequestcustomappointment":
                        _canRequestCustomAppt = Boolean.parseBoolean(p.nextText());
                        break;
                    case "hasnoproviderrecord":
                        _hasNoProviderRecord = Boolean.parseBoolean(p.nextText());
                        break;
                    case "isnewschedulingenabled":
                        _isNewSchedulingEnabled = Boolean.parseBoolean(p.nextText());
                        break;
                    case "providerroles":
                        _providerRoles.addAll(
                                XmlUtil.parseList(
                                        p,
                                        "RoleInfo",
                                        "ProviderRoles",
                                        RoleInfo.class).getObjectList());
                        break;
                    case "schedulablevisittypes":
                        _schedulableVisitTypes.addAll(
                                XmlUtil.parseList(
                                        p,
                                        "VisitType",
                                        "SchedulableVisitTypes",
                                        VisitType.class).getObjectList());
                        break;
                    case "departments":
                        _departments.addAll(
                                XmlUtil.parseList(
                                        p,
                                        "Department",
                                        "Departments",
                                        Department.class).getObjectList());
                        break;
                    case "infoblurburl":
                        _infoBlurbUrl = p.nextText();
                        break;
                    case "webpageurl":
                        _webPageUrl = p.nextText();
                        break;
                    case "name":
                        setName(p.nextText());
                        break;
                    case "oocenddate":
                        setOocEndDate(p.nextText());
                        break;
                    case "pcptype":
                        setPcpType(p.nextText());
                        break;
                    case "address":
                        setAddress(p.nextText());
                        break;
                    case "departmentname":
                        // HTML is stripped once here. getName() instead strips on every read.
                        setDepartmentName(StringUtil.removeHTML(p.nextText()));
                        break;
                    case "phone":
                        setPhone(p.nextText());
                        break;
                    case "departmentids":
                        XmlUtil.parseStringArray(p, eventType, _departmentIds, "DepartmentIDs");
                        break;
                    // "id" and "objectid" both set the same field; the one appearing later wins.
                    case "id":
                        setId(p.nextText());
                        break;
                    case "objectid":
                        setId(p.nextText());
                        break;
                    case "ispcp":
                        setIsPCP(p.nextText());
                        break;
                    case "languages":
                        _languages.addAll(XmlUtil.parseList(p, "Language", "Languages", Category.class).getObjectList());
                        break;
                    case "photourl":
                        setPhotoUrl(p.nextText());
                        break;
                    case "sex":
                        // Parsed into the existing final instance, so values from an earlier "Sex"
                        // element not present in a later one are kept.
                        _sex.parse(p, "Sex");
                        break;
                    case "specialties":
                        _specialties.addAll(XmlUtil.parseList(p, "Specialty", "Specialties", Category.class).getObjectList());
                        break;
                    case "department":
                        _department.parse(p, "Department");
                        break;
                    case "type":
                        setProviderType(p.nextText());
                        break;
                    case "waittimeseconds":
                        setWaitTimeSeconds(p.nextText());
                        break;
                    case "hasphotoonblob":
                        _hasProviderImageOnBlob = Boolean.parseBoolean(p.nextText());
                        break;
                }
            }
        }
    }


    /**
     * Any unparsable input, including null, "" or "12.5", gives 0 rather than throwing.
     */
    private void setWaitTimeSeconds(String waitTimeSeconds) {
        try {
            _waitTimeSeconds = Integer.parseInt(waitTimeSeconds);
        } catch (Exception e) {
            _waitTimeSeconds = 0;
        }
    }

    /**
     * For example, "2" gives RESOURCE, "7" gives ERROR through valueOf, and "abc" gives ERROR
     * through the catch. Until a "type" tag is parsed, the type stays null.
     */
    private void setProviderType(String type) {
        try {
            _providerType = ProviderType.valueOf(Integer.parseInt(type));
        } catch (Exception e) {
            _providerType = ProviderType.ERROR;
        }
    }

    private void setDepartmentName(String departmentName) {
        _departmentName = departmentName;
    }

    /**
     * Get the name of the department that this provider is in.
     *
     *
     */
    public String getDepartmentName() {
        // A non-blank name on the nested department takes precedence; a blank one falls back to
        // the parsed department name.
        if (_department != null && !StringUtils.isNullOrWhiteSpace(_department.getName())) {
            return _department.getName();
        }
        return _departmentName;
    }

    public void setPhone(String phone) {
        _phone = phone;
    }

    /**
     * Get the phone number to call to speak to this provider.
     *
     *
     */
    public String getPhone() {
        // Same precedence as the department name: a non-blank department phone wins over _phone.
        if (_department != null && !StringUtils.isNullOrWhiteSpace(_department.getPhone())) {
            return _department.getPhone();
        }
        return _phone;
    }

    /**
     * Falls back to _phone, not to the department's regular phone.
     */
    public String getCancelPhone() {
        if (_department != null && !StringUtils.isNullOrWhiteSpace(_department.getCancelPhone())) {
            return _department.getCancelPhone();
        }
        return _phone;
    }

    private void setPcpType(String pcpType) {
        _pcpType = pcpType;
    }

    /**
     * Get the PCP type of the provider.
     */
    @Override
    public String getPcpType() {
        return _pcpType;
    }

    private void setOocEndDate(String endDate) {
        _oocEndDate = endDate;
    }

    private String getOocEndDate() {
        return _oocEndDate;
    }

    /**
     * Get the out of contact end date, converted to a date.
     *
     *
     */
    @Override
    public Date getOutOfContactEndDate() {
        // _oocEndDate is expected in the server date format.
        return DateUtil.stringToDate(_oocEndDate, DateUtil.DateFormatType.SERVER_DATE);
    }

    public void setAddress(String address) {
        _address = address;
    }

    /**
     * Get the address for this provider.
     *
     *
     */
    public String getAddress() {
        // Precedence: department display address, then the department's address object rendered as
        // text, then _address.
        if (_department != null) {
            if (!StringUtils.isNullOrWhiteSpace(_department.getDisplayAddress())) {
                return _department.getDisplayAddress();
            }
            if (_department.getAddress() != null
                    && !StringUtils.isNullOrWhiteSpace(_department.getAddress().toString())) {
                return _department.getAddress().toString();
            }
        }

        return _address;
    }

    private void setIsPCP(String isPCP) {
        _isPcp = Boolean.parseBoolean(isPCP);
    }

    /**
     * Returns true if this provider is the pcp (primary care) provider.
     *
     *
     */
    @Override
    public boolean isPcp() {
        return _isPcp;
    }

    /**
     * Returns a list of department ids where this provider could be available.
     * CID Treat Return As Read Only
     *
     *
     */
    public ArrayList<String> getDepartmentIds() {
        return _departmentIds;
    }

    /**
     * Returns the id of the provider
     *
     *
     */
    @Override
    public String getId() {
        return _id;
    }

    private void setId(String id) {
        _id = id;
    }

    /**
     * Returns the languages the provider speaks.
     * CID Treat Return As Read Only
     *
     *
     */
    public ArrayList<Category> getLanguages() {
        return _languages;
    }

    @Override
    public String getName() {
        // Stripping happens on read, so _name keeps its markup and is parcelled unchanged.
        if (_isFromSchedule) {
            return StringUtil.removeHTML(_name);
        }
        return _name;
    }

    private void setName(String name) {
        _name = name;
    }

    /**
     * Provides an imageUrl for the provider, used to load the image
     * in Bitmap as necessary
     *
     */
    @Override
    public String getPhotoUrl() {
        // A non-empty local photo URL always wins over the remote one.
        return !StringUtil.isNullOrEmpty(_localPhotoUrl) ? _localPhotoUrl : _photoUrl;
    }

    private void setPhotoUrl(String url) {
        _photoUrl = url;
    }

    private ArrayList<Category> getSpecialties() {
        return _specialties;
    }

    /**
     * The types of providers.
     *
     */
    private enum ProviderType {
        /**
         * ERROR (-1) is also what valueOf returns for any unmatched number.
         */
        ERROR(-1), UNKNOWN(0), PROVIDER(1), RESOURCE(2), CLASS(3),;

        private int value;

        ProviderType(int value) {
            this.value = value;
        }

        /**
         * Returns the type that has the specified value.
         *
         * @param value The value of the type.
         * @return The requested type.
         *
         */
        public static ProviderType valueOf(int value) {
            // Linear scan; the first constant with a matching value is returned.
            for (ProviderType m : values()) {
                if (m.getValue() == value) {
                    return m;
                }
            }
            return ERROR;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Returns the type of provider.
     *
     */
    public ProviderType getProviderType() {
        return _providerType;
    }

    /**
     * Returns the wait time, in seconds.
     *
     */
    public int getWaitTimeSeconds() {
        return _waitTimeSeconds;
    }

    /**
     * Gets the department that this provider belongs to.
     */
    public Department getDepartment() {
        return _department;
    }

    /**
     * Replaces the list of organizations for the provider.
     *
     * @param orgInfo Info about providers organization.
     *
     */
    public void setOrgInfo(List<OrganizationInfo> orgInfo) {
        // The final list is kept and refilled. Passing this provider's own getOrgInfo() list
        // empties it, and passing null throws after the clear.
        _orgInfo.clear();
        _orgInfo.addAll(orgInfo);
    }

    /**
     * List of organizations for the provider.
     *
     */
    public List<OrganizationInfo> getOrgInfo() {
        return _orgInfo;
    }

    /**
     * Equal IDs give 0 regardless of PCP flag or name. Otherwise PCPs sort first, then names
     * compare by the language locale.
     */
    @Override
    public int compareTo(@NonNull Provider otherProvider) {
        // if this and otherProvider are the same provider then
        // they are the same comparison position
        if (this.equals(otherProvider)) {
            return 0;
        }

        // If this provider is a PCP and the other is not, this provider should be listed first.
        if (this.isPcp() && !otherProvider.isPcp()) {
            return -1;
        }
        // Otherwise, if the those circumstances are reversed, this provider should be listed last.
        if (!this.isPcp() && otherProvider.isPcp()) {
            return 1;
        }
        // Otherwise, sort alphabetically, ignoring case.
        Collator collator = Collator.getInstance(LocaleUtil.getLanguageLocale());
        // Canonical decomposition makes a precomposed "é" equal to "e" plus a combining accent.
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        // SECONDARY strength makes "anna" and "Anna" equal but keeps "Anna" and "Änna" distinct.
        // Two providers with different IDs and equal names therefore return 0, and a TreeSet keeps
        // only one of them.
        collator.setStrength(Collator.SECONDARY); //Ignores case
        // getName() strips HTML for schedule providers, so those names are compared without
        // markup.
        return collator.compare(this.getName(), otherProvider.getName());
    }

    /**
     * Identity is the ID alone, and hashCode uses the same field, so the two stay consistent.
     */
    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == this) {
            return true;
        }
        if (!(otherObject instanceof Provider)) {
            return false;
        }

        String thisProviderId = this.getId();
        String otherProviderId = ((Provider)otherObject).getId();
        // Exact, case-sensitive and untrimmed: " 12" and "12" are different providers here,
        // although getProviderId() trims both to "12". A null ID on the other provider throws.
        return otherProviderId.equals(thisProviderId);
    }

    @Override
    public int hashCode() {
        String thisProviderId = this.getId();
        // Throws if the ID is null, which the 13-argument constructor or a parcel can produce.
        return thisProviderId.hashCode();
    }

    public boolean canDirectSchedule() {
        return _canDirectSchedule;
    }

    public boolean canRequestAppointment() {
        return _canRequestAppointment;
    }

    public boolean canMessage() {
        return _canMessage;
    }

    public boolean canRequestCustomAppt() {
        return _canRequestCustomAppt;
    }

    public boolean isNewSchedulingEnabled() {
        return _isNewSchedulingEnabled;
    }

    public boolean hasNoProviderRecord() {
        return _hasNoProviderRecord;
    }

    /**
     * Provider's role information
     *
     *  Useful for personalizing a provider's display without having to condense
     * multiple roles. eg. a prov may be a Pediatric Doc AND an Attending.
     */
    private List<RoleInfo> getProviderRoles() {
        return _providerRoles;
    }

    /**
     * Provider's Schedulable Visit Types.
     */
    public List<VisitType> getSchedulableVisitTypes() {
        return _schedulableVisitTypes;
    }

    /**
     * Get a list of Department objects that belong to the provider.
     */
    private List<Department> getDepartments() {
        return _departments;
    }

    /**
     * URL for provider information page
     *
     * @return URL String
     */
    public String getInfoBlurbUrl() {
        return _infoBlurbUrl;
    }

    /** URL for provider website page
     * @return URL String
     */
    public String getWebPageUrl() {
        return _webPageUrl;
    }

    /**
     * Get the provider's personalized label on their role. Returns
     * blank string if there is none.
     *
     *
     */
    @NonNull
    public CharSequence getTypeString(Context c) {
        // Within each role, the relationship label is checked before the PCP type. The first role
        // yielding either wins, so a later role's relationship never overrides an earlier role's
        // PCP type.
        List<RoleInfo> providerRoles = getProviderRoles();

        // !!! Do not change checks in order!

        // For each role, look for the provider's personalized relationship label first,
        // then for the PCP type.
        if (providerRoles != null && providerRoles.size() > 0) {
            for (RoleInfo roleInfo : providerRoles) {
                if (roleInfo.getRelationship() != null
                        && !StringUtils.isNullOrWhiteSpace(roleInfo.getRelationship().getName())) {
                    return roleInfo.getRelationship().getName();
                }
                if (roleInfo.getPcpType() != null) {
                    // Type value "1" always maps to the localized generic PCP label, even if the
                    // type has its own name.
                    if (GENERAL_PCP_TYPE_ID.equals(roleInfo.getPcpType().getValue())) {
                        return c.getString(R.string.wp_provider_pcp);
                    } else if (!StringUtils.isNullOrWhiteSpace(roleInfo.getPcpType().getName())) {
                        return roleInfo.getPcpType().getName();
                    }
                }
            }
        }
        // If nothing found, return empty string.
        return "";
    }

    /**
     * Get the provider's specialty
     *
     * Returns blank string if there is none.
     *
     *
     */
    @NonNull
    public CharSequence getSpecialtyString() {
        // Priority is role specialty, then the provider's own specialties, then department
        // specialties; the first non-blank name wins.
        List<RoleInfo> providerRoles = getProviderRoles();

        // !!! Do not change checks in order!

        // First
        // Check if provider's role info has a specialty unique to this provider.
        if (providerRoles != null && providerRoles.size() > 0) {
            for (RoleInfo roleInfo : providerRoles) {
                Category specialty = roleInfo.getSpecialty();
                if (specialty != null && !StringUtils.isNullOrWhiteSpace(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }

        // Second,
        // Check if provider specific speciality found
        List<Category> specialties = getSpecialties();
        if (specialties != null && specialties.size() > 0) {
            for (Category specialty : specialties) {
                if (specialty != null && !StringUtils.isNullOrWhiteSpace(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }

        // Third,
        // Check if specialty associated with their department
        List<Department> depts = getDepartments();
        if (depts != null && depts.size() > 0) {
            for (Department dept : depts) {
                Category specialty = dept.getSpecialty();
                if (specialty != null && !StringUtils.isNullOrWhiteSpace(specialty.getName())) {
                    return specialty.getName();
                }
            }
        }

        // If nothing found, return empty string.
        return "";
    }

    /**
     * The same as getPhotoUrl.
     * @return Provider photo url
     */
    @Override
    public String getImageUrl() {
        return getPhotoUrl();
    }

    /**
     * Indicates whether the provider image is returned as part of web service data rather than
     * being loaded through the photo URL.
     *
     * @return True to indicate that the provider photo URL is defunct. False to indicate that the provider
     * photo URL is safe for use in making web requests to load the provider image.
     */
    @Override
    public boolean hasProviderImageOnBlob() {
        return _hasProviderImageOnBlob;
    }

    /**
     * Provides a provider ID for the provider image cache and web service calls.
     *
     * @return The provider ID specified for the provider.
     *
     */
    @Override
    public String getProviderId() {
        // Trimmed, so IDs differing only in surrounding spaces share image-cache entries and web
        // service calls.
        return StringUtil.trimmedString(getId());
    }

    /**
     * Provides a unique cache key for the Provider.
     *
     * @return Provider image cache key.
     *
     */
    @Override
    public String getImageCacheKey() {
        // The key depends on the trimmed ID and the first organization, which may be null.
        return ImageCache.getProviderImageCacheKey(getProviderId(), getOrganization());
    }

    /**
     * Returns organization information for the provider.
     *
     * @return The OrganizationInfo object.
     *
     */
    @Override
    public OrganizationInfo getOrganization() {
        // Only the first organization counts; an empty list gives null.
        if (getOrgInfo().size() > 0) {
            return getOrgInfo().get(0);
        }

        return null;
    }

    /**
     * Provides an indication of whether the Provider is external or internal.
     *  The value of the boolean indicates if the Provider is external; false
     * indicates internal.
     *
     */
    public boolean isExternal() {
        // Without any organization, the provider is treated as internal.
        if (getOrganization() != null) {
            return getOrganization().isExternal();
        }

        return false;
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written to the parcel.
        return 0;
    }
}
