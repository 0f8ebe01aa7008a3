/*
 * Builds the transcriptions section of a test result detail page under a titled header.
 * createContentView walks the detail's HTML transcription list and stacks one
 * TestResultDetailItemRow per non-blank transcription inside a
 * TestResultDetailMultipleItemContainerView. shouldDisplaySection lets the section appear only
 * when the detail reports HTML transcriptions.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.TestTranscription;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailSectionNavigation;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;

/**
 * A class that represents the transcription section of a TestResultDetail.
 */
public class TestResultDetailSectionTranscriptions extends TestResultDetailSection<TestResultDetail> {
    /**
     * Constructor for a transcription section of a test result detail page
     *
     * @param mTestResultDetail         the TestResultDetail
     * @param mSectionNavigationHelper  the navigation helper object
     */
    public TestResultDetailSectionTranscriptions(TestResultDetail mTestResultDetail, ITestResultDetailSectionNavigation mSectionNavigationHelper) {
        super(mTestResultDetail, mSectionNavigationHelper);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_transcriptionstitle);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailMultipleItemContainerView testResultDetailItemContainer = new TestResultDetailMultipleItemContainerView(context);
        for (TestTranscription transcription : _populationObject.getHtmlTranscriptions().getObjectList()) {
            String text = transcription.getText();
            // Blank or whitespace-only transcriptions add no row, so a list of three entries with
            // one empty yields a container of two rows.
            if (!StringUtils.isNullOrWhiteSpace(text)) {
                TestResultDetailItemRow testResultDetailItemRow = new TestResultDetailItemRow(context);
                testResultDetailItemRow.populate(text, true);
                testResultDetailItemContainer.addItemView(testResultDetailItemRow);
            }
        }
        return testResultDetailItemContainer;
    }

    @Override
    public boolean shouldDisplaySection() {
        // Display is decided by containsHtmlTranscriptions alone; the per-entry blank check runs
        // later, when createContentView builds the rows.
        return _populationObject.containsHtmlTranscriptions();
    }

    @Override
    public boolean needsSectionHeader() {
        return true;
    }
}
