package epic.mychart.android.library.api.alerts;

/**
 * An alert for when there are new estimates.
 */
public interface IWPNewEstimatesAlert extends IWPAlert {
}
