package com.brivitra.patientengagement.mychartnow;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Carries the data provided by the MyChart Now Web Service
 * including information about an (possibly null) encounter
 * and an (possibly null) onboarding message.
 */
public class NowInfo implements Parcelable {

    @SerializedName("Encounter")
    private NowEncounter _encounter;

    @SerializedName("OnboardingMessage")
    private String _onboardingMessage;

    /**
     * Must read in the same order writeToParcel writes: the encounter first, then the onboarding
     * message.
     */
    private NowInfo(Parcel in) {
        // writeParcelable stores a null encounter as a null marker, so a missing encounter reads
        // back as null here. NowEncounter's class loader is needed to find its CREATOR.
        _encounter = in.readParcelable(NowEncounter.class.getClassLoader());
        _onboardingMessage = in.readString();
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(_encounter, flags);
        out.writeString(_onboardingMessage);
    }

    @Override public int describeContents() {
        return 0;
    }

    public static final Creator<NowInfo> CREATOR = new Creator<NowInfo>() {
        public NowInfo createFromParcel(Parcel in) {
            return new NowInfo(in);
        }

        public NowInfo[] newArray(int size) {
            return new NowInfo[size];
        }
    };

    /**
     * @return A nullable instance of the current encounter.
     */
    public NowEncounter getEncounter(){
        return _encounter;
    }

    /**
     * @return A nullable String message to display if an onboarding message is returned.
     */
    public String getOnboardingMessage() { return _onboardingMessage;}
}
