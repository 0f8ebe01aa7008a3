package epic.mychart.android.library.medications;

import java.util.List;

/**
 * Helpers for lists of medications.
 */
public final class MedicationUtil
{
    private MedicationUtil()
    {
    }

    /**
     * Finds a medication by ID.
     *
     * @param id          The ID of the medication.
     * @param medications The medications to look in.
     * @return The first medication with that ID, or null if there is none.
     */
    public static Medication getMedicationWithID(String id, List<Medication> medications)
    {
        for (Medication medication : medications)
        {
            if (medication.getId() != null && medication.getId().equals(id))
            {
                return medication;
            }
        }
        return null;
    }
}
