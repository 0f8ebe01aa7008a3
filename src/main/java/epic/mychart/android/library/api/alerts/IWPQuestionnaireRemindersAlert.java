package epic.mychart.android.library.api.alerts;

/**
 * An alert for when there are questionnaires to fill out.
 */
public interface IWPQuestionnaireRemindersAlert extends IWPAlert {
}
