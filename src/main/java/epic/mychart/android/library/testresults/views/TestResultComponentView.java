package epic.mychart.android.library.testresults.views;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.UiUtil;

import java.text.NumberFormat;

/**
 * The graph view for an individual component within a Test Result Detail Page.
 * <p>
 * The progress of the drawing of this view is animatable through the animation progress field.  This is to be called from an
 * ObjectAnimator to 'grow' the graph onto the screen.
 */
public class TestResultComponentView extends View {
    /**
     * Minimum space outside of low & high limit
     */
    private static final double GRAPH_PERCENT_PADDING = 0.1;
    /**
     * Portion of the graph from one end up to the padding at the other end
     */
    private static final double GRAPH_VALUE_AREA = 1 - GRAPH_PERCENT_PADDING;
    /**
     * Minimum width of the normal range bar
     */
    private int _rangeMinimumWidth;

    private int _valueColor;
    /**
     * The value height
     */
    private int _valueHeight;

    /**
     * The value offest
     */
    private int _valueOffset;
    /**
     * The graph position top
     */
    private float _graphPositionTop;
    /**
     * The arrow size
     */
    private int _arrowSize;
    /**
     * The graph height
     */
    private int _graphHeight;
    /**
     * The range lable height
     */
    private int _rangeLabelHeight;
    /**
     * The range label offset
     */
    private int _rangeLabelOffset;

    /**
     * The component to render
     */
    private TestComponent _component;
    /**
     * Relative position of the low value
     */
    private float _lowRelativePosition;
    /**
     * Relative position of the high value
     */
    private float _highRelativePosition;
    /**
     * Relative position of the value
     */
    private float _valueRelativePosition;
    /**
     * Animation progress
     */
    private float _animationProgress;
    /**
     * Number Format
     */
    private NumberFormat _valueFormatter;
    /**
     * Number to start animating from
     */
    private double _beginValue;
    /**
     * Determines if we should modify the drawing for right to left languages
     */
    private boolean _isRTL;

    /**
     * Paint for text value(s)
     */
    private TextPaint _valuePaint;
    /**
     * Paint for low/high value(s)
     */
    private TextPaint _rangeLabelPaint;
    /**
     * Absolute (x-position) positioning of low label within the view
     */
    private float _lowLabelAbsolutePositionX;
    /**
     * Absolute (x-position) positioning of high label within the view
     */
    private float _highLabelAbsolutePositionX;
    /**
     * Positioning of shared low high label as '-' separated within the graph.  -1 denotes that it should not be displayed as a combined string.
     */
    private float _lowHighLabelAbsolutePositionX;
    /**
     * Paint for the normal portion of the graph
     */
    private Paint _graphNormalPaint;
    /**
     * Paint for the abnormal portion of the graph
     */
    private Paint _graphAbnormalPaint;

    /**
     * Path to draw the value arrow with
     */
    private Path _arrowPath;
    /**
     * Copy of the arrow point path to draw from
     */
    private final Path _arrowPathOffset = new Path();
    /**
     * The display text bounds
     */
    private final Rect _displayTextBounds = new Rect();

    /**
     * Constructs a new TestResultComponentView with the specified Context and
     * AttributeSet.
     *
     * @param context  The Context the view is running in, through
     *                 which it can access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may either be
     *                 an attribute resource, containing a reference to a style resource
     *                 that supplies default values for the view, or can be a direct style
     *                 resource id.
     */
    public TestResultComponentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context);
    }

    /**
     * Constructs a new TestResultComponentView with the specified Context and
     * AttributeSet.
     *
     * @param context  The Context the view is running in, through
     *                 which it can access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may either be
     *                 an attribute resource, containing a reference to a style resource
     *                 that supplies default values for the view, or can be a direct style
     *                 resource id.
     * @param defStyleRes A resource identifier of a style resource that
     *        supplies default values for the view, used only if
     *        defStyleAttr is 0 or can not be found in the theme. Can be 0
     *        to not look for defaults.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TestResultComponentView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize(context);
    }

    /**
     * Constructs a new TestResultComponentView with the specified Context.
     *
     * @param context The Context the view is running in, through
     *                which it can access the current theme, resources, etc.
     */
    public TestResultComponentView(Context context) {
        this(context, null, 0);
    }

    /**
     * Constructs a new TestResultComponentView with the specified Context and
     * AttributeSet.
     *
     * @param context The Context the view is running in, through
     *                which it can access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public TestResultComponentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Initializes common resources and references
     *
     * @param context Context relative to the view.
     */
    private void initialize(Context context) {
        _isRTL = false;

        Resources resources = context.getResources();
        _arrowSize = (int)resources.getDimension(R.dimen.wp_testdetail_component_graph_arrow_height);
        _graphHeight = (int)resources.getDimension(R.dimen.wp_testdetail_component_graph_bar_height);
        _rangeMinimumWidth = (int)resources.getDimension(R.dimen.wp_testdetail_component_graph_range_minimum_width);


        _valuePaint = UiUtil.getPaintFromTextStyle(context, R.style.WP_Text_Headline);
        _valuePaint.setTextAlign(Paint.Align.CENTER);

        // The style's original colour is kept so a normal value can restore it after an abnormal
        // one has recoloured the shared paint.
        _valueColor = _valuePaint.getColor();

        Paint.FontMetricsInt metrics = _valuePaint.getFontMetricsInt();
        // ascent is negative, so -ascent is the baseline distance from the top. Text drawn at that
        // y value has its top at 0.
        _valueHeight = metrics.descent - metrics.ascent;
        _valueOffset = -metrics.ascent;

        _rangeLabelPaint = UiUtil.getPaintFromTextStyle(context, R.style.WP_Text_Caption);
        _rangeLabelPaint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetricsInt metricsSmall = _rangeLabelPaint.getFontMetricsInt();
        _rangeLabelHeight = metricsSmall.descent - metricsSmall.ascent;
        _rangeLabelOffset = -metricsSmall.ascent;

        // The bar starts below the value text and the arrow.
        _graphPositionTop = _valueHeight + _arrowSize;
        _graphNormalPaint = UiUtil.getPaintFromColorResource(context, R.color.wp_ComponentGraphNormalColor);
        _graphNormalPaint.setStyle(Paint.Style.FILL);
        _graphAbnormalPaint = UiUtil.getPaintFromColorResource(context, R.color.wp_abnormal_background_color);
        _graphAbnormalPaint.setStyle(Paint.Style.FILL);

        _arrowPath = new Path();
        // A triangle pointing down with its tip at (0,0) and its base arrowSize above, 2 *
        // arrowSize wide. Offsetting it puts the tip on the bar's top edge.
        _arrowPath.moveTo(0, 0);
        _arrowPath.lineTo(_arrowSize, -_arrowSize);
        _arrowPath.lineTo(-_arrowSize, -_arrowSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until setComponent has been called.
        if(_component == null)
            return;

        int drawingWidth = getMeasuredWidth();
        float lowXAbsolute = getHorizontalDistanceAdjustedForRTL(drawingWidth, _lowRelativePosition * drawingWidth);
        float highXAbsolute = getHorizontalDistanceAdjustedForRTL(drawingWidth, _highRelativePosition * drawingWidth);
        // Only the value position scales with progress, so the arrow slides out from the start
        // edge while the range bar stays fixed.
        float valueXAbsolute = getHorizontalDistanceAdjustedForRTL(drawingWidth, _valueRelativePosition * drawingWidth * _animationProgress);

        // Widen a narrow normal range on both sides. Integer halves apply, so a minimum of 15 adds
        // 7 per side: a 4 px range becomes 18 px.
        if( (highXAbsolute - lowXAbsolute) < _rangeMinimumWidth)
        {
            lowXAbsolute-= _rangeMinimumWidth / 2;
            highXAbsolute += _rangeMinimumWidth / 2;
        }

        // Draw text value and pointer
        String componentValue;
        // At full progress the component's own string is drawn unchanged. Before that, an
        // interpolated number is drawn. Example: begin 2, value 10, progress 0.5 draws 6 with the
        // value's decimal places.
        if( _animationProgress == 1)
            componentValue = _component.getValue();
        else
        {
            // get a partially animated string for drawing the value text.
            double numericValue = _component.getNumericValue();
            double numericValueCurrent = ((numericValue - _beginValue) * _animationProgress) + _beginValue;
            componentValue = _valueFormatter.format(numericValueCurrent);
        }

        _valuePaint.getTextBounds(componentValue, 0, componentValue.length(), _displayTextBounds);
        int halfValueWidth = (_displayTextBounds.right - _displayTextBounds.left) / 2;

        // Clamp the text centre so the whole text stays inside the view. The arrow below still
        // uses the unclamped x.
        float boundedValueXAbsolute = Math.max(Math.min(valueXAbsolute, drawingWidth - halfValueWidth), halfValueWidth);

        canvas.drawText(componentValue, boundedValueXAbsolute, _valueOffset, _valuePaint);

        // draw the pointer from the bottom of the graph to the value
        _arrowPath.offset(valueXAbsolute, _graphPositionTop, _arrowPathOffset);
        canvas.drawPath(_arrowPathOffset, _valuePaint);

        // draw graph
        canvas.drawRect(0, _graphPositionTop, drawingWidth, _graphPositionTop + _graphHeight, _graphAbnormalPaint);
        canvas.drawRect(Math.min(lowXAbsolute, highXAbsolute), _graphPositionTop, Math.max(lowXAbsolute, highXAbsolute), _graphPositionTop + _graphHeight, _graphNormalPaint);

        // draw low high
        if(_lowHighLabelAbsolutePositionX > -1 )
            canvas.drawText(_component.getDisplayRange(), _lowHighLabelAbsolutePositionX, _graphPositionTop + _graphHeight + _rangeLabelOffset, _rangeLabelPaint);
        else
        {
            canvas.drawText(_component.getLow(), _lowLabelAbsolutePositionX, _graphPositionTop + _graphHeight + _rangeLabelOffset, _rangeLabelPaint);
            canvas.drawText(_component.getHigh(), _highLabelAbsolutePositionX, _graphPositionTop + _graphHeight + _rangeLabelOffset, _rangeLabelPaint);
        }
    }

    /**
     * Sets the component view to render.
     * @param component Test Component to render from.
     * @param animate Whether to animate the graph when the component changes.
     */
    public void setComponent(TestComponent component, boolean animate)
    {
        _component = component;
        _valueFormatter = getNumberFormat(component);

        if(component.isAbnormal())
            _valuePaint.setColor(AndroidApi.getColor(getContext(), R.color.wp_abnormal));
        else
            _valuePaint.setColor(_valueColor);

        // pad the graph by half the range on each side, so the low-high range is the center half of the graph.
        double beginValue = component.getNumericLow();
        double endValue = component.getNumericHigh();
        double range = endValue - beginValue;

        double adjustedPadding = range / 2;
        beginValue -= adjustedPadding;
        endValue += adjustedPadding;
        double graphRange = endValue - beginValue;

        float relativePositionRawValue = (float)(component.getNumericValue() - beginValue) / (float)graphRange;

        // Stretch the high end so the value sits exactly at the start of the end padding.
        // graphRange works out to (value - begin) / 0.9, which makes the relative position 0.9.
        // Example: low 10, high 20, value 50 gives begin 5 and graphRange 50. The value lands at
        // 0.9, low at 0.1 and high at 0.3.
        if(relativePositionRawValue > (1 - GRAPH_PERCENT_PADDING))
        {
            // stretch the end of the graph so the value sits at the edge of the end padding
            graphRange = (component.getNumericValue() - (GRAPH_PERCENT_PADDING * beginValue)) / GRAPH_VALUE_AREA;
            graphRange = graphRange - beginValue;

            relativePositionRawValue = (float)(component.getNumericValue() - beginValue) / (float)(graphRange);
        }
        else if(relativePositionRawValue < GRAPH_PERCENT_PADDING)
        {
            // stretch the beginning of the graph so the value sits at the edge of the start padding
            beginValue = (component.getNumericValue() - (GRAPH_PERCENT_PADDING * endValue)) / GRAPH_VALUE_AREA;
            adjustedPadding = component.getNumericLow() - beginValue;
            graphRange = endValue - beginValue;

            relativePositionRawValue = (float)(component.getNumericValue() - beginValue) / (float)(graphRange);
        }

        // The animated number starts here, at the graph's start edge, so it counts up in step with
        // the arrow moving out from position 0.
        _beginValue = beginValue;

        _valueRelativePosition = relativePositionRawValue;
        // Positions are fractions of graphRange measured from beginValue. In the stretched
        // branches they no longer sit at 0.25 and 0.75.
        _lowRelativePosition = (float)(adjustedPadding) / (float)(graphRange);
        _highRelativePosition = (float)(adjustedPadding + range) / (float)(graphRange);
        // This does nothing until the view has a width; onSizeChanged repeats it later.
        measureRelativePositions();

        if(animate)
            doAnimation();
        else
        {
            _animationProgress = 1;
            invalidate();
        }
    }

    /**
     * Creates the number format for the given component displayable string.
     *
     * @param component The component
     * @return NumberFormat for the given component
     */
    private NumberFormat getNumberFormat(TestComponent component)
    {
        // Animated numbers use the same decimal places as the reported value string, for example
        // "4.50" gives 2.
        int fractionDigits = getFractionDigits(component);
        NumberFormat numberFormat = NumberFormat.getNumberInstance(LocaleUtil.getFormatterLocale());

        if(fractionDigits != -1)
        {
            // Setting both minimum and maximum keeps trailing zeros, so "4.50" does not shrink to
            // "4.5".
            numberFormat.setMaximumFractionDigits(fractionDigits);
            numberFormat.setMinimumFractionDigits(fractionDigits);
        }

        return numberFormat;
    }


    /**
     * Modified a 'screen' relative horizontal distance to an absolute horizontal distance.
     * This is used to map the distance to the same relative position from the left side of the device when rtl is enabled.
     *
     * @param parentWidth The screen's / view's width
     * @param distance The desired absolute distance from the view's start position (left if left -> right, right if right -> left)
     * @return The absolute horizontal distance
     */
    private float getHorizontalDistanceAdjustedForRTL(int parentWidth, float distance)
    {
        if(_isRTL)
            return parentWidth - distance;
        else
            return distance;
    }

    /**
     * Calculates the number of display digits of decimal places in the value of the displayable string
     *
     * @param component The component
     * @return the number of digits after the decimal point, or 0 if there is none
     */
    private int getFractionDigits(TestComponent component)
    {
        String value = component.getValue();
        // Only '.' counts as the separator, and every character after it is counted, for example
        // "12.345" gives 3.
        int decimalLocation = value.indexOf('.');
        if(decimalLocation == -1)
            return 0;

        return value.length() - (decimalLocation + 1);
    }

    /**
     * Animation Progress property setter for ObjectAnimator, which finds only public setters.
     *
     * @param animationProgress Sets the animation progress to use for the dawing.
     */
    public void setAnimationProgress(float animationProgress)
    {
        _animationProgress = animationProgress;

        // Redraw for each new progress value.
        invalidate();
    }

    /**
     * Performs a 'grow' animation on the view for this component.
     */
    private void doAnimation()
    {
        // Reset to 0 so frames drawn during the 50 ms start delay show the empty start state, not
        // the final one.
        _animationProgress = 0;
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "animationProgress", 0, 1.0f);

        // Grows over 500 ms, slowing toward the end.
        animator.setDuration(500);
        animator.setStartDelay(50);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width wants 0, so it takes whatever the parent spec allows. Height stacks the value
        // text, arrow, bar and range label, matching the drawing offsets in onDraw.
        setMeasuredDimension(
                resolveSizeAndState(0, widthMeasureSpec, 1),
                resolveSizeAndState(_rangeLabelHeight + _graphHeight + _valueHeight + _arrowSize, heightMeasureSpec, 1));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Label positions depend on the width, so they are recomputed on every size change.
        measureRelativePositions();
    }

    private void measureRelativePositions()
    {
        if(_component == null)//the view may be measured before a component is set.
            return;

        int drawingWidth = getMeasuredWidth();
        // With no width yet, every label would clamp to 0, so wait for a laid-out size.
        if(drawingWidth == 0)
            return;

        float lowPosition = _lowRelativePosition * drawingWidth;
        float highPosition = _highRelativePosition * drawingWidth;

        Rect textBounds = new Rect();
        String low = _component.getLow();
        String high = _component.getHigh();
        _rangeLabelPaint.getTextBounds(low, 0, low.length(), textBounds);
        int halfLowWidth = (textBounds.right - textBounds.left) / 2;

        _rangeLabelPaint.getTextBounds(high, 0, high.length(), textBounds);
        int halfHighWidth = (textBounds.right - textBounds.left) / 2;

        // Keep the low label from running past the start edge, and the high label past the end
        // edge below.
        if(lowPosition - halfLowWidth < 0)
            lowPosition = halfLowWidth;

        if(highPosition + halfHighWidth > drawingWidth)
            highPosition = drawingWidth - halfHighWidth;

        // When the low and high labels would overlap, draw one combined range label at the range
        // midpoint, clamped inside the view.
        if( (lowPosition + halfLowWidth) > (highPosition - halfHighWidth))
        {
            String displayRange = _component.getDisplayRange();
            _rangeLabelPaint.getTextBounds(displayRange, 0, displayRange.length(), textBounds);
            int halfRangeWidth = (textBounds.right - textBounds.left) / 2;

            float averageAbsoluteLocation = (_lowRelativePosition + _highRelativePosition) * drawingWidth / 2;

            _lowHighLabelAbsolutePositionX = Math.max(Math.min(averageAbsoluteLocation, drawingWidth - halfRangeWidth), halfRangeWidth);
            _lowLabelAbsolutePositionX = -1;
            _highLabelAbsolutePositionX = -1;
        }
        else
        {
            _lowHighLabelAbsolutePositionX = -1;
            // Positions are computed left to right, then mapped for right-to-left drawing.
            _lowLabelAbsolutePositionX = getHorizontalDistanceAdjustedForRTL(drawingWidth, lowPosition);
            _highLabelAbsolutePositionX = getHorizontalDistanceAdjustedForRTL(drawingWidth, highPosition);
        }
    }

}
