/*
 * Enumerates the kinds of Now context, each supplying display text, drawables and a stable
 * identifier to the fragments above. The base methods return empty text or 0, and a constant
 * overrides the ones it supports; every constant must supply uniqueIdentifier. Gson's
 * SerializedName gives each constant its wire value, and getValueFromString finds constants by
 * that same value through reflection. Patient-facing text switches wording for proxy users and
 * falls back to no-name variants when no usable name exists.
 */
package com.brivitra.patientengagement.mychartnow;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

enum NowContextID {
    /**
     * The wire value Gson reads and writes, also matched by getValueFromString; data carrying any
     * other value does not map to this constant.
     */
    @SerializedName("1")
    Inpatient {

        @Override
        public CharSequence getShortDescription(Context context, PatientContext patientContext) {
            // Without a Context no string resources can be loaded, so empty text is returned.
            if (context == null) {
                return "";
            }
            // Proxy users get wording that names the patient, or a no-name variant when neither
            // nickname nor full name is usable.
            if (patientContext != null && patientContext.isPatientProxy()) {
                String patientDisplayName = getPatientDisplayName(patientContext);
                if (!StringUtils.isNullOrWhiteSpace(patientDisplayName)){
                    return context.getString(R.string.wp_now_encounter_short_description_inpatient_proxy, patientDisplayName);
                } else {
                    return context.getString(R.string.wp_now_encounter_short_description_inpatient_proxy_no_name);
                }
            } else {
                return context.getString(R.string.wp_now_encounter_short_description_inpatient);
            }
        }

        @Override
        public int getIcon() {
            return R.drawable.wp_now_context_inpatient;
        }

        @Override
        public int getBackgroundBanner() {
            return R.drawable.wp_now_background_inpatient;
        }

        @Override
        public CharSequence getActivityHeader(Context context, PatientContext patientContext) {
            if (context == null) {
                return "";
            }
            if (patientContext != null && patientContext.isPatientProxy()) {
                String patientDisplayName = getPatientDisplayName(patientContext);
                if (!StringUtils.isNullOrWhiteSpace(patientDisplayName)) {
                    return context.getString(R.string.wp_now_inpatient_activities_header_proxy, patientDisplayName);
                } else {
                    return context.getString(R.string.wp_now_inpatient_activities_header_proxy_no_name);
                }
            } else {
                return context.getString(R.string.wp_now_inpatient_activities_header);
            }
        }

        @Override
        public CharSequence getWelcomeHeader(Context context, PatientContext patientContext, NowEncounter nowEncounter) {
            if(context == null){
               return "";
            }

            // Proxy users get only the location name, which may be null. Other users get one of
            // four messages chosen by which of name and location are blank; for example, a blank
            // name with location "Ward 4" uses the no_patient string filled with "Ward 4".
            String patientDisplayName = getPatientDisplayName(patientContext);
            String locationName = (nowEncounter != null ? nowEncounter.getLocationName() : null);

            if (patientContext != null && patientContext.isPatientProxy()){
                return locationName;
            } else if (StringUtils.isNullOrWhiteSpace(patientDisplayName)){
                if(StringUtils.isNullOrWhiteSpace(locationName)){
                    return context.getString(R.string.wp_now_welcome_message_no_patient_no_location);
                }else{
                    return context.getString(R.string.wp_now_welcome_message_no_patient, locationName);
                }
            } else {
                if(StringUtils.isNullOrWhiteSpace(locationName)){
                    return context.getString(R.string.wp_now_welcome_message_no_location, patientDisplayName);
                }else{
                    return context.getString(R.string.wp_now_welcome_message, patientDisplayName, locationName);
                }
            }
        }

        @Override
        public CharSequence getStartDateString(@NonNull Context context, @Nullable Date startDate) {
            if (startDate == null) {
                return "";
            }
            // Uses the default locale's short date style, so the same date is rendered differently
            // from one device locale to another.
            DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
            String startDateText = dateFormat.format(startDate);
            return context.getString(R.string.wp_now_admitted_legacy, startDateText);
        }

        @Override
        public CharSequence getEndDateString(@NonNull Context context, @Nullable Date endDate) {
            if (endDate == null) {
                return "";
            }
            // Midnight today is the cutoff: an end date before the start of today yields empty
            // text. At 15:00, an end date of 09:00 today is not before midnight, so it is still
            // shown.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            if (today.getTime().after(endDate)) {
                return "";
            }
            DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
            String endDateText = dateFormat.format(endDate);
            return context.getString(R.string.wp_now_est_discharge_legacy, endDateText);
        }

        @Override
        public String uniqueIdentifier() {
            return "INPATIENT";
        }
    };

    @Nullable
    public static NowContextID getValueFromString(String value) {
        // Null, empty or whitespace input returns null, as does any value no constant is annotated
        // with.
        if (StringUtils.isNullOrWhiteSpace(value)) {
            return null;
        }

        NowContextID[] types = NowContextID.values();
        for(NowContextID type: types) {
            SerializedName serializedName = null;
            try {
                // Enum constants are public static fields named after the constant, so getField
                // finds each one and exposes its SerializedName annotation.
                serializedName = NowContextID.class.getField(type.name()).getAnnotation(SerializedName.class);
            } catch (NoSuchFieldException e) {
                // Nothing to do, just continue
            }
            if (serializedName != null && value.equals(serializedName.value())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Prefers the nickname and falls back to whatever getFullname returns; gives empty text when
     * the context or its patient is missing.
     */
    protected String getPatientDisplayName(PatientContext context) {
        if (context == null) {
            return "";
        }

        String patientDisplayName = "";
        IPEPatient patient = context.getPatient();
        if (patient != null) {
            patientDisplayName = patient.getNickname();
            if (StringUtils.isNullOrWhiteSpace(patientDisplayName)) {
                patientDisplayName = patient.getFullname();
            }
        }

        return patientDisplayName;
    }

    /**
     * Default used by constants that do not override it; the methods below likewise default to
     * empty text or a 0 resource id.
     */
    public CharSequence getWelcomeHeader(Context context, PatientContext patientContext, NowEncounter nowEncounter){
        return "";
    }

    public CharSequence getActivityHeader(Context context, PatientContext patientContext) {
        return "";
    }

    public CharSequence getShortDescription(Context context, PatientContext patientContext) {
        return "";
    }

    @DrawableRes
    public int getIcon() {
        return 0;
    }

    @DrawableRes
    public int getBackgroundBanner() {
        return 0;
    }

    public CharSequence getStartDateString(@NonNull Context context, Date startDate) {
        return "";
    }

    public CharSequence getEndDateString(@NonNull Context context, Date endDate) {
        return "";
    }

    /**
     * Abstract, so each constant must give its own value.
     */
    public abstract String uniqueIdentifier();
}
