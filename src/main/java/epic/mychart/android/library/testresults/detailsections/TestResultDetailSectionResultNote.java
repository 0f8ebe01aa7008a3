package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailSectionNavigation;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * A class that is represents the note section of a TestResultDetail.
 */
public class TestResultDetailSectionResultNote extends TestResultDetailSection<TestResultDetail> {
    /**
     * Constructor for a note section of a test result detail page
     *
     * @param mTestResultDetail         the TestResultDetail
     * @param mSectionNavigationHelper  the navigation helper object
     */
    public TestResultDetailSectionResultNote(TestResultDetail mTestResultDetail, ITestResultDetailSectionNavigation mSectionNavigationHelper) {
        super(mTestResultDetail, mSectionNavigationHelper);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_notetitle);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailItemRow textView = new TestResultDetailItemRow(context);
        // The note is passed as plain text with the single-argument populate.
        textView.populate(_populationObject.getResultNote());
        return textView;
    }

    @Override
    public boolean shouldDisplaySection() {
        // The section is hidden when the note is null, empty or whitespace only, so an empty row
        // is never shown.
        return !StringUtils.isNullOrWhiteSpace(_populationObject.getResultNote());
    }

    @Override
    public boolean needsSectionHeader() {
        // The header text comes from getTitle.
        return true;
    }
}
