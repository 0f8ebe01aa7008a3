package epic.mychart.android.library.api.alerts;

/**
 * An alert for when there are new financial assistance letters.
 */
public interface IWPNewFinancialAssistanceLettersAlert extends IWPAlert {

    /**
     * Returns the number of new financial assistance letters.
     */
    int getLettersCount();
}
