package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultDetail;

/**
 * A Test Result Detail section showing the status of the result (for example "Final"), below the
 * content sections.
 */
public class TestResultDetailSectionStatus extends TestResultDetailSection<TestResultDetail> {

    public TestResultDetailSectionStatus(TestResultDetail populationObject) {
        super(populationObject);
    }

    @Override
    protected View createContentView(Context context) {
        TextView textView = new TextView(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
        textView.setText(_populationObject.getStatus());

        return textView;
    }

    @Override
    public boolean shouldDisplaySection() {
        // Shown only when the server sent a status.
        return !StringUtils.isNullOrWhiteSpace(_populationObject.getStatus());
    }

    @Override
    public String getTitle(Context context) {
        // The status has no title
        return null;
    }

    @Override
    public boolean needsSectionHeader() {
        return false;
    }
}
