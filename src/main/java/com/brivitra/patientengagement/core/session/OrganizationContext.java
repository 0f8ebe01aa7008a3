/*
 * Carries only an organization identifier and resolves the organization and its users from the
 * ContextProvider singleton on every call, so results follow later updates or a clearContext.
 * Equality and hashing use that identifier alone, and parceling writes and reads that one string.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;

/**
 * This class describes the 'Organization' context of a user, identifying which organization
 * is being accessed.
 */
public class OrganizationContext implements Parcelable {

    String _orgIdentifier;

    OrganizationContext(){
    }

    OrganizationContext(String orgIdentifier) {
        this._orgIdentifier = orgIdentifier;
    }


    @Nullable
    public List<IPEUser> getUsers() {
        // Null when the identifier no longer matches the selected organization, or when no user
        // list is stored for it.
        return ContextProvider.get().getUsers(getOrganization());
    }

    @Nullable
    public IPEOrganization getOrganization() {
        return ContextProvider.get().getOrganization(this._orgIdentifier);
    }

    @Override
    public boolean equals(Object other){
        if (other == null) return false;
        // The exact class check means an instance of any subclass is never equal to a plain
        // OrganizationContext, even with the same identifier.
        if (other.getClass().equals(OrganizationContext.class)){
            return StringUtils.isEqual(((OrganizationContext)other)._orgIdentifier, this._orgIdentifier);
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Matches equals by hashing only the identifier, with 0 for a null identifier.
        return _orgIdentifier == null ? 0 : _orgIdentifier.hashCode();
    }

    /**
     * Reads the single string that writeToParcel writes.
     */
    OrganizationContext(Parcel in){
        _orgIdentifier = in.readString();
    }
    @Override
    public int describeContents() { return 0; }
    @Override
    public void writeToParcel(Parcel parcel, int i) { parcel.writeString(_orgIdentifier);  }
    public static final Parcelable.Creator<OrganizationContext> CREATOR = new Parcelable.Creator<OrganizationContext>() {
        public OrganizationContext createFromParcel(Parcel in) {
            return new OrganizationContext(in);
        }
        public OrganizationContext[] newArray(int size) {
            return new OrganizationContext[size];
        }
    };
}
