package epic.mychart.android.library.medications;

import android.content.Context;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.Session;

import java.util.List;

/**
 * Decides the texts shown for a {@link Medication}: its name and description (patient-friendly
 * names when the server offers them), its instructions, and its refill texts.
 */
public final class MedicationDisplayManager
{
    private MedicationDisplayManager()
    {
    }

    /**
     * Gets the name to show: the first patient-friendly name when the server offers them, otherwise
     * the product name, otherwise the name.
     */
    public static String getDisplayName(Medication medication, Context context)
    {
        String displayName = "";
        if (isPatientFriendlyNameAvailable())
        {
            displayName = getPatientFriendlyName(medication.getPatientFriendlyNames(), 0, context);
        }
        if (StringUtils.isNullOrWhiteSpace(displayName))
        {
            displayName = medication.getProductName();
            if (StringUtils.isNullOrWhiteSpace(displayName))
            {
                displayName = medication.getName();
            }
        }
        return displayName;
    }

    /**
     * Gets the description shown under the name: the second patient-friendly name when the server
     * offers them; "" otherwise.
     *
     * @return The description, "" without patient-friendly names, or null when there is no second
     * patient-friendly name.
     */
    public static String getMedicationDescription(Medication medication, Context context)
    {
        if (medication == null || context == null)
        {
            return "";
        }
        if (isPatientFriendlyNameAvailable())
        {
            return getPatientFriendlyName(medication.getPatientFriendlyNames(), 1, context);
        }
        return "";
    }

    /**
     * Gets the instructions, introduced as such for an anticoagulation order, or "" when there are
     * none.
     */
    public static String getMedInstructions(Medication medication, Context context)
    {
        if (medication == null || StringUtils.isNullOrWhiteSpace(medication.getInstructions()))
        {
            return "";
        }
        if (medication.isAnticoagOrder())
        {
            return context.getString(R.string.wp_todo_meds_anticoag_order_instructions, medication.getInstructions());
        }
        return medication.getInstructions();
    }

    /**
     * Gets the text telling how many refills remain, or "" when the server did not say.
     */
    public static String getMedicationRefillText(Medication medication, Context context)
    {
        int refills = medication.getRefillsRemaining();
        if (refills < 0)
        {
            return "";
        }
        if (refills == 0)
        {
            return CustomStrings.get(context, CustomStrings.StringType.RxRefillBodyNoRefillsRemaining);
        }
        if (refills == 1)
        {
            return CustomStrings.get(context, CustomStrings.StringType.RxRefillBodyOneRefillRemaining);
        }
        return refills + " " + CustomStrings.get(context, CustomStrings.StringType.RxRefillBodyMultipleRefillRemaining);
    }

    /**
     * @return True if the server says no refills remain.
     */
    public static boolean hasNoRefillRemaining(Medication medication)
    {
        return medication.getRefillsRemaining() == 0;
    }

    /**
     * Shows the refill status of the medication in the view: the status of its latest refill when
     * the server gives one; otherwise, when asked to, why no refill can be requested.
     *
     * @param textView                The view for the status.
     * @param medication              The medication.
     * @param showUnavailableStatus   True to say why a refill cannot be requested, when it cannot.
     * @param context                 The context.
     * @param isAdmittedForMedRefill  True if the organization reports the patient as admitted.
     * @return True if a status was put in the view.
     */
    public static boolean setMedicationRefillStatusText(TextView textView, Medication medication, boolean showUnavailableStatus,
                                                        Context context, boolean isAdmittedForMedRefill)
    {
        if (!StringUtils.isNullOrWhiteSpace(medication.getRefillStatus()))
        {
            textView.setText(medication.getRefillStatus());
            textView.setTextColor(AndroidApi.getColor(context, R.color.wp_refilltextcolor));
            return true;
        }

        if (showUnavailableStatus)
        {
            PatientAccess access = Session.getCurrentPatient();
            String status = null;
            if ((access != null && access.isAdmitted()) || isAdmittedForMedRefill)
            {
                status = CustomStrings.get(context, CustomStrings.StringType.RxRefillButtonTextDisabledAdmitted);
            }
            else if (!medication.canRefill())
            {
                status = CustomStrings.get(context, CustomStrings.StringType.RxRefillButtonTextDisabled);
            }

            if (status != null)
            {
                textView.setText(status);
                textView.setTextColor(AndroidApi.getColor(context, R.color.wp_notification));
                return true;
            }
        }
        return false;
    }

    private static boolean isPatientFriendlyNameAvailable()
    {
        return Session.isFeatureAvailable2016(AuthenticateResponse.Available2016Features.PATIENT_FRIENDLY_NAME);
    }

    /**
     * Gets the patient-friendly name at the index, worded by its caption type: "1" as a common name,
     * "2" as a generic name, anything else as is. Null when there is no name at the index.
     */
    private static String getPatientFriendlyName(List<Medication.PatientFriendlyName> names, int index, Context context)
    {
        if (index >= names.size())
        {
            return null;
        }
        Medication.PatientFriendlyName name = names.get(index);
        switch (name.getCaptionType())
        {
            case "1":
                return context.getString(R.string.wp_todo_meds_common_name, name.getText());
            case "2":
                return context.getString(R.string.wp_todo_meds_generic_name, name.getText());
            default:
                return name.getText();
        }
    }
}
