package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * This class describes the 'User' context, identifying which user of an organization is logged
 * in.
 */
public class UserContext extends OrganizationContext implements Parcelable {

    String _userIdentifier;

    UserContext() {
    }

    UserContext(String orgIdentifier, String userIdentifier) {
        super(orgIdentifier);
        _userIdentifier = userIdentifier;
    }

    /**
     * Looked up from ContextProvider on every call. Returns null once the organization or the user
     * is no longer registered.
     */
    @Nullable
    public IPEUser getUser() {
        return ContextProvider.get().getUser(_orgIdentifier, _userIdentifier);
    }

    /**
     * Reads fields in the same order writeToParcel writes them: the OrganizationContext fields
     * first, then the user identifier.
     */
    UserContext(Parcel in) {
        super(in);
        _userIdentifier = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(_userIdentifier);
    }

    public static final Parcelable.Creator<UserContext> CREATOR = new Parcelable.Creator<UserContext>() {
        public UserContext createFromParcel(Parcel in) {
            return new UserContext(in);
        }
        public UserContext[] newArray(int size) {
            return new UserContext[size];
        }
    };
}
