package epic.mychart.android.library.api.alerts;

/**
 * An alert for when prescription refills have been delivered.
 */
public interface IWPRxRefillsDeliveredAlert extends IWPAlert {
}
