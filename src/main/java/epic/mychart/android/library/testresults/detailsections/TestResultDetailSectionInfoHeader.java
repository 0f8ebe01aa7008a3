package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.views.TestResultDetailItemTestHeader;

/**
 * This class handles the information that is displayed in the header of the result detail screen. This includes the content in the
 * "First Header Section"
 */
public class TestResultDetailSectionInfoHeader extends TestResultDetailSection<TestResultDetail> {

    /**
     * Built without a navigation delegate because it never has a section header.
     */
    public TestResultDetailSectionInfoHeader(TestResultDetail populationObject) {
        super(populationObject);
    }

    @Override
    protected View createContentView(Context context) {
        TestResultDetailItemTestHeader header = new TestResultDetailItemTestHeader(context);
        header.populate(_populationObject);
        return header;
    }

    @Override
    public String getTitle(Context context) {
        // Never shown, because needsSectionHeader() returns false.
        return null;
    }

    @Override
    public boolean needsSectionHeader() {
        return false;
    }

    @Override
    public boolean shouldDisplaySection() {
        // Always shown, whatever the result data.
        return true;
    }
}
