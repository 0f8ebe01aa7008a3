/*
 * Models one button on the screen: Gson fills the name, type, activity and image URL from JSON,
 * and the object is passed to fragments as a Parcelable. The activity enum supplies the icon and a
 * fallback name, so a Feature with no activity gets icon 0 and only its server name. The parcel
 * order is name, type ordinal, activity ordinal, image URL, and the private constructor reads them
 * back in that same order.
 */
package com.brivitra.patientengagement.mychartnow;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * A feature (button) on the MyChart Now screen.
 */
class Feature implements Parcelable {
    public static final Parcelable.Creator<Feature> CREATOR
            = new Parcelable.Creator<Feature>() {
        public Feature createFromParcel(Parcel in) {
            return new Feature(in);
        }

        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    @SerializedName(value = "Name")
    private String _name;

    @SerializedName(value = "Type")
    private FeatureType _type;

    @SerializedName(value = "Activity")
    private MyChartNowFeatureType _activity;

    @SerializedName(value = "ImageURL")
    private String _imageURL;

    Feature() {

    }

    private Feature(Parcel in) {
        _name = in.readString();

        // An ordinal of -1 stands for a null enum, matching writeToParcel; any other value indexes
        // values(), so writer and reader must share the same enum order.
        int ordinal = in.readInt();
        _type = ordinal == -1 ? null : FeatureType.values()[ordinal];

        ordinal = in.readInt();
        _activity = ordinal != -1 ? MyChartNowFeatureType.values()[ordinal] : null;

        _imageURL = in.readString();
    }

    public MyChartNowFeatureType getActivity() {
        return _activity;
    }

    /**
     * Falls back to the activity's default string resource when the server name is null or blank.
     * With a null context or no activity the raw name is returned, and it may be null.
     */
    public String getName(@Nullable Context context) {
        String name = _name;
        if (context != null && _activity != null && StringUtils.isNullOrWhiteSpace(name)) {
            name = context.getResources().getString(_activity.getDefaultName());
        }
        return name;
    }

    /**
     * Returns 0, which is not a valid resource id, when no activity is set.
     */
    @DrawableRes public int getIcon() {
        return _activity != null ? _activity.getIcon() : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_name);
        dest.writeInt(_type == null ? -1 : _type.ordinal());
        dest.writeInt(_activity != null ? _activity.ordinal() : -1);
        dest.writeString(_imageURL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the JSON value "2" maps to the single constant; Gson leaves _type null for any other
     * value.
     */
    public enum FeatureType {
        @SerializedName(value = "2")
        EPIC_RELEASED
    }
}
