package com.brivitra.patientengagement.mychartnow;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.google.gson.annotations.SerializedName;

/**
 * Contains logic for each mychart-now activity.
 */
enum MyChartNowFeatureType {
    /**
     * Each serialized name is both the value Gson expects from the server and the descriptor
     * returned by getFeatureActivityDescriptor. Constant order also matters, because Feature
     * parcels store ordinals.
     */
    @SerializedName(value="WB_PROBLEMS")
    Problems {
        @Override
        public int getDefaultName() {
            return R.string.wp_now_activity_name_problems;
        }
    },

    @SerializedName(value="WB_MEDICATIONS")
    Medications {
        @Override
        public int getDefaultName() {
            return R.string.wp_now_activity_name_medications;
        }
    },

    @SerializedName(value="WB_SCHEDULE")
    Schedule {
        @Override
        public int getDefaultName() {
            return R.string.wp_now_activity_name_schedule;
        }
    },

    @SerializedName(value="WB_CARETEAM")
    CareTeam {
        @Override
        public int getDefaultName() {
            return R.string.wp_now_activity_name_care_team;
        }
    },

    @SerializedName(value="WB_RESULTS")
    Results {
        @Override
        public int getDefaultName() {
            return R.string.wp_now_activity_name_results;
        }
    },

    @SerializedName(value="WB_EDUCATION")
    Education {
        @Override
        public int getDefaultName() {
            return R.string.wp_now_activity_name_education;
        }
    };

    /**
     * Gets the serialized name annotated on the specified feature type
     * @param featureType the FeatureType to retrieve the annotation from
     * @return the serialized name of the specified feature type, or null if there is none
     */
    public static String getFeatureActivityDescriptor(MyChartNowFeatureType featureType) {
        SerializedName serializedName = null;
        try {
            // Each enum constant is a public static field named after the constant, so getField
            // finds its annotation. featureType must not be null.
            serializedName = MyChartNowFeatureType.class.getField(featureType.name()).getAnnotation(SerializedName.class);
        } catch(NoSuchFieldException e){
            //ignore
        }
        if (serializedName != null) {
            return serializedName.value();
        } else {
            return null;
        }
    }

    /**
     * Every type shares this placeholder icon unless a constant overrides the method.
     */
    @DrawableRes
    public int getIcon() {
        return R.drawable.wp_now_icon_missing;
    }

    @StringRes public abstract int getDefaultName();

    /**
     * The default is false, so a type that does not override this is never shown as a button or
     * listed as a descriptor.
     */
    public boolean hasSecurity(PatientContext patientContext, IPEEncounter encounter) {
        return false;
    }

    /**
     * Returns whether or not this feature type is considered a "widget."
     * @return Returns true if this feature type is a widget.
     */
    public boolean isWidget() {
        return false;
    }

    /**
     * Returning null means tapping the feature does nothing.
     */
    public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext) {
        return null;
    }
}
