package epic.mychart.android.library.medications;

import android.content.Context;

/**
 * A medication offered in the refill list, with the patient's choice and comment for it.
 */
public class MedicationForRefill
{
    private final Medication _medication;
    private final String _detailedText;
    private final String _refillText;
    private boolean _selected;
    private String _refillComment;

    /**
     * @param medication The medication.
     * @param context    Used to word the texts shown for it.
     */
    public MedicationForRefill(Medication medication, Context context)
    {
        _medication = medication;
        _detailedText = MedicationDisplayManager.getMedicationDescription(medication, context);
        _refillText = MedicationDisplayManager.getMedicationRefillText(medication, context);
    }

    public boolean isSelected()
    {
        return _selected;
    }

    public void setSelected(boolean selected)
    {
        _selected = selected;
    }

    /**
     * @return The ID of the medication.
     */
    public String getID()
    {
        return _medication.getId();
    }

    /**
     * @return The patient's comment for the refill, or null if none was entered.
     */
    public String getRefillComment()
    {
        return _refillComment;
    }

    public void setRefillComment(String refillComment)
    {
        _refillComment = refillComment;
    }

    /**
     * @return The pharmacy that fills the medication, or null.
     */
    public Pharmacy getFillPharmacy()
    {
        return _medication.getPharmacy();
    }

    /**
     * @return The name of the medication as shown to the patient.
     */
    public String getName(Context context)
    {
        return MedicationDisplayManager.getDisplayName(_medication, context);
    }

    /**
     * @return The description shown under the name.
     */
    public String getDetailedText()
    {
        return _detailedText;
    }

    /**
     * @return The text telling how many refills remain.
     */
    public String getRefillText()
    {
        return _refillText;
    }
}
