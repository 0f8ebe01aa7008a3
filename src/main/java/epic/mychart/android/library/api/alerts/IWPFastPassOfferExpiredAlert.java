package epic.mychart.android.library.api.alerts;

/**
 * An alert for when an offered earlier appointment time has expired.
 */
public interface IWPFastPassOfferExpiredAlert extends IWPAlert {
}
