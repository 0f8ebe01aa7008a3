/*
 * A CardView with zero corner radius that inflates a layout holding a LinearLayout and appends
 * rows to it in call order through addRow. The populate overloads chain down to the four-argument
 * form, which adds an optional title, the content as either text or HTML, and an optional footer.
 * Every populate or addRow call appends to the existing rows and never clears them.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;

/**
 * 
 * Dumb cardview wrapper that allows for adding rows.
 *
 */

public class TestResultDetailItemRow extends CardView
{
    private LinearLayout _rowContentLinearLayout;


    public TestResultDetailItemRow(Context context)
    {
        super(context);
        commonInit();
    }

    public TestResultDetailItemRow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        commonInit();
    }

    private void commonInit() {
        View layout = View.inflate(getContext(), getItemLayoutId(), this);

        _rowContentLinearLayout = (LinearLayout)layout.findViewById(R.id.wp_testdetail_row_linearlayout);

        // Setting the corner radius to zero keeps it out of the content padding.
        setRadius(0f);
        // Compat padding reserves space for the card's shadow inside its bounds.
        setUseCompatPadding(true);
        setPreventCornerOverlap(true);
    }

    public void populate(String content) {
        populate(content, false);
    }

    public void populate(String content, boolean isHtml) {
        populate(content, isHtml, null);
    }

    public void populate(String content, boolean isHtml, String footerContent) {
        populate(content, isHtml, footerContent, null);
    }

    public void populate(String content, boolean isHtml, String footerContent, String title) {
        // A null or blank title is skipped. The content itself is never checked, so blank content
        // still adds an empty row.
        if (!StringUtils.isNullOrWhiteSpace(title)) {
            addTextView(title, R.style.WP_Text_Subhead_Secondary);
        }

        // isHtml picks an inline web view for the content. Otherwise the content is shown as
        // body-style text.
        if (isHtml) {
            addWebView(content);
        } else {
            addTextView(content, R.style.WP_Text_Body);
        }

        // The footer reuses the title's subhead style and is added after the content, so it
        // appears below it.
        if (!StringUtils.isNullOrWhiteSpace(footerContent)) {
            addTextView(footerContent, R.style.WP_Text_Subhead_Secondary);
        }
    }

    /**
     * Adds a row to the card
     * @param view The view to add to the row.
     */
    public void addRow(View view) {
        // Each row spans the full width of the card and its height wraps to its content. Public
        // callers can add arbitrary views the same way.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        _rowContentLinearLayout.addView(view, layoutParams);
    }


    private void addWebView(String source) {
        InlineWebViewContainer webViewContainer = new InlineWebViewContainer(getContext());
        addRow(webViewContainer);
        // The HTML is loaded after the container has been added as a row.
        webViewContainer.loadHtmlString(source);
    }

    private void addTextView(String source, int style) {
        TextView textView = new TextView(getContext());
        textView.setTextAppearance(getContext(), style);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        textView.setText(source);
        addRow(textView);
    }

    private int getItemLayoutId() {
        return R.layout.wp_tes_test_detail_item_row;
    }
}
