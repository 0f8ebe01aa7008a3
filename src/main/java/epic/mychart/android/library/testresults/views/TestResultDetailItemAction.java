package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import epic.mychart.android.library.springboard.BaseFeatureType;

/**
 * 
 * Card holding the action button of a test result, which writes a message about it to the doctor.
 *
 */

public class TestResultDetailItemAction extends TestResultDetailItemRow
{
    public TestResultDetailItemAction(Context context)
    {
        super(context);
    }

    public TestResultDetailItemAction(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Adds the button, labelled with the medical advice feature name, calling the given listener
     * when tapped.
     */
    public void populate(View.OnClickListener onClickListener)
    {
        Button button = new Button(getContext());
        button.setText(BaseFeatureType.GET_MEDICAL_ADVICE.getName(getContext()));
        button.setOnClickListener(onClickListener);
        addRow(button);
    }
}
