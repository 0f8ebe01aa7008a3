package com.brivitra.patientengagement.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.brivitra.patientengagement.core.model.Category;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The Provider POJO. Defines a provider.
 */
public class Provider implements Parcelable {

    @SerializedName("CanDirectSchedule")
    private boolean _canDirectSchedule;
    @SerializedName("CanRequestAppointment")
    private boolean _canRequestAppointment;
    @SerializedName("CanMessage")
    private boolean _canMessage;
    @SerializedName("Name")
    private String _name;
    @SerializedName("orgInfo")
    private final List<OrganizationInfo> _orgInfo = new ArrayList<>();
    @SerializedName("ProviderRoles")
    private List<RoleInfo> _providerRoles = new ArrayList<>();
    @SerializedName("Specialties")
    private ArrayList<Specialty> _specialties = new ArrayList<>(1);
    @SerializedName("Departments")
    private List<Department> _departments = new ArrayList<>();

    @SerializedName("HasPhotoOnBlob")
    private boolean _hasPhotoOnBlob;
    @SerializedName("PhotoURL")
    private String _photoUrl;
    @SerializedName("PcpType")
    private String _pcpType;
    @SerializedName("IsPCP")
    private boolean _isPcp;
    // This PCP type corresponds to a general PCP and is used to identify when the pcp type field should display "Primary Care Provider"
    private static final String GENERAL_PCP_TYPE_ID = "1";
    @SerializedName("OOCEndDate")
    private String _oocEndDate;
    @SerializedName("ObjectID")
    private String _id;

    private String _localURL;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two methods must change
     * together. Only the three flags, the name and the four lists travel through a Parcel. Photo,
     * PCP, out-of-office, id and local URL fields come back null or false.
     */
    public Provider(Parcel in) {
        // Length must stay 3 to match the array written in writeToParcel; readBooleanArray throws
        // when the lengths differ.
        boolean[] boolArray = new boolean[3];
        in.readBooleanArray(boolArray);
        _canDirectSchedule = boolArray[0];
        _canRequestAppointment = boolArray[1];
        _canMessage = boolArray[2];
        _name = in.readString();
        // readList appends into the empty lists created by the field initializers, which is why
        // those fields are never null after unparceling.
        in.readList(_providerRoles, RoleInfo.class.getClassLoader());
        in.readList(_orgInfo, OrganizationInfo.class.getClassLoader());
        in.readList(_specialties, Category.class.getClassLoader());
        in.readList(_departments, Department.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flag order here is the index order the Parcel constructor reads back: direct schedule,
        // request appointment, message.
        boolean[] boolArray = new boolean[3];
        boolArray[0] = _canDirectSchedule;
        boolArray[1] = _canRequestAppointment;
        boolArray[2] = _canMessage;
        dest.writeBooleanArray(boolArray);

        dest.writeString(_name);
        dest.writeList(_providerRoles);
        dest.writeList(_orgInfo);
        dest.writeList(_specialties);
        dest.writeList(_departments);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return true if the provider can be direct scheduled;
     * false if the provider cannot.
     */
    public boolean canDirectSchedule() {
        return _canDirectSchedule;
    }

    /**
     * @return true the provider can be scheduled through an appointment request;
     * false if the provider cannot.
     */
    public boolean canRequestAppointment() {
        return _canRequestAppointment;
    }

    /**
     * @return the full name of the provider.
     */
    public String getName() {
        return _name;
    }

    /**
     * @return true if the provider is an external provider, false if they are not or it cannot be determined.
     */
    public boolean isExternal(){
        if (getOrganization() != null) {
            return getOrganization().isExternal();
        }
        return false;
    }

    /**
     * @return the organization of the provider or null if the organization is unknown
     */
    public OrganizationInfo getOrganization(){
        // Only the first organization counts; an empty or missing list yields null rather than an exception.
        List<OrganizationInfo> orgInfo = getOrgInfo();
        if (orgInfo != null && orgInfo.size() > 0) {
            return orgInfo.get(0);
        }
        return null;
    }

    /**
     * @return the organization list of the provider
     */
    public List<OrganizationInfo> getOrgInfo(){ return _orgInfo; }

    /**
     * @return true if the provider can be messaged;
     * false if the provider cannot.
     */
    public boolean canMessage() {
        return _canMessage;
    }


    /**
     * This gets the provider type or relationship to the patient as given by the API
     * @return The provider type, or an empty string if it cannot be determined
     */
    public @NonNull CharSequence getTypeString(@NonNull Context context) {
        // Roles are checked in order and the first usable one wins. A relationship title beats a
        // PCP type. A role with neither a non-blank title nor a usable PCP type falls through to
        // the next role.
        List<RoleInfo> providerRoles = getProviderRoles();
        if (providerRoles != null && providerRoles.size() > 0) {
            for (RoleInfo role : providerRoles) {
                if (role.getRelationship() != null && !StringUtils.isNullOrWhiteSpace(role.getRelationship().getTitle())) {
                    return role.getRelationship().getTitle();
                } else if(role.getPcpType() != null){
                    // A PCP type value of "1" gives the localized general PCP label in place of
                    // the PCP type name. Example: roles [no relationship, PCP value "1"] give that
                    // label. The constant is on the left so a null value compares false instead of
                    // throwing.
                    if(GENERAL_PCP_TYPE_ID.equals(role.getPcpType().getValue())){
                        return context.getString(R.string.wp_todo_change_provider_pcp);
                    }else if(!StringUtils.isNullOrWhiteSpace(role.getPcpType().getName())){
                        return role.getPcpType().getName();
                    }
                }
            }
        }
        return "";
    }

    /**
     * This gets the first specialty found in the provider's roles, then in the provider's specialties, then in the provider's departments
     * @return The name of the provider's specialty, if no specialty is found an empty string is returned
     */
    public @NonNull CharSequence getSpecialtyString() {
        // Precedence is role specialty, then provider specialties, then department specialty; null
        // or whitespace-only titles are skipped at every level.
        List<RoleInfo> providerRoles = getProviderRoles();
        if (providerRoles != null && providerRoles.size() > 0) {
            for (RoleInfo role : providerRoles) {
                Specialty specialty = role.getSpecialty();
                if (specialty != null && !StringUtils.isNullOrWhiteSpace(specialty.getTitle())) {
                    return specialty.getTitle();
                }
            }
        }

        List<Specialty> specialties = getSpecialties();
        if (specialties != null && specialties.size() > 0) {
            for (Specialty s : specialties) {
                if (s != null && !StringUtils.isNullOrWhiteSpace(s.getTitle())) {
                    return s.getTitle();
                }
            }
        }

        List<Department> departments = getDepartments();
        if (departments != null && departments.size() > 0) {
            for (Department department : departments) {
                Specialty departmentSpecialty = department.getSpecialty();
                if (departmentSpecialty != null && !StringUtils.isNullOrWhiteSpace(departmentSpecialty.getTitle())) {
                    return departmentSpecialty.getTitle();
                }
            }
        }

        return "";
    }

    private List<RoleInfo> getProviderRoles(){
        return _providerRoles;
    }

    private ArrayList<Specialty> getSpecialties(){
        return _specialties;
    }

    private List<Department> getDepartments(){
        return _departments;
    }

    public String getId() { return _id; }

    public String getPhotoUrl() { return _photoUrl; }

    public String getLocalURL() { return _localURL; }

    public String getOocEndDate() { return _oocEndDate; }

    public boolean hasPhotoOnBlob() { return _hasPhotoOnBlob; }

    public boolean isPcp() { return _isPcp; }

    public String getPcpType() { return _pcpType; }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor so the read
     * order lives in one place.
     */
    public static final Creator<Provider> CREATOR = new Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel in) {
            return new Provider(in);
        }

        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };
}
