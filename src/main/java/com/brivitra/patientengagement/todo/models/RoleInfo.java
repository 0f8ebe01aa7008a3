package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.google.gson.annotations.SerializedName;

/**
 * One role of a provider for the patient: the personalized relationship, the PCP type and the
 * specialty the provider has in that role.
 */
public class RoleInfo implements Parcelable {

    @SerializedName("Relationship")
    private Category _relationship;
    @SerializedName("PcpType")
    private PcpType _pcpType;
    @SerializedName("Specialty")
    private Specialty _specialty;

    public RoleInfo() {
    }

    /**
     * Read order must mirror writeToParcel: relationship, PCP type, specialty.
     */
    public RoleInfo(Parcel in) {
        _relationship = in.readParcelable(Category.class.getClassLoader());
        _pcpType = in.readParcelable(PcpType.class.getClassLoader());
        _specialty = in.readParcelable(Specialty.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(_relationship, flags);
        dest.writeParcelable(_pcpType, flags);
        dest.writeParcelable(_specialty, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Category getRelationship() {
        return _relationship;
    }

    public PcpType getPcpType() {
        return _pcpType;
    }

    public Specialty getSpecialty() {
        return _specialty;
    }

    public static final Creator<RoleInfo> CREATOR = new Creator<RoleInfo>() {
        @Override
        public RoleInfo createFromParcel(Parcel in) {
            return new RoleInfo(in);
        }

        @Override
        public RoleInfo[] newArray(int size) {
            return new RoleInfo[size];
        }
    };

    /**
     * The PCP type of a role. Its value is a string ID; "1" is the general primary care provider.
     */
    public static class PcpType implements Parcelable {

        @SerializedName("Value")
        private String _value;
        @SerializedName("Name")
        private String _name;

        public PcpType() {
        }

        /**
         * Read order must mirror writeToParcel: value, then name.
         */
        public PcpType(Parcel in) {
            _value = in.readString();
            _name = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(_value);
            dest.writeString(_name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getValue() {
            return _value;
        }

        public String getName() {
            return _name;
        }

        public static final Creator<PcpType> CREATOR = new Creator<PcpType>() {
            @Override
            public PcpType createFromParcel(Parcel in) {
                return new PcpType(in);
            }

            @Override
            public PcpType[] newArray(int size) {
                return new PcpType[size];
            }
        };
    }
}
