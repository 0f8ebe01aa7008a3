package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;

/**
 * 
 * A row inside an html component card: a small header (such as the range or comments label) above
 * its content, shown as text or as HTML.
 *
 */

public class TestResultDetailItemHtmlComponentRow extends LinearLayout
{
    public TestResultDetailItemHtmlComponentRow(Context context)
    {
        super(context);
        commonInit();
    }

    public TestResultDetailItemHtmlComponentRow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        commonInit();
    }

    private void commonInit()
    {
        setOrientation(VERTICAL);
        final int padding = (int) getContext().getResources().getDimension(R.dimen.wp_general_margin);
        setPadding(padding, padding, padding, padding);
    }

    public void populate(String header, String content)
    {
        populate(header, content, false);
    }

    /**
     * Adds the header, then the content. Each call adds more rows, so populate should be called
     * once per view.
     */
    public void populate(String header, String content, boolean isHtml)
    {
        TextView headerView = new TextView(getContext());
        headerView.setTextAppearance(getContext(), R.style.WP_Text_Subhead_Secondary);
        headerView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        headerView.setText(header);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (isHtml)
        {
            InlineWebViewContainer webViewContainer = new InlineWebViewContainer(getContext());
            addView(webViewContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            webViewContainer.loadHtmlString(content);
        }
        else
        {
            TextView contentView = new TextView(getContext());
            contentView.setTextAppearance(getContext(), R.style.WP_Text_Body);
            contentView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            contentView.setText(content);
            addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
