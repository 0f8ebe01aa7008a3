/*
 * Describes prescriptions whose refills are due within a number of days, read from a dummy alert
 * as a day count and a prescription name. getDisplayString returns an empty string when the day
 * count is missing, or when a single prescription has no name. Otherwise it fills one of four
 * customizable string templates, chosen by single versus multiple prescriptions and by whether the
 * alert concerns another patient. Placeholder values go in through a map keyed by placeholder
 * name, and selecting the alert opens the medications list with this alert.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPRxRefillsDueAlert;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A model for handling a prescription refills due alert.
 */
public class RxRefillsDueAlert extends Alert implements IWPRxRefillsDueAlert {
    ////////////////////////////////////////////////////
    /// Member Variables
    ////////////////////////////////////////////////////
    private Integer _numberOfDays;
    private String _prescriptionName;

    ////////////////////////////////////////////////////
    /// Initialization Code
    ////////////////////////////////////////////////////

    /**
     * Creates a new instance of a RxRefillsDueAlert from information from the given dummy alert.
     *
     * @param dummyAlert A DummyAlert filled with information about this alert.
     */
    public RxRefillsDueAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
        // The day count stays null when the value is absent. A present value is parsed with
        // Integer.valueOf, so text that is not a whole number, such as "7 days", throws
        // NumberFormatException out of the constructor.
        if(dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NUMBER_OF_DAY) != null){
            _numberOfDays = Integer.valueOf(dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NUMBER_OF_DAY));
        }else{
            _numberOfDays = null;
        }
        _prescriptionName = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
    }


    ////////////////////////////////////////////////////
    /// Getters and Setters
    ////////////////////////////////////////////////////

    @Nullable
    @Override
    public Integer getNumberOfDays() {
        return _numberOfDays;
    }

    @Nullable
    @Override
    public String getRxName() {
        return _prescriptionName;
    }

    ////////////////////////////////////////////////////
    /// IAlert Requirements
    ////////////////////////////////////////////////////
    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        int count = getCount();

        // A name is required only for a count of one, because the multiple-prescription templates
        // show the count instead. For example, count 3 with no name still produces text, while
        // count 1 with no name returns an empty string.
        if(getNumberOfDays() == null || (count == 1 && StringUtil.isNullOrEmpty(getRxName())))
        {
            return "";
        }

        if (GenericUtil.isPatientSubject(getPatient())) {
            if(count == 1)
            {
                //Your child has a prescription named Prescription Name with refills available X days from today.
                Map<String, String> replacements = new HashMap<>();
                // The map keys name the template's placeholders, and every value is a string, so a
                // day count of 7 goes in as "7".
                replacements.put("PatientNickname", getPatient().getNickname());
                replacements.put("PrescriptionName", getRxName());
                replacements.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                return CustomStrings.get(context, CustomStrings.StringType.RxRefillDueAlertProxySingle, replacements);
            }
            else
            {
                //Your child has Y prescriptions with refills available within X days from today.
                Map<String, String> replacements = new HashMap<>();
                replacements.put("PatientNickname", getPatient().getNickname());
                // With several prescriptions the count takes the name's place; for example, count
                // 4 and 10 days fill the template with "4" and "10".
                replacements.put("NumberOfPrescriptions", String.valueOf(count));
                replacements.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                return CustomStrings.get(context, CustomStrings.StringType.RxRefillDueAlertProxyMultiple, replacements);
            }
        }
        else
        {
            // The patient's own branches use the same keys, minus the nickname.
            if(count == 1)
            {
                //You have a prescription named Prescription Name with refills available within X days.
                Map<String, String> replacements = new HashMap<>();
                replacements.put("PrescriptionName", getRxName());
                replacements.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                return CustomStrings.get(context, CustomStrings.StringType.RxRefillDueAlertPatientSingle, replacements);
            }
            else
            {
                //You have X prescriptions with refills available within Y days.
                Map<String, String> replacements = new HashMap<>();
                replacements.put("NumberOfPrescriptions", String.valueOf(count));
                replacements.put("NumberOfDays", String.valueOf(getNumberOfDays()));
                return CustomStrings.get(context, CustomStrings.StringType.RxRefillDueAlertPatientMultiple, replacements);
            }
        }

    }

    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        // Unlike the refills delivered alert, every count opens the medications list directly.
        return MedicationsActivity.makeIntent(context, this);
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_medications;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return BaseFeatureType.MEDICATIONS_LIST.getBitmap();
    }

    @Override
    protected boolean isWebOnly() {
        return false;
    }

    @Override
    public boolean is2016PlusAlert() {
        return true;
    }

    @Override
    public boolean isBillingAlertType() {
        return false;
    }
}
