/*
 * Supplies the narrative section of a test result detail page, a titled header above a single
 * TestResultDetailItemRow holding the plain narrative text. The detail and navigation helper go to
 * the base class, and shouldDisplaySection decides whether the section appears.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailSectionNavigation;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * A class that is represents the narrative section of a TestResultDetail.
 */
public class TestResultDetailSectionNarrative extends TestResultDetailSection<TestResultDetail> {
    /**
     * Constructor for a narrative section of a test result detail page
     *
     * @param mTestResultDetail         the TestResultDetail
     * @param mSectionNavigationHelper  the navigation helper object
     */
    public TestResultDetailSectionNarrative(TestResultDetail mTestResultDetail, ITestResultDetailSectionNavigation mSectionNavigationHelper) {
        super(mTestResultDetail, mSectionNavigationHelper);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_narrativetitle);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailItemRow textView = new TestResultDetailItemRow(context);
        textView.populate(_populationObject.getNarrative());
        return textView;
    }

    @Override
    public boolean shouldDisplaySection() {
        // Shown only when the HTML narrative impression is null or whitespace and the plain
        // narrative is not; for example, an impression holding any text hides this section even
        // when a narrative exists.
        return (StringUtils.isNullOrWhiteSpace(_populationObject.getHtmlNarrativeImpression()) && !StringUtils.isNullOrWhiteSpace(_populationObject.getNarrative()));
    }

    @Override
    public boolean needsSectionHeader() {
        return true;
    }
}
