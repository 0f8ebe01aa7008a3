/*
 * Builds the comments section of the test result detail screen. shouldDisplaySection looks for at
 * least one comment with non-blank text, and createContentView walks the same list with the same
 * blank test. For each remaining comment it adds either a TestResultDetailItemSpoken view, when
 * ImageLoader.canLoadImage accepts the comment, or a text row with an optional viewed date and
 * time. The base class puts the result under a titled header.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.testresults.TestComment;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailSectionNavigation;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.testresults.views.TestResultDetailItemSpoken;
import epic.mychart.android.library.testresults.views.TestResultDetailMultipleItemContainerView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * A section that models the data in the Comments section of the Test detail screen.<br/>
 * The comments regarding this test.
 */
public class TestResultDetailSectionComments extends TestResultDetailSection<TestResultDetail> {
    public TestResultDetailSectionComments(TestResultDetail populationObject, ITestResultDetailSectionNavigation delegate) {
        super(populationObject, delegate);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_commenttitle);
    }

    @Override
    protected View createContentView(Context context) {

        final TestResultDetailMultipleItemContainerView container = new TestResultDetailMultipleItemContainerView(context);

        // getComments() is dereferenced here without the null test shouldDisplaySection applies,
        // so build this view only for sections whose shouldDisplaySection returned true.
        for (TestComment comment : _populationObject.getComments().getObjectList()) {
            final String commentText = comment.getText();

            // This matches the blank test in shouldDisplaySection, so every comment that made the
            // section visible yields a view here.
            if (StringUtils.isNullOrWhiteSpace(commentText)) //Don't bother adding it if there is no text
            {
                continue;
            }

            // The image check comes first; a comment that passes it is handed over whole and gets
            // no viewed line.
            if (ImageLoader.canLoadImage(context, comment)) {
                TestResultDetailItemSpoken commentImage = new TestResultDetailItemSpoken(context);
                commentImage.populate(comment);
                container.addItemView(commentImage);
            } else {
                final TestResultDetailItemRow commentRow = new TestResultDetailItemRow(context);

                String viewed = null;
                // Without a viewed date, viewed stays null and the row shows no viewed text;
                // otherwise date and time are formatted separately from the same value and placed
                // in a bidi-aware resource string.
                if (comment.getViewedDate() != null) {
                    final String dateString = DateUtil.dateToString(context, comment.getViewedDate());
                    final String timeString = DateUtil.dateToString(context, comment.getViewedDate(), DateUtil.DateFormatType.TIME);
                    viewed = StringUtil.getBidiStringFromResources(context, R.string.wp_testdetail_commmentviewed, dateString, timeString);
                }
                // false marks the comment text as plain text rather than HTML.
                commentRow.populate(commentText, false, viewed);

                container.addItemView(commentRow);
            }
        }

        return container;
    }

    @Override
    public boolean shouldDisplaySection() {

        // A null comment list and an empty one both give false; the loop stops at the first
        // non-blank text, so for comments "  " and "Normal" it returns true on the second.
        if (_populationObject.getComments() != null && _populationObject.getComments().containsListObjects()) {
            // only show Comments section if there are comments with text
            for (TestComment comment : _populationObject.getComments().getObjectList()) {
                if (!StringUtils.isNullOrWhiteSpace(comment.getText())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean needsSectionHeader() {
        return true;
    }
}
