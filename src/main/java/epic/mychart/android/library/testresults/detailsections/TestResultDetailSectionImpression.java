package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailSectionNavigation;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;

/**
 * A section that models the data in the Impression section on the Test Result Detail screen<br/>
 * This uses the plain text impression as a fallback. If we have the narrative one, this section is not displayed.
 */
public class TestResultDetailSectionImpression extends TestResultDetailSection<TestResultDetail> {
    public TestResultDetailSectionImpression(TestResultDetail populationObject, ITestResultDetailSectionNavigation delegate) {
        super(populationObject, delegate);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_impressiontitle);
    }

    @Override
    protected View createContentView(Context context) {
        final TestResultDetailItemRow row = new TestResultDetailItemRow(context);
        // Plain-text impression, populated without the HTML flag.
        row.populate(_populationObject.getImpression());

        return row;
    }

    @Override
    public boolean shouldDisplaySection() {
        // Mutually exclusive with the HTML narrative impression section. The plain impression
        // shows only when no narrative exists.
        if (!StringUtils.isNullOrWhiteSpace(_populationObject.getHtmlNarrativeImpression())) {
            return false; //If we have the html narrative impression, the we shouldn't bother with this one
        }
        return !StringUtils.isNullOrWhiteSpace(_populationObject.getImpression());
    }

    @Override
    public boolean needsSectionHeader() {
        return true;
    }
}
