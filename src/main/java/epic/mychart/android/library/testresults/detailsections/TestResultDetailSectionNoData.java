package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;

/**
 * A Test Result Detail section to populate a text view explaining why no discrete component data is visible.
 */
public class TestResultDetailSectionNoData extends TestResultDetailSection<Integer> {

    /**
     * Constructor for a no data section
     *
     * @param numRecords number of records with component values
     */
    public TestResultDetailSectionNoData(Integer numRecords){
        super(numRecords);
    }

    @Override
    protected View createContentView(Context context) {
        TextView textView = new TextView(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
        // getText keeps any styling spans in the string resource, which getString would drop.
        textView.setText(context.getText(R.string.wp_testdetail_no_information));

        return textView;
    }

    @Override
    public boolean shouldDisplaySection() {
        // The section shows only when the record count is exactly zero. A null count would throw
        // on unboxing.
        return _populationObject == 0;
    }

    @Override
    public String getTitle(Context context) {
        // No Data Does not have a title
        return null;
    }

    @Override
    public boolean needsSectionHeader() {
        // No header, because getTitle returns null for this section.
        return false;
    }
}
