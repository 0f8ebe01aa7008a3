package epic.mychart.android.library.googlefit;

/**
 * Schedules the syncing of fitness data from the patient's Google Fit account into the patient's
 * flowsheets. Google's Fit service cannot be reached from this app, so no patient is ever signed in
 * and no row type is scheduled for syncing or excluded from it.
 */
public class GoogleFitJobScheduler
{
    private static final int[] NO_ROW_TYPES = new int[0];

    public GoogleFitJobScheduler()
    {
    }

    /**
     * @return {@code true} if the current patient has signed in to a Google Fit account. Always
     * {@code false}: no account can be connected here.
     */
    public boolean hasCurrentPatientSignedIn()
    {
        return false;
    }

    /**
     * @return The row types whose data is being synced. Empty, since no account is connected.
     */
    public int[] getEnabledRowTypes()
    {
        return NO_ROW_TYPES;
    }

    /**
     * @return The row types the patient turned off in the sync settings. Empty, since no account is
     * connected.
     */
    public int[] getDisabledRowTypes()
    {
        return NO_ROW_TYPES;
    }
}
