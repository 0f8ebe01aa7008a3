package epic.mychart.android.library.api.alerts;

/**
 * An alert for when there are newly released documents.
 */
public interface IWPNewReleasedDocumentAlert extends IWPAlert {
}
