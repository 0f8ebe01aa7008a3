package epic.mychart.android.library.api.alerts;

/**
 * An alert for when prescription refills are ready.
 */
public interface IWPRxRefillsReadyAlert extends IWPAlert {
}
