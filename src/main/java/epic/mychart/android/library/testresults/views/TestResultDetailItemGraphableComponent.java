package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.TestResultDisplayManager;

/**
 * A component view that contains a Test Result graph and appropriate labels and comments for the given component.
 */
public class TestResultDetailItemGraphableComponent extends RelativeLayout {
    /**
     * The component's unit/Name header view.
     */
    private TextView _nameUnits;
    /**
     * The component's abnormal icon view.
     */
    private ImageView _abnormalIcon;
    /**
     * The component's comments container view.
     */
    private FrameLayout _commentsContainer;
    /**
     * The component's graph view.
     */
    private TestResultComponentView _graph;

    /**
     * Determines if the graph has animated.
     */
    private boolean _hasAnimated;

    /**
     * Constructor for the creating a TestResultDetailItemGraphableComponent view.
     *
     * @param context The context for the view.
     */
    public TestResultDetailItemGraphableComponent(Context context) {
        super(context);
        commonInit();
    }

    /**
     * Constructor for the creating a TestResultDetailItemGraphableComponent view.
     *
     * @param context The context for the view.
     * @param attrs Attributes associated with the view.
     */
    public TestResultDetailItemGraphableComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    /**
     * Initializes objects that use common resources.
     */
    private void commonInit()
    {
        // Passing this as the root attaches the layout's children directly to this view, so
        // lookups on the returned view find them.
        View view = inflate(getContext(), getItemLayoutId(), this);
        _graph = (TestResultComponentView) view.findViewById(R.id.wp_testdetail_component_graph);
        _commentsContainer = (FrameLayout)view.findViewById(R.id.wp_testdetail_commentscontainer);
        _abnormalIcon = (ImageView)view.findViewById(R.id.wp_testdetail_abnormal_icon);
        _nameUnits = (TextView)view.findViewById(R.id.wp_testdetail_component_name_units);
        _hasAnimated = false;
    }

    /**
     * Populates the view with the component
     *
     * @param component The component to render
     */
    public void populate(TestComponent component)
    {
        // The accessibility description is built from the same component shown visually.
        setContentDescription(TestResultDisplayManager.makeContentDescription(getContext(), component));
        // Only the first populate animates. Later populates on the same view draw the final state
        // at once.
        _graph.setComponent(component, !_hasAnimated);
        _hasAnimated = true;

        _abnormalIcon.setVisibility(component.isAbnormal() ? View.VISIBLE : View.GONE);
        _nameUnits.setText(TestResultDisplayManager.getNameUnitsComponentHeaderString(getContext(), component));

        // HTML comments take precedence over plain-text comments. With neither, the comments
        // container is hidden.
        _commentsContainer.removeAllViews();
        _commentsContainer.setVisibility(VISIBLE);
        if (!StringUtils.isNullOrWhiteSpace(component.getHtmlComponentComments()))
            addWebView(component.getHtmlComponentComments());
        else if (!StringUtils.isNullOrWhiteSpace(component.getComponentComments()))
            addTextView(component.getComponentComments());
        else
            _commentsContainer.setVisibility(GONE);
    }

    /**
     * Grabs the resource id of the layout file which this view is to inflate.
     *
     * @return Layout Resource ID
     */
    private int getItemLayoutId() {
        return R.layout.wp_tes_test_detail_item_component_graph;
    }

    /**
     * Adds a WebView to the view if there are HTML comments.
     *
     * @param html HTML Component Comments
     */
    private void addWebView(String html) {
        InlineWebViewContainer webViewContainer = new InlineWebViewContainer(getContext());
        // Full width, with height following the loaded content.
        _commentsContainer.addView(webViewContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        webViewContainer.loadHtmlString(html);
    }

    /**
     * Adds text to the view if there are no HTML components.
     *
     * @param text Plain Text Component Comments
     */
    private void addTextView(String text) {
        TextView textView = new TextView(getContext());
        textView.setTextAppearance(getContext(), R.style.WP_Text_Body_Tertiary);
        // Aligning to the view start makes the text follow the layout direction, so it aligns
        // right in right-to-left locales.
        textView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        textView.setText(text);
        _commentsContainer.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
