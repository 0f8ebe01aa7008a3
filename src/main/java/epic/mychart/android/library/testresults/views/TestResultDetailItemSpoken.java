/*
 * Builds a card showing one provider comment. A horizontal layout holds the provider photo, then a
 * column with the provider's name above the comment text. The whole layout is added as one row
 * through addRow.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.testresults.TestComment;

/**
 * 
 * Card showing a provider's comment as spoken by the provider: the provider's photo beside the
 * provider's name and the comment text.
 *
 */

public class TestResultDetailItemSpoken extends TestResultDetailItemRow
{
    /**
     * Given in dp and converted to pixels in populate, so the photo has the same physical size on
     * every screen density.
     */
    private static final int PHOTO_SIZE_DP = 48;

    public TestResultDetailItemSpoken(Context context)
    {
        super(context);
    }

    public TestResultDetailItemSpoken(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void populate(TestComment comment)
    {
        final Context context = getContext();
        // For example, at a density of 2.0, 48 dp gives 96 px. The cast to int truncates any
        // fraction.
        final int photoSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PHOTO_SIZE_DP, getResources().getDisplayMetrics());

        LinearLayout spokenLayout = new LinearLayout(context);
        spokenLayout.setOrientation(LinearLayout.HORIZONTAL);
        spokenLayout.setGravity(Gravity.TOP);

        ProviderImageView photo = new ProviderImageView(context);
        LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(photoSize, photoSize);
        // The gap between photo and text is a quarter of the photo size, for example 96 / 4 = 24
        // px.
        photoParams.setMarginEnd(photoSize / 4);
        spokenLayout.addView(photo, photoParams);
        // The comment itself is passed as the image source, together with the provider name.
        photo.setProviderImage(comment, comment.getProviderName());

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);

        TextView name = new TextView(context);
        name.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
        name.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        name.setText(comment.getProviderName());
        textLayout.addView(name);

        TextView text = new TextView(context);
        text.setTextAppearance(context, R.style.WP_Text_Body);
        text.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        text.setText(comment.getText());
        textLayout.addView(text);

        // A width of 0 with weight 1 lets the text column take the width left after the photo and
        // its margin. Long comments then wrap rather than push the layout wider.
        spokenLayout.addView(textLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // Each call to populate adds one more row to this card.
        addRow(spokenLayout);
    }
}
