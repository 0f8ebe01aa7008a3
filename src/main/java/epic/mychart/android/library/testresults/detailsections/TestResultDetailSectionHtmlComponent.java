/*
 * Builds a section for a single test component whose value is HTML. The header is this component's
 * name, with its units appended in a different text style by the overridden createSectionHeader,
 * and carries an abnormal icon driven by isAbnormal. The content stacks an inline web view showing
 * the HTML value, an optional reference range row and an optional comments row in a divided layout
 * inside a square-cornered CardView. The section is shown only when the HTML value is non-blank.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailSectionNavigation;
import epic.mychart.android.library.testresults.views.TestResultDetailItemHtmlComponentRow;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;
import epic.mychart.android.library.utilities.Session;

/**
 * This class models the information that lives in the Components section for an html valued test component.<br/>
 */
public class TestResultDetailSectionHtmlComponent extends TestResultDetailSection<TestComponent> {

    public TestResultDetailSectionHtmlComponent(TestComponent component, ITestResultDetailSectionNavigation delegate) {
        super(component, delegate);
    }

    @Override
    public String getTitle(Context context) {
        return _populationObject.getName();
    }

    @Override
    protected View createContentView(Context context) {
        LinearLayout componentLayout = getLinearLayoutWithDivider(context);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The web view is added first, so it sits above the range and comments rows; loading and
        // padding follow once it is in the layout.
        InlineWebViewContainer webView = new InlineWebViewContainer(context);
        componentLayout.addView(webView, params);

        webView.loadHtmlString(_populationObject.getHtmlValue());
        // getDimension returns pixels as a float, and the cast truncates, so 16.5 becomes 16; the
        // same padding is applied to all four sides.
        final int componentPadding = (int) context.getResources().getDimension(R.dimen.wp_general_margin);
        webView.setPadding(componentPadding, componentPadding, componentPadding, componentPadding);

        final String range = _populationObject.getDisplayRange();
        // A blank range produces no row, leaving the web view and possibly the comments row.
        if (!StringUtils.isNullOrWhiteSpace(range)) {
            TestResultDetailItemHtmlComponentRow rangeRow = new TestResultDetailItemHtmlComponentRow(context);
            rangeRow.populate(context.getString(R.string.wp_testdetail_rangeheader), range);

            componentLayout.addView(rangeRow, params);
        }

        String comment = null;
        boolean isHtml = false;
        // The HTML comment wins whenever it is non-blank; the plain comment is used only as a
        // fallback with isHtml false, and if both are blank comment stays null and no row is
        // added.
        if (!StringUtils.isNullOrWhiteSpace(_populationObject.getHtmlComponentComments())) {
            comment = _populationObject.getHtmlComponentComments();
            isHtml = true;
        } else if (!StringUtils.isNullOrWhiteSpace(_populationObject.getComponentComments())) {
            comment = _populationObject.getComponentComments();
        }

        if (comment != null) {
            TestResultDetailItemHtmlComponentRow commentsRow = new TestResultDetailItemHtmlComponentRow(context);
            commentsRow.populate(context.getString(R.string.wp_testdetail_commentsheader), comment, isHtml);

            componentLayout.addView(commentsRow, params);
        }

        final CardView cardView = new CardView(context);
        cardView.setRadius(0);
        cardView.setUseCompatPadding(true);
        cardView.setPreventCornerOverlap(true);
        cardView.addView(componentLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        return cardView;
    }

    /**
     * Overridden so the units can be styled apart from the title; it uses the same navigation
     * delegate the base version would pass.
     */
    @Override
    public TestResultDetailSectionHeader createSectionHeader(Context context) {
        final TestResultDetailSectionHeader header = new TestResultDetailSectionHeader(context, getNavigationDelegate());

        final String title = getTitle(context);
        final String units = _populationObject.getUnit();

        // Without units the header is filled just as the base class does it.
        if (StringUtils.isNullOrWhiteSpace(units)) {
            header.populate(title, shouldShowAbnormalIcon());
        } else {
            // Example: title "Result" and units "mg/dL" give "Result mg/dL" of length 12;
            // characters 0 to 6 get the callout header style and the secondary header color, and 6
            // to 12, the space plus units, get the secondary subhead style.
            final String content = title + " " + units;
            SpannableStringBuilder spanText = new SpannableStringBuilder(content);
            TextAppearanceSpan titleSpan = new TextAppearanceSpan(context, R.style.WP_Text_Callout_Header);
            TextAppearanceSpan unitsSpan = new TextAppearanceSpan(context, R.style.WP_Text_Subhead_Secondary);
            ForegroundColorSpan foregroundTextColor = new ForegroundColorSpan(Session.getSecondaryHeaderTextColor());

            spanText.setSpan(titleSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(foregroundTextColor, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(unitsSpan, title.length(), content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Receives the styled text instead of a String, with the abnormal flag from this
            // class's override.
            header.populate(spanText, shouldShowAbnormalIcon());

        }
        return header;
    }

    @Override
    public boolean shouldDisplaySection() {
        // Only the HTML value decides visibility; a range or comments alone never show the
        // section.
        return !StringUtils.isNullOrWhiteSpace(_populationObject.getHtmlValue());
    }

    @Override
    public boolean shouldShowAbnormalIcon() {
        // Read by createSectionHeader to decide whether the header shows the abnormal icon.
        return _populationObject.isAbnormal();
    }

    /**
     * Returns the raw unit string, possibly blank, the same value createSectionHeader checks.
     */
    public String getUnits() {
        return _populationObject.getUnit();
    }

    @Override
    public boolean needsSectionHeader() {
        return true;
    }
}
