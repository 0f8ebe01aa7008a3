package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailSectionNavigation;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * A class that models the data in the More Data section of the Test Result Detail screen<br/>
 * This section designates that there is data that has not been retrieved.
 */
public class TestResultDetailSectionIncompleteNote extends TestResultDetailSection<TestResultDetail> {
    public TestResultDetailSectionIncompleteNote(TestResultDetail populationObject, ITestResultDetailSectionNavigation delegate) {
        super(populationObject, delegate);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_moredatatitle);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailItemRow row = new TestResultDetailItemRow(context);
        row.populate(context.getString(R.string.wp_testdetail_moredata));
        return row;
    }

    @Override
    public boolean shouldDisplaySection() {
        // Shown when RTF transcriptions exist without an HTML version, or for any ECG or scanned
        // result whatever its transcriptions.
        return (_populationObject.containsRtfTranscriptions() && !_populationObject.containsHtmlTranscriptions()) ||
                (_populationObject.isECG() || _populationObject.hasScans());
    }

    @Override
    public boolean needsSectionHeader() {
        return true;
    }
}
