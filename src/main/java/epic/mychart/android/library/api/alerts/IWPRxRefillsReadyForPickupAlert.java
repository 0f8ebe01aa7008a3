package epic.mychart.android.library.api.alerts;

/**
 * An alert for when prescription refills are ready for pickup.
 */
public interface IWPRxRefillsReadyForPickupAlert extends IWPAlert {
}
