/*
 * Stores organization-specific overrides for display strings in a static map from org id to a map
 * of upper-cased keys to text, and resolves each StringType against it. A caller sets the current
 * org with setOrgId and fills or reads that org's map through getStrings. get then looks a type's
 * key up in the current org's map, falling back to the type's bundled string resource when no
 * non-blank override exists. The overload of get that takes parameters also substitutes @name@
 * tokens. All state is static and shared by every caller, and removeAll empties it.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.support.annotation.NonNull;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.HashMap;
import java.util.Map;

// Holds the custom strings of each organization, keyed by org id
public final class CustomStrings {

    /**
     * Org id used whenever getStrings gets a null or empty id, and by the no-argument getStrings;
     * it stays null until setOrgId is called.
     */
    private static String sOrgId;
    /**
     * Maps org id to that org's strings. Inner maps are created empty on first request, and their
     * keys must be upper-cased because get looks keys up with usUpperCase.
     */
    private final static Map<String, Map<String, String>> ORG_STRINGS_MAP = new HashMap<>();

    private CustomStrings() {
    }

    public static Map<String, String> getStrings() {
        return getStrings(sOrgId);
    }

    /**
     * Returns the stored map itself, so entries put into the result persist and are seen by later
     * calls to get for the same org.
     */
    public static Map<String, String> getStrings(String orgId) {
        if(StringUtil.isNullOrEmpty(orgId)) {
            orgId = sOrgId;
        }
        // Creates the org's map on first use, so the result is never null; if sOrgId is also null,
        // the HashMap stores the entry under a null key.
        if(!ORG_STRINGS_MAP.containsKey(orgId)) {
            ORG_STRINGS_MAP.put(orgId, new HashMap<String, String>());
        }
        return ORG_STRINGS_MAP.get(orgId);
    }

    /**
     * Changes which org get and the no-argument getStrings read; it does not create that org's
     * map.
     */
    public static void setOrgId(String orgId) {
        CustomStrings.sOrgId = orgId;
    }

    /**
     * The types of custom strings that can be retrieved through the CustomStrings class.
     */
    public enum StringType {
        /**
         * Each constant pairs a fallback string resource id with the key its override is stored
         * under; for example, TestResultsTitle is looked up as TESTRESULTS.
         */
        TestResultsTitle(R.string.wp_testresults_title, "TestResults"),
        MessagesTitle(R.string.wp_messages_title, "Messages"),
        AppointmentsTitle(R.string.wp_appointments_title, "Appointments"),
        SchedulingTitle(R.string.wp_scheduling_title, "Scheduling"),
        MedAdviceTitle(R.string.wp_compose_title, "MedicalAdvice"),
        HealthAdvisoriesTitle(R.string.wp_healthadvisories_title, "HealthAdvisories"),
        HealthSummaryTitle(R.string.wp_healthsummary_title, "HealthSummary"),
        MedicationsTitle(R.string.wp_medications_title, "Medications"),
        MedicalAdviceHeader(R.string.wp_compose_medicaladviceheader, "MedicalAdviceHeader"),
        DoctorsCommentHeader(R.string.wp_testdetail_commenttitle, "DoctorsCommentHeader"),
        RxRefillListHeader(R.string.wp_medicationrefill_listTitle, "RxRefillListHeader"),
        RxRefillDetailsHeader(R.string.wp_medicationrefill_title, "RxRefillDetailsHeader"),
        RxRefillErrorAdmitted(R.string.wp_medications_refillMessageAdmitted, "RxRefillErrorAdmitted"),
        RxRefillListEmptyMessage(R.string.wp_medicationrefill_listEmpty, "RxRefillListEmptyMessage"),
        RxRefillButtonTextEnabled(R.string.wp_medicationrefill_refillButtonTextEnabled, "RxRefillButtonTextEnabled"),
        RxRefillButtonTextDisabled(R.string.wp_medicationrefill_refillButtonTextDisabled, "RxRefillButtonTextDisabled"),
        RxRefillButtonTextDisabledAdmitted(R.string.wp_medicationrefill_refillButtonTextAdmitted, "RxRefillButtonTextDisabledAdmitted"),
        RxRefillNoAvailablePharmacies(R.string.wp_medications_no_pharmacies_error, "RxRefillNoAvailablePharmacies"),
        RxRefillButtonDescriptionSingle(R.string.wp_medications_refillbuttondescriptionsingle, "RxRefillButtonDescriptionSingle"),
        RxRefillButtonDescription(R.string.wp_medications_refillbuttondescription, "RxRefillButtonDescription"),
        RxRefillBodyNoRefillsRemaining(R.string.wp_medicationbody_no_refills_remaining, "RxRefillBodyNoRefillsRemaining"),
        RxRefillBodyOneRefillRemaining(R.string.wp_medicationbody_1_refill_remaining, "RxRefillBodyOneRefillRemaining"),
        RxRefillBodyMultipleRefillRemaining(R.string.wp_medicationbody_n_refills_remaining, "RxRefillBodyMultipleRefillRemaining"),
        RxRefillBodyRefillPrefix(R.string.wp_medicationbody_refill_prefix, "RxRefillBodyRefillPrefix"),
        RxRefillRequestSuccess(R.string.wp_medications_refill_success_message, "RxRefillRequestSuccess"),
        RxRefillBillingMedicationLabel(R.string.wp_medicationrefill_refillMedsLabel, "RxRefillBillingMedicationLabel"),
        RxRefillBillingRenewLabel(R.string.wp_medicationrefill_renewMedsLabel, "RxRefillBillingRenewLabel"),
        RxRefillBillingPaymentTitle(R.string.wp_billing_medrefillpaymentselectiontitle, "RxRefillBillingPaymentTitle"),
        RxRefillDueAlertPatientSingle(R.string.wp_alert_rxrefilldue_single, "RxRefillDueAlertPatientSingle"),
        RxRefillDueAlertPatientMultiple(R.string.wp_alert_rxrefilldue_multiple, "RxRefillDueAlertPatientMultiple"),
        RxRefillDueAlertProxySingle(R.string.wp_alert_rxrefilldue_proxy_single, "RxRefillDueAlertProxySingle"),
        RxRefillDueAlertProxyMultiple(R.string.wp_alert_rxrefilldue_proxy_multiple, "RxRefillDueAlertProxyMultiple"),
        ScheduleReasonForVisitNote(R.string.wp_reasonforvisit_instructions, "ScheduleReasonForVisitNote"),
        ScheduleHeader(R.string.wp_scheduling_preslotheader, "ScheduleHeader"),
        ListSeparatorPrimary(R.string.wp_general_listseparatorprimary, "ListSeparatorPrimary"),
        ListSeparatorSeconday(R.string.wp_general_listseparatorsecondary, "ListSeparatorSecondary"),
        PCPIndicator(R.string.wp_general_pcp, "PCPIndicator"),
        BillingTitle(R.string.wp_billing_title, "Billing"),
        /**
         * An empty key skips the override lookup in get, so these two hints always come from their
         * resources.
         */
        LoginUsernameHint(R.string.wp_login_username, ""),
        LoginPasswordHint(R.string.wp_login_password, ""),
        ECheckIn(R.string.wp_futureappointment_echeckindefault, "eCheckInName"),
        ECheckInComplete(R.string.wp_futureappointment_checkinonline_title_complete, "eCheckInComplete"),
        Questionnaires(R.string.wp_questionnaires_title, "Questionnaires"),
        AppointmentConfirmDetails(R.string.wp_futureappointment_prep_confirm_details_default, "AppointmentConfirmDetails"),
        InsuranceTitle(R.string.wp_insurance_main_activity, "Insurance"),
        /**
         * A default resource of 0 means there is no fallback, so get returns null for this type
         * when no override is stored.
         */
        RescheduleInstructions(0, "RescheduleInstructions"),
        AvsPdfWarningHeader(R.string.wp_avs_pdf_warning_header, "AvsPdfWarningHeader"),
        QuickScheduleTitle(R.string.wp_scheduling_quickschedule_title, "QuickSchedule"),
        EVisitTitle(R.string.wp_evisit_title, "EVisitName"),
        PatientEstimates(R.string.wp_patient_estimates_title, "Estimates"),
        ToDoTitle(R.string.wp_todo_title, "ToDo"),
        ExpiredPasswordTitle(R.string.wp_settings_password_expiry_title, "ExpiredPasswordTitle"),
        PasswordResetTitle(R.string.wp_settings_password_change_title, "PasswordResetTitle"),
        PasswordRequirements(R.string.wp_settings_password_change_requirements, "PasswordRequirements"),
        ShareEverywhereTitle(R.string.wp_share_everywhere_title, "ShareEverywhere"),
        SymptomCheckerTitle(R.string.wp_symptom_checker_title, "SymptomChecker"),
        TestResultsPreText(0, "TestResultsPreText"),
        TestResultsPostText(0, "TestResultsPostText"),
        TrackMyHealthTitle(R.string.wp_track_my_health_title, "TrackMyHealth"),
        AccountSettingsTitle(R.string.wp_device_title, "Settings"),
        LettersTitle(R.string.wp_letters_title, "Letters"),
        OnMyWayTitle(R.string.wp_onmyway_title, "OnMyWay"),
        PremiumBilling(R.string.wp_premium_billing_default_title, "PremiumBilling"),
        /**
         * The only constant linked to an IPEOrganization custom string, which lets getStringType
         * map that value back to this type.
         */
        ShareEverywhereDisclaimer(0, "ShareEverywhereAdditionalText", IPEOrganization.OrganizationCustomString.ShareEverywhereAdditionalText),
        AbnormalFlowsheetReadingAlert(R.string.wp_flowsheet_value_abnormal, "AbnormalFlowsheetReadingAlertText");

        private final String _xmlKey;
        private final int _defaultRes;
        /**
         * Set only by the three-argument constructor and null for every constant built with two
         * arguments.
         */
        private final IPEOrganization.OrganizationCustomString _customString;

        StringType(int defaultId, String xmlKey) {
            _xmlKey = xmlKey;
            _defaultRes = defaultId;
            _customString = null;
        }

        StringType(int defaultId, String xmlKey, IPEOrganization.OrganizationCustomString customString) {
            _xmlKey = xmlKey;
            _defaultRes = defaultId;
            _customString = customString;
        }

        String key() {
            return _xmlKey;
        }

        int defaultRes() {
            return _defaultRes;
        }

        /**
         * Searches all constants in declaration order, comparing by identity, and returns the
         * first match. A null argument therefore matches TestResultsTitle, and any value linked to
         * no constant yields null.
         */
        public static StringType getStringType(IPEOrganization.OrganizationCustomString customString) {
            for (StringType type : StringType.values()) {
                if (type._customString == customString) {
                    return type;
                }
            }

            return null;
        }
    }


    /**
     * Returns an empty string instead of null when get finds neither an override nor a resource,
     * and otherwise fills in the parameters.
     */
    @NonNull
    public static String get(Context context, StringType stringType, Map<String, String> parameters) {
        String str = get(context, stringType);
        return str == null ? "" : formatStringWithParameters(str, parameters);
    }

    @NonNull
    public static String formatStringWithParameters(String str, Map<String, String> parameters) {
          for (String parameter : parameters.keySet()){
            String parameterToFind = "@" + parameter + "@";
            if (str.contains(parameterToFind)){
                str = str.replace(parameterToFind, parameters.get(parameter));
            }
        }

        return str;
    }

    /**
     * Retrieves a custom string by type.  Uses the current org's custom strings and falls back to the default resource.
     *
     * @param stringType - The type whose key the custom strings are indexed by.
     * @return The string as a String object.
     */
    public static String get(Context context, StringType stringType) {
        // A null type yields null, which the parameter overload turns into an empty string.
        if (stringType == null) {
            return null;
        }

        String strValue = null;
        // For example, "MedicalAdvice" becomes "MEDICALADVICE", so an override stored under a
        // mixed-case key is never found.
        String keyUpper = StringUtil.usUpperCase(stringType.key());
        // Reads only the current org's map, chosen by sOrgId; getStrings may create that map empty
        // as a side effect.
        if (!StringUtil.isNullOrEmpty(keyUpper) && getStrings().containsKey(keyUpper)) {
            strValue = getStrings().get(keyUpper);
        }

        // If we failed to find the custom string, grab the default
        if (StringUtils.isNullOrWhiteSpace(strValue) && stringType.defaultRes() != 0) {
            // Null, empty or whitespace-only overrides count as missing and are replaced by the
            // bundled resource when the type has one; with a default of 0 a blank override is
            // returned as is.
            strValue = context.getString(stringType.defaultRes());
        }
        return strValue;
    }

    /**
     * Clears each inner map before dropping them, so any map a caller still holds from getStrings
     * is emptied too. sOrgId is left unchanged.
     */
    public static void removeAll() {
        for (String orgId : ORG_STRINGS_MAP.keySet()) {
            ORG_STRINGS_MAP.get(orgId).clear();
        }
        ORG_STRINGS_MAP.clear();
    }

    /**
     * Returns the value setOrgId last stored, possibly null, which is also the fallback getStrings
     * uses.
     */
    public static String getOrgId() {
        return sOrgId;
    }
}
