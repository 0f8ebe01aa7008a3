package epic.mychart.android.library.trackmyhealth;

/**
 * Told whether the patient wants the newly available Google Fit rows to be synced.
 */
public interface IOnHasNewGoogleFitRows {
    /**
     * The patient agreed to sync the new rows.
     */
    void onAllowSyncing();

    /**
     * The patient declined to sync the new rows.
     */
    void onNotAllowSyncing();
}
