package epic.mychart.android.library.api.alerts;

/**
 * An alert for when there are new letters.
 */
public interface IWPNewLettersAlert extends IWPAlert {
}
