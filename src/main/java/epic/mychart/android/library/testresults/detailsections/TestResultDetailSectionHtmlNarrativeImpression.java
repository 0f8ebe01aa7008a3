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
 * This uses the narrative impression in HTML format. If we have it, then use it.
 */
public class TestResultDetailSectionHtmlNarrativeImpression extends TestResultDetailSection<TestResultDetail> {
    public TestResultDetailSectionHtmlNarrativeImpression(TestResultDetail populationObject, ITestResultDetailSectionNavigation delegate) {
        super(populationObject, delegate);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_htmlnarrativeimpressiontitle);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailItemRow row = new TestResultDetailItemRow(context);
        // The second argument is the same HTML flag that the addenda and comment rows pass, set to
        // true here for the HTML impression.
        row.populate(_populationObject.getHtmlNarrativeImpression(), true);
        return row;
    }

    @Override
    public boolean shouldDisplaySection() {
        // The plain Impression section uses this same check in reverse, so at most one impression
        // section is shown.
        return !StringUtils.isNullOrWhiteSpace(_populationObject.getHtmlNarrativeImpression());
    }

    @Override
    public boolean needsSectionHeader() {
        return true;
    }
}
