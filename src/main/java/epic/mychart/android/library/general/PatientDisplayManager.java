package epic.mychart.android.library.general;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * Builds the names under which patients are shown.
 */
public final class PatientDisplayManager {

    private PatientDisplayManager() { }

    /**
     * Returns the name of a refusal patient followed by the service areas the user may see, since
     * only part of such a patient's record is available.
     *
     * @param context     The context used to read resources.
     * @param patient     The refusal patient.
     * @param useNickname True to start from the patient's nickname, false to use the legal name.
     * @return The name with the service areas.
     */
    public static String getNameForRefusalPatient(Context context, PatientAccess patient, boolean useNickname) {
        String name = useNickname ? patient.getNickname() : getNameForProxyDisclaimer(patient);
        return context.getString(R.string.wp_activity_title_for_refusal_patient, name,
                GenericUtil.getDisplayableServiceAreaString(context, patient));
    }

    /**
     * Returns the name of a patient as the proxy disclaimer states it: the legal name, or the name
     * when there is no legal name.
     *
     * @param patient The patient.
     * @return The name to show in the disclaimer.
     */
    public static String getNameForProxyDisclaimer(PatientAccess patient) {
        return StringUtil.isNullOrEmpty(patient.getLegalName()) ? patient.getName() : patient.getLegalName();
    }
}
