package epic.mychart.android.library.api.alerts;

/**
 * An alert for when the user can sign up for paperless billing.
 */
public interface IWPPaperlessSignupAlert extends IWPAlert {
}
