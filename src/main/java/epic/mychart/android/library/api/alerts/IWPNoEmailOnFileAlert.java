package epic.mychart.android.library.api.alerts;

/**
 * An alert for when there is no e-mail address on file.
 */
public interface IWPNoEmailOnFileAlert extends IWPAlert {
}
