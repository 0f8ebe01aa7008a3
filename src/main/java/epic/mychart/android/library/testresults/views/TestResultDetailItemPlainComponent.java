/*
 * Inflates a stacked layout into this view and shows one test component in it: an abnormal marker,
 * a name-and-units header, the value, the standard range and any comments. Both constructors run
 * commonInit, which caches the child views that populate later fills. populate hides each section
 * whose data is blank. For comments, HTML shown in an inline web view takes precedence over plain
 * text, and the chosen view is added to the comments frame. populate only hides sections and
 * appends a comment view, so it expects a freshly inflated instance.
 */
package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.TestResultDisplayManager;

/**
 * 
 * View containing Components without a secondary display name
 *
 */

public class TestResultDetailItemPlainComponent extends LinearLayout
{
    private ImageView _abnormalIcon;
    private TextView _nameUnits;
    private TextView _value;
    private TextView _rangeHeader;
    private TextView _range;
    private FrameLayout _commentsContainer;
    private RelativeLayout _valueContainer;
    private RelativeLayout _stdRangeContainer;

    public TestResultDetailItemPlainComponent(Context context)
    {
        super(context);
        commonInit();
    }

    public TestResultDetailItemPlainComponent(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        commonInit();
    }

    private  void commonInit()
    {
        // With this view passed as the root, the inflated layout is attached here and the root is
        // returned, so the lookups below search the inflated children.
        View layout = View.inflate(getContext(), getItemLayoutId(), this);
        _abnormalIcon = (ImageView)layout.findViewById(R.id.wp_testdetail_abnormal_icon);
        _nameUnits = (TextView)layout.findViewById(R.id.wp_testdetail_component_name_units);
        _value = (TextView)layout.findViewById(R.id.wp_testdetail_component_value);
        _rangeHeader = (TextView)layout.findViewById(R.id.wp_testdetail_component_stdrange_label);
        _range = (TextView)layout.findViewById(R.id.wp_testdetail_component_stdrange);
        _commentsContainer = (FrameLayout)layout.findViewById(R.id.wp_testdetail_commentscontainer);
        _valueContainer = (RelativeLayout)layout.findViewById(R.id.wp_testdetail_value_container);
        _stdRangeContainer = (RelativeLayout)layout.findViewById(R.id.wp_testdetail_stdrange_container);
    }

    public void populate(TestComponent component)
    {
        setContentDescription(TestResultDisplayManager.makeContentDescription(getContext(), component));

        // This is the only element whose visibility is set both ways; the other sections are only
        // ever hidden.
        _abnormalIcon.setVisibility(component.isAbnormal() ? VISIBLE : GONE);

        // Name + Units
        _nameUnits.setText(TestResultDisplayManager.getNameUnitsComponentHeaderString(getContext(), component));

        // Value Container
        if (!StringUtils.isNullOrWhiteSpace(component.getValue())) {
            // The raw value is used only for the blank check; the shown text is built by the
            // display manager.
            _value.setText(TestResultDisplayManager.getComponentValueString(getContext(), component));
        }
        else {
            // The whole value container is hidden, not just the value text, so nothing in that row
            // stays on screen.
            _valueContainer.setVisibility(GONE);
        }

        // Std Range
        if (!StringUtils.isNullOrWhiteSpace(component.getDisplayRange())) {
            // The range string is shown as given, with no extra formatting.
            _range.setText(component.getDisplayRange());
        }
        else {
            _stdRangeContainer.setVisibility(GONE);
        }

        // Comments container
        if (!StringUtils.isNullOrWhiteSpace(component.getHtmlComponentComments()))
        {
            // HTML comments win. When both HTML and plain comments are non-blank, only the web
            // view is added and the plain text is ignored.
            addWebView(component.getHtmlComponentComments());
        }
        else if (!StringUtils.isNullOrWhiteSpace(component.getComponentComments())) {
            addTextView(component.getComponentComments());
        } else {
            // The frame is hidden only when neither kind of comment has content.
            _commentsContainer.setVisibility(GONE);
        }

    }

    private int getItemLayoutId()
    {
        return R.layout.wp_tes_test_detail_item_component_stack;
    }

    private void addWebView(String source) {
        InlineWebViewContainer webViewContainer = new InlineWebViewContainer(getContext());
        // The comment spans the frame's width and its height wraps to the content.
        _commentsContainer.addView(webViewContainer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        webViewContainer.loadHtmlString(source);
    }

    private void addTextView(String source) {
        TextView textView = new TextView(getContext());
        // Plain comments use the tertiary body text style, aligned to the start of the view's
        // layout direction.
        textView.setTextAppearance(getContext(), R.style.WP_Text_Body_Tertiary);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        textView.setText(source);
        _commentsContainer.addView(textView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }
}
