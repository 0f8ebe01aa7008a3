package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import epic.mychart.android.library.R;

/**
 * 
 * Vertical container for the items of one section (comments, addenda, transcriptions), with a list
 * divider between items.
 *
 */

public class TestResultDetailMultipleItemContainerView extends LinearLayout
{
    public TestResultDetailMultipleItemContainerView(Context context)
    {
        super(context);
        commonInit();
    }

    public TestResultDetailMultipleItemContainerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        commonInit();
    }

    private void commonInit()
    {
        setOrientation(VERTICAL);
        // SHOW_DIVIDER_MIDDLE draws dividers only between items, so a single item gets none.
        setDividerDrawable(getContext().getDrawable(R.drawable.wp_list_divider));
        setShowDividers(SHOW_DIVIDER_MIDDLE);
    }

    /**
     * Adds an item below the ones already added, filling the width.
     */
    public void addItemView(View itemView)
    {
        addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
