package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

import java.util.HashSet;
import java.util.Set;

/**
 * General framework of a bar graph.
 * A {@link GraphView} extension that displays a GraphData object as a bar graph.
 * Uses {@link BarData} objects.
 * <p/>
 * Controls various graph elements:
 * <ul>
 * <li>Bar Data </li>
 * <li>Bar Style </li>
 * <li>Transparency and color of Bars, Warning Lines and Base Line</li>
 * </ul>
 */

public final class BarGraphView extends GraphView {
    //The wrapper object contains the data.
    private BarData _barData;

    /**
     * Reused across draws. init is called on it at the start of every onDraw.
     */
    private final BarCanvasHelper _canvasHelper = new BarCanvasHelper();

    private double _rawMinY;
    private double _rawMaxY;
    private boolean _yRangeReset;

    private final Set<GraphText> _yTexts = new HashSet<>();

    private BarStyle _barStyle = BarStyle.LARGE;

    private int _barAlpha = getResources().getInteger(R.integer.wp_graph_bar_alpha);
    private int _rectAlpha = getResources().getInteger(R.integer.wp_graph_warning_alpha);
    @ColorInt
    private int _baseLineColor = getResources().getColor(R.color.wp_graph_bar_base_line);
    @ColorInt
    private int _warningRectColor = getNormalColor();
    private boolean _drawWarningRect = true;

    public BarGraphView(Context context) {
        super(context);
    }

    public BarGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets up the data for this bar graph.
     * <p/>
     * All the setup for this bar graph is done through the data object.
     */
    public void setupBarData(@NonNull BarData data) {
        // The array is copied, so later changes to the caller's array don't reach this graph, but
        // the GraphText entries are still shared with it.
        _barData = new BarData(data);
    }

    /**
     * Sets up the Y range for this graph. If set, the graph's Y range will be between the lower and higher value.
     * Otherwise, it will be defined by the data points.
     */
    public void setYRange(double minY, double maxY) {
        // Arguments may come in either order: (10, 2) gives min 2 and max 10. The flag is never
        // cleared, so the range is applied on every later draw.
        _rawMinY = Math.min(minY, maxY);
        _rawMaxY = Math.max(minY, maxY);
        _yRangeReset = true;
    }

    /**
     * Adds a y text to the view. Only texts within the Y range are drawn.
     */
    public void addYText(@NonNull GraphText text) {
        _yTexts.add(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // First, make sure the graph data has been set.
        if (_barData == null || getLogicalWidth() <= 0 || getLogicalHeight() <= 0) {
            // Drawing before setupBarData, or before a positive logical size is set, fails here
            // instead of drawing.
            throw new IllegalArgumentException("Graph data or logical width or height were not set up correctly.");
        }

        int w = getWidth();
        int h = getHeight();

        // Set up the canvas helper to have all the necessary data for this graph.
        _canvasHelper.init(_barData, w, h, getLogicalWidth(), getLogicalHeight(),
                getLogicalPaddingLeft(), getLogicalPaddingRight(), getLogicalPaddingTop(), getLogicalPaddingBottom());

        // Confirm if we have set a manual y range
        if (_yRangeReset) {
            // A negative manual minimum is ignored unless the data has a negative value.
            _canvasHelper.setMinY(_rawMinY);
            _canvasHelper.setMaxY(_rawMaxY);
        }

        // Runs after the manual range, so warning bounds are applied on top of it.
        applyWarningYRangeToMinMax();

        // Draw the background
        canvas.drawColor(getCanvasBackgroundColor());

        // Draw the set graph.
        drawBarGraph(canvas);

        // Draws the text on the graph if we are actually wanting to draw text.
        if (isDrawText()) {
            drawGraphYText(canvas);
            drawGraphXText(canvas);
        }
    }

    /**
     * Gets the ratio of position toward the entire graph between 0 and 1.
     *
     * @param x The x-value of the point you are interested in in logical terms.
     * @return The ratio of position in the entire graph between 0-1.
     */
    public double getRatioOfPosition(float x) {
        return _canvasHelper.getRatioOfPosition(x);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public boolean isDrawWarningRect() { return _drawWarningRect; }

    public void setDrawWarningRect(boolean drawWarningRect) { _drawWarningRect = drawWarningRect; }

    public int getRectAlpha() {
        return _rectAlpha;
    }

    public void setRectAlpha(int rectAlpha) {
        // Values outside 0..255 are ignored and the previous alpha is kept.
        if (0 <= rectAlpha && rectAlpha <= 255) {
            _rectAlpha = rectAlpha;
        }
    }

    @ColorInt
    public int getBaseLineColor() {
        return _baseLineColor;
    }

    public void setBaseLineColor(@ColorInt int baseLineColor) {
        _baseLineColor = baseLineColor;
    }

    @ColorInt
    public int getWarningRectColor() {
        return _warningRectColor;
    }

    public void setWarningRectColor(@ColorInt int warningRectColor) {
        _warningRectColor = warningRectColor;
    }

    public int getBarAlpha() {
        return _barAlpha;
    }

    public void setBarAlpha(int alpha) {
        if (0 <= alpha && alpha <= 255) {
            _barAlpha = alpha;
        }
    }

    public BarStyle getBarStyle() {
        return _barStyle;
    }

    public void setBarStyle(final BarStyle barStyle) {
        _barStyle = barStyle;
    }

    private void drawBarGraph(Canvas canvas) {
        if (isDrawWarningRect()) {
            if (_barData.isWarningMaxYSet() || _barData.isWarningMinYSet()) {
                // With only one bound set, the band reaches the current axis minimum or maximum on
                // the other side.
                double rectMinY = _barData.isWarningMinYSet() ? _barData.getWarningMinY() : _canvasHelper.getRawMinY();
                double rectMaxY = _barData.isWarningMaxYSet() ? _barData.getWarningMaxY() : _canvasHelper.getRawMaxY();

                drawRectLogical(canvas,
                        //Since we extend between the y values, not the x values, we are concerned with the whole width.
                        getLogicalPaddingLeft(), _canvasHelper.rawYToLogicalY(rectMaxY),
                        getLogicalPaddingLeft() + _canvasHelper.getDrawingAreaLogicalWidth(), _canvasHelper.rawYToLogicalY(rectMinY));
            }
        }

        drawBaseLine(canvas);

        int barCount = _barData.size();
        for (int i = 0; i < barCount; i++) {
            double rawValue = _barData.getRawValue(i);

            //Zero values are not drawn.
            if (GraphicsUtil.isZero(rawValue)) { continue; }

            // Each bar sits in the middle of an equal slot. With 4 bars, drawing width 100 and
            // left padding 10, bar 0 is at 22.5 and bar 3 at 97.5.
            double barCenter = (i + 0.5) / barCount * _canvasHelper.getDrawingAreaLogicalWidth() + getLogicalPaddingLeft();

            @ColorInt final int colorRes;
            boolean abnormal = _barData.isAbnormal(rawValue);
            if (abnormal) {
                colorRes = getAbnormalColor();
            } else {
                colorRes = getNormalColor();
            }

            //Draw the bar, the height is the rawValue.
            drawBar(canvas, barCenter, _canvasHelper.rawYToLogicalY(rawValue)
                    , rawValue > 0, colorRes);
        }
    }

    private void drawBaseLine(Canvas canvas) {
        double left = getLogicalPaddingLeft();
        double y = _canvasHelper.rawYToLogicalY(0);
        double right = getLogicalPaddingLeft() + _canvasHelper.getDrawingAreaLogicalWidth();
        drawLineLogical(canvas, left, y, right, y, getBaseLineColor());
    }

    private void drawLineLogical(Canvas canvas, double startX, double startY, double stopX, double stopY, @ColorInt int colorInt) {
        getGraphPaint().setColor(colorInt);
        canvas.drawLine(_canvasHelper.logicalXToDeviceX(startX), _canvasHelper.logicalYToDeviceY(startY),
                _canvasHelper.logicalXToDeviceX(stopX), _canvasHelper.logicalYToDeviceY(stopY),
                getGraphPaint());
    }

    private void drawRectLogical(Canvas canvas, double startX, double startY, double stopX, double stopY) {
        getGraphPaint().setColor(getWarningRectColor());
        // Paint.setColor also replaces the alpha, so the alpha has to be set after the color.
        getGraphPaint().setAlpha(getRectAlpha());
        canvas.drawRect(_canvasHelper.logicalXToDeviceX(startX), _canvasHelper.logicalYToDeviceY(startY),
                _canvasHelper.logicalXToDeviceX(stopX), _canvasHelper.logicalYToDeviceY(stopY),
                getGraphPaint());
    }

    //Draw a Bar with the center of columnCenter, reaching from zero to logicalY.
    private void drawBar(Canvas canvas, double columnCenter, double logicalY,
                         boolean aboveZero, @ColorInt int aColor) {
        getGraphPaint().setColor(aColor);
        getGraphPaint().setStyle(Paint.Style.FILL);
        // Must follow setColor, which would overwrite this alpha.
        getGraphPaint().setAlpha(getBarAlpha());
        double columnLogicalWidth = getLogicalBarWidth();

        final float left = _canvasHelper.logicalXToDeviceX(columnCenter - columnLogicalWidth / 2);
        // For a positive bar the value end is the top edge and the zero line the bottom. A
        // negative bar swaps them.
        final float top = aboveZero ? _canvasHelper.logicalYToDeviceY(logicalY) : _canvasHelper.rawYToDeviceY(0);
        final float right = _canvasHelper.logicalXToDeviceX(columnCenter + columnLogicalWidth / 2);
        final float bottom = aboveZero ? _canvasHelper.rawYToDeviceY(0) : _canvasHelper.logicalYToDeviceY(logicalY);

        canvas.drawRect(left, top, right, bottom, getGraphPaint());

        //Draw a solid line at the end of the bar away from zero.
        getGraphPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        // The end line is opaque regardless of bar alpha. The paint is shared, so this style and
        // alpha remain for later draws that don't reset them.
        getGraphPaint().setAlpha(255);
        if (aboveZero) {
            canvas.drawLine(left, top, right, top, getGraphPaint());
        } else {
            canvas.drawLine(left, bottom, right, bottom, getGraphPaint());
        }
    }

    private void drawGraphYText(Canvas canvas) {
        // A zero Y span would divide by zero when placing the labels below.
        if (GraphicsUtil.isZero(_canvasHelper.getRawSpanY())) { return; }
        // Labels are centered in the left padding, or in the right padding when drawn on the
        // right.
        double x = isDrawTextOnLeft() ?
                getLogicalPaddingLeft() / 2
                : getLogicalPaddingLeft() + _canvasHelper.getDrawingAreaLogicalWidth()
                + getLogicalPaddingRight() / 2;

        // Works on a copy so the default labels added below never pile up in _yTexts. Defaults
        // appear only when no text was added: the warning bounds plus the axis max and min.
        final Set<GraphText> texts = new HashSet<>(_yTexts);
        if (texts.isEmpty()) {
            if (_barData.isWarningMinYSet()) {
                texts.add(new GraphText(_barData.getWarningMinY()));
            }

            if (_barData.isWarningMaxYSet()) {
                texts.add(new GraphText(_barData.getWarningMaxY()));
            }

            texts.add(new GraphText(_canvasHelper.getRawMaxY()));
            texts.add(new GraphText(_canvasHelper.getRawMinY()));
        }

        for (GraphText txt : texts) {
            double rawY = txt.getRawValue();
            // Labels outside the current Y range are skipped. Both ends are inclusive.
            if (rawY <= _canvasHelper.getRawMaxY() && rawY >= _canvasHelper.getRawMinY()) {
                double logicalYPos = getLogicalPaddingBottom();
                // With range 0 to 200, drawing height 80 and bottom padding 10, a label at 50 goes
                // to 10 + 50 / 200 * 80 = 30.
                logicalYPos += (rawY - _canvasHelper.getRawMinY()) / _canvasHelper.getRawSpanY()
                        * _canvasHelper.getDrawingAreaLogicalHeight();
                drawTextLogical(canvas, txt.getDisplayText(), x, logicalYPos, _canvasHelper);
            }
        }
    }

    //Draw the x Axis markers
    private void drawGraphXText(Canvas canvas) {
        int barCount = _barData.size();

        for (int i = 0; i < barCount; i++) {
            String text = _barData.getDisplayText(i);
            if (!StringUtils.isNullOrWhiteSpace(text)) {
                // Same slot centers as the bars. Labels sit halfway down the bottom padding, and
                // null or blank texts are not drawn.
                double xCenterBar = (i + 0.5) / barCount * _canvasHelper.getDrawingAreaLogicalWidth();
                drawTextLogical(canvas, text, getLogicalPaddingLeft() + xCenterBar, getLogicalPaddingBottom() / 2,
                        _canvasHelper);
            }
        }
    }

    private double getLogicalBarWidth() {
        // Slot width times the style ratio: drawing width 100, 4 bars and LARGE give 100 / 4 * 0.9
        // = 22.5.
        return (_canvasHelper.getDrawingAreaLogicalWidth() / _barData.size()) * _barStyle.ratioToBarWidth();
    }

    //If we have warning Max/Min, we should use them as current Max/Min if they are greater/smaller.
    private void applyWarningYRangeToMinMax() {
        if (_barData.isWarningMaxYSet()) {
            _canvasHelper.setMaxY(_barData.getWarningMaxY());
        }

        // A negative warning minimum goes through setMinY, so it is dropped unless the data has a
        // negative value.
        if (_barData.isWarningMinYSet()) {
            _canvasHelper.setMinY(_barData.getWarningMinY());
        }
    }

    /**
     * Bar width compared to Bar space.
     */
    public enum BarStyle {
        /**
         * Ratio of bar width to slot width. XLARGE fills the slot, so neighbouring bars touch.
         */
        XLARGE {
            @Override
            double ratioToBarWidth() {
                return 1;
            }
        }
        , LARGE {
            @Override
            double ratioToBarWidth() {
                return 0.9;
            }
        }
        , MEDIUM {
            @Override
            double ratioToBarWidth() {
                return 0.8;
            }
        }
        , SMALL {
            @Override
            double ratioToBarWidth() {
                return 0.7;
            }
        }
        , XSMALL {
            @Override
            double ratioToBarWidth() {
                return 0.6;
            }
        };

        abstract double ratioToBarWidth();
    }

}
