/*
 * Builds the addenda section of the test result detail screen from a TestResultDetail.
 * shouldDisplaySection turns the section on when either HTML or plain text addenda exist, and
 * createContentView turns each addendum with non-blank text into a row carrying its signer and
 * signing date and time. Because needsSectionHeader returns true, the base class's cached
 * createSectionView puts this content under a header titled by getTitle.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultAddenda;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailSectionNavigation;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

public class TestResultDetailSectionAddenda extends TestResultDetailSection<TestResultDetail> {

    public TestResultDetailSectionAddenda(TestResultDetail populationObject, ITestResultDetailSectionNavigation delegate) {
        super(populationObject, delegate);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_addendatitle);
    }

    @Override
    protected View createContentView(Context context) {
        final TestResultDetailMultipleItemContainerView container = new TestResultDetailMultipleItemContainerView(context);

        // HTML addenda take precedence: when any exist, the plain text list is ignored, and the
        // same flag tells every row to render its text as HTML, so the two lists are never mixed.
        final boolean containsHtmlAddenda = _populationObject.containsHtmlAddenda();

        final List<TestResultAddenda> addendaList = containsHtmlAddenda ?
                _populationObject.getHtmlAddenda().getObjectList() :
                _populationObject.getAddenda().getObjectList();

        for (TestResultAddenda addenda : addendaList) {
            final String addendaText = addenda.getText();
            // Blank entries produce no row, so the container can end up empty even though
            // shouldDisplaySection returned true.
            if (!StringUtils.isNullOrWhiteSpace(addendaText)) { //If the text is null or whitespace, then skip it.
                final String signedBy = context.getString(R.string.wp_testdetail_addendumsignedby, addenda.getSignedBy());
                final String signedDate = DateUtil.dateToString(context, addenda.getDateTime());
                // The same getDateTime value is formatted twice, once in the default date format
                // and once with TIME, and both parts fill the resource string below.
                final String signedTime = DateUtil.dateToString(context, addenda.getDateTime(), DateUtil.DateFormatType.TIME);

                final String signedInfo = signedBy + "\n" + context.getString(R.string.wp_testdetail_addendumsigneddatetime, signedDate, signedTime);

                final TestResultDetailItemRow comment = new TestResultDetailItemRow(context);

                // Arguments are the text, whether it is HTML, null, and the signer line followed
                // by a newline and the date-time line.
                comment.populate(addendaText, containsHtmlAddenda, null, signedInfo);

                container.addItemView(comment);
            }
        }

        return container;
    }

    @Override
    public boolean shouldDisplaySection() {
        return _populationObject.containsHtmlAddenda() || _populationObject.containsPlainTextAddenda();
    }

    @Override
    public boolean needsSectionHeader() {
        return true;
    }

}
