package epic.mychart.android.library.api.alerts;

/**
 * An alert for when there are research studies the patient can join.
 */
public interface IWPJoinResearchStudiesAlert extends IWPAlert {
}
