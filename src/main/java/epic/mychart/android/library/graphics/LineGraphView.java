package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import epic.mychart.android.library.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A custom graph View that draws a line graph.
 */
public class LineGraphView extends GraphView {
    /**
     * Reused across draws and set up again at the start of every onDraw, so any bounds it holds
     * come from the current data sets and ranges.
     */
    @NonNull private final LineCanvasHelper _canvasHelper = new LineCanvasHelper();

    @NonNull private final Set<GraphText> _yTexts = new HashSet<GraphText>();
    @NonNull private final Set<GraphText> _xTexts = new HashSet<GraphText>();

    private double _rawMinX;
    private double _rawMaxX;
    private double _rawMinY;
    private double _rawMaxY;
    /**
     * Once set by setXRange or setYRange these flags stay true, so an explicit range is applied
     * again on every later draw.
     */
    private boolean _xRangeReset;
    private boolean _yRangeReset;
    private final Set<Double> _dashedLineValues = new HashSet<Double>();

    /**
     * Paint alpha runs from 0 to 255; setRectAlpha keeps this value unless the new one is in that
     * range.
     */
    private int _rectAlpha = getResources().getInteger(R.integer.wp_graph_warning_alpha);
    private boolean _drawWarningRect;

    @ColorInt protected int  _circleInnerColor = getCanvasBackgroundColor();
    @ColorInt protected int  _warningRectColor = getNormalColor();
    @ColorInt private int _dashedLineColor = getResources().getColor(R.color.wp_graph_line_dashed_line);
    private float _radius = getResources().getDimensionPixelSize(R.dimen.wp_graph_circle_radius);

    private DataSet[] _dataSets;

    public LineGraphView(Context context) {
        super(context);
    }

    public LineGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // setupDataSet and a positive logical width and height must be in place before the first
        // draw, or drawing throws.
        if (_dataSets == null || getLogicalWidth() <= 0 || getLogicalHeight() <= 0) {
            throw new IllegalArgumentException(
                "Graph data or logical width or height were not set up correctly.");
        }
        int deviceWidth = getWidth();
        int deviceHeight = getHeight();
        _canvasHelper.init(_dataSets, deviceWidth, deviceHeight, getLogicalWidth(),
                getLogicalHeight(), getLogicalPaddingLeft(), getLogicalPaddingRight(),
                getLogicalPaddingTop(), getLogicalPaddingBottom());

        // The explicit range is applied after init, so it goes through the same setters as the
        // bounds taken from the data.
        if (_xRangeReset) {
            _canvasHelper.setMinX(_rawMinX);
            _canvasHelper.setMaxX(_rawMaxX);
        }
        if (_yRangeReset) {
            _canvasHelper.setMinY(_rawMinY);
            _canvasHelper.setMaxY(_rawMaxY);
        }

        // Warning limits are applied after any explicit Y range, so they are the last values
        // passed to the Y bound setters.
        applyWarningYRangeToMinMax();

        // Order sets the layering: background, then dashed lines, then warning rectangles and
        // lines, then labels on top.
        canvas.drawColor(getCanvasBackgroundColor());
        drawDottedLines(canvas);
        drawLineGraph(canvas);
        if (isDrawText()) {
            drawYText(canvas);
            drawXText(canvas);
        }
    }

    public void setupDataSet(DataSet[] dataSets) {
        _dataSets = dataSets;
    }

    /**
     * Arguments may come in either order; setXRange(10, 2) stores 2 to 10.
     */
    public void setXRange(double min, double max) {
        this._rawMinX = Math.min(min, max);
        this._rawMaxX = Math.max(min, max);
        this._xRangeReset = true;
    }

    public void setYRange(double min, double max) {
        this._rawMinY = Math.min(min, max);
        this._rawMaxY = Math.max(min, max);
        this._yRangeReset = true;
    }

    /*
     * Gets the circle outer color based on whether it is abnormal or not
     * @param isAbnormal whether it's abnormal or not
     * @return the found color
     */
    @ColorInt
    public int getCircleOuterColor(boolean isAbnormal) {
        return  isAbnormal ? getAbnormalColor()
                : getNormalColor();
    }

    /**
     * Gets the line color based on whether is abnormal or not.
     * @param  isAbnormal whether it's abnormal or not
     * @return the line color
     */
    @ColorInt
    public int getLineColor(boolean isAbnormal) {
        return isAbnormal ? getAbnormalColor() : getNormalColor();
    }

    public double deviceXToRawX(float xCoordinate) {
        return _canvasHelper.deviceXToRawX(xCoordinate);
    }

    /**
     * Gets the span of the x values displayed in this graph.
     */
    public double getSpanX() {
        return _canvasHelper.getRawSpanX();
    }

    public double deviceYToRawY(float yCoordinate) {
        return _canvasHelper.deviceYToRawY(yCoordinate);
    }

    /**
     * Gets the span of the y values displayed in this graph.
     */
    public double getSpanY() {
        return _canvasHelper.getRawSpanY();
    }


    /*
     *  Returns the position of the specified point on the graph displayed on the screen as a
     *  value between 0 and 1. 0 means it is on the very left edge of the data graph. 1 means it is
     *  on the very right edge. 0.5 means it's in the middle.
     */
    public double getRatioOfPosition(float x) {
        return _canvasHelper.getRatioOfPosition(x);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public int getRectAlpha() {
        return _rectAlpha;
    }

    public void setRectAlpha(int alpha) {
        if (alpha >= 0 && alpha <= 255) {
            this._rectAlpha = alpha;
        }
    }

    public boolean isDrawWarningRect() {
        return _drawWarningRect;
    }

    public void setDrawWarningRect(boolean _drawWarningRect) {
        this._drawWarningRect = _drawWarningRect;
    }

    @ColorInt
    public int getCircleInnerColor() {
        return _circleInnerColor;
    }

    public void setCircleInnerColor(@ColorInt int _circleInnerColor) {
        this._circleInnerColor = _circleInnerColor;
    }

    @ColorInt
    public int getWarningRectColor() {
        return _warningRectColor;
    }

    public void setWarningRectColor(@ColorInt int _warningRectColor) {
        this._warningRectColor = _warningRectColor;
    }

    @ColorInt
    public int getDashedLineColor() {
        return _dashedLineColor;
    }

    public void setDashedLineColor(@ColorInt int _dashedLineColor) {
        this._dashedLineColor = _dashedLineColor;
    }

    public float getRadius() {
        return _radius;
    }

    public void setRadius(float radius) {
        // Zero or negative radii are ignored and the previous radius stays.
        if (radius > 0) {
            this._radius = radius;
        }
    }

    private void drawDottedLines(Canvas canvas) {
        if (_dashedLineValues.isEmpty()) {
            return;
        }

        // Iterates over a copy, so changes to the stored set during the loop cannot break the
        // iteration.
        for (double value : new HashSet<Double>(_dashedLineValues)) {
            // Values outside the current X bounds are skipped; values exactly on a bound are still
            // drawn.
            if (value > _canvasHelper.getRawMaxX() || value < _canvasHelper.getRawMinX()) {
                continue;
            }

            float deviceX = _canvasHelper.rawXToDeviceX(value);
            // The line runs from the bottom of the drawing area up through half of the top
            // padding.
            float deviceYStart = _canvasHelper.logicalYToDeviceY(getLogicalPaddingBottom());
            float deviceYEnd = _canvasHelper.logicalYToDeviceY(getLogicalPaddingBottom()
                    + _canvasHelper.getDrawingAreaLogicalHeight() + getLogicalPaddingTop() / 2);

            //Save the current path effect
            PathEffect oldPath = getGraphPaint().getPathEffect();

            //Draw dashed line
            getGraphPaint().setColor(_dashedLineColor);
            // Dash 20 pixels, gap 10 pixels, starting with a dash. The paint is shared with the
            // graph lines, so the old path effect must be put back or later lines would be dashed
            // too.
            final float[] intervals = new float[]{20.0f, 10.0f};
            final float phase = 0;
            getGraphPaint().setPathEffect(new DashPathEffect(intervals, phase));
            Path dashedLinePath = new Path();
            dashedLinePath.moveTo(deviceX, deviceYStart);
            dashedLinePath.lineTo(deviceX, deviceYEnd);
            canvas.drawPath(dashedLinePath, getGraphPaint());

            //Set the path back
            getGraphPaint().setPathEffect(oldPath);
        }
    }

    private void drawLineGraph(Canvas canvas) {
        if (DataSet.isDataSetsEmpty(_dataSets)) {
            return;
        }

        // Rectangles are drawn before any line so the lines show on top of them. A missing limit
        // falls back to the current Y bound, so the band reaches that edge.
        if (isDrawWarningRect()) {
            for (DataSet dataSet : _dataSets) {
                if (dataSet != null && (dataSet.isWarningMinYSet() || dataSet.isWarningMaxYSet())) {
                    double warningMinY = dataSet.isWarningMinYSet()
                            ? dataSet.getWarningMinY()
                            : _canvasHelper.getRawMinY();
                    double warningMaxY = dataSet.isWarningMaxYSet()
                            ? dataSet.getWarningMaxY()
                            : _canvasHelper.getRawMaxY();

                    double startX = getLogicalPaddingLeft();
                    // The top edge comes from the maximum limit and the bottom edge from the
                    // minimum.
                    double startY = _canvasHelper.rawYToLogicalY(warningMaxY);
                    double endX = _canvasHelper.getDrawingAreaLogicalWidth()
                            + getLogicalPaddingLeft();
                    double endY = _canvasHelper.rawYToLogicalY(warningMinY);
                    drawRectLogical(canvas, startX, startY, endX, endY);
                }
            }
        }

        for (DataSet dataSet : _dataSets) {
            if (dataSet == null) {
                continue;
            }
            // Sets with fewer than two points draw no lines but can still get the end circle.
            drawLines(canvas, dataSet.getDataPoints(),
                    dataSet.getWarningMaxY(), dataSet.isWarningMaxYSet(),
                    dataSet.getWarningMinY(), dataSet.isWarningMinYSet());

            // The circle marks the last point in list order, which is not checked to have the
            // largest x.
            if (!dataSet.isEmpty()) {
                DataPoint lastDataPoint = dataSet.getDataPoints().get(
                        dataSet.getDataPoints().size() - 1);
                //Draw a circle at the last data point
                this.drawCircle(canvas, lastDataPoint.getX(), lastDataPoint.getY(),
                        getCircleOuterColor(lastDataPoint.isAbnormal()));
            }
        }
    }

    private void drawLines(Canvas canvas, List<DataPoint> dataPoints,
                           double warningMaxY, boolean isWarningMaxYSet,
                           double warningMinY, boolean isWarningMinYSet) {
        for (int i = 1; i < dataPoints.size(); i++) {
            drawLine(canvas, dataPoints.get(i - 1), dataPoints.get(i),
                     warningMaxY, isWarningMaxYSet, warningMinY, isWarningMinYSet);
        }
    }

    /**
     * Colors one segment by the warning limits. Parts beyond a set limit use the abnormal color
     * and the rest the normal color.
     */
    private void drawLine(Canvas canvas, DataPoint dataPoint1, DataPoint dataPoint2,
                          double warningMaxY, boolean isWarningMaxYSet,
                          double warningMinY, boolean isWarningMinYSet
                        ) {
        // Puts the point with the smaller x first, so the crossing cases below need to handle only
        // left-to-right segments.
        if (dataPoint1.getX() > dataPoint2.getX()) {
            drawLine(canvas, dataPoint2, dataPoint1, warningMaxY, isWarningMaxYSet, warningMinY,
                    isWarningMinYSet);
            return;
        }
        // A flat segment takes its color from the first point's abnormal flag, not from the
        // limits.
        if (GraphicsUtil.isEqual(dataPoint1.getY(), dataPoint2.getY())) { // No slope case
            int color = dataPoint1.isAbnormal() ? getAbnormalColor() : getNormalColor();
            drawLine(canvas, dataPoint1.getX(), dataPoint1.getY(),
                    dataPoint2.getX(), dataPoint2.getY(), color);
            return;
        }

        if (isWarningMaxYSet && dataPoint1.getY() >= warningMaxY && dataPoint2.getY() >= warningMaxY) {
            drawLine(canvas, dataPoint1.getX(), dataPoint1.getY(),
                    dataPoint2.getX(), dataPoint2.getY(), getAbnormalColor());
            return;
        }

        if (isWarningMinYSet && dataPoint1.getY() <= warningMinY && dataPoint2.getY() <= warningMinY) {
            drawLine(canvas, dataPoint1.getX(), dataPoint1.getY(),
                    dataPoint2.getX(), dataPoint2.getY(), getAbnormalColor());
            return;
        }

        // The whole segment is normal only when both limits are set and both points lie between
        // them. With one limit set, the crossing logic below decides.
        if (isWarningMaxYSet && dataPoint1.getY() <= warningMaxY && dataPoint2.getY() <= warningMaxY
                && isWarningMinYSet && dataPoint1.getY() >= warningMinY && dataPoint2.getY() >= warningMinY) {
            drawLine(canvas, dataPoint1.getX(), dataPoint1.getY(),
                    dataPoint2.getX(), dataPoint2.getY(), getNormalColor());
            return;
        }

        double dp1x = dataPoint1.getX();
        double dp1y = dataPoint1.getY();
        double dp2x = dataPoint2.getX();
        double dp2y = dataPoint2.getY();
        double intercept;

        // Each crossing is found from the original endpoints. The abnormal piece is drawn, then
        // the matching end of the normal piece moves to the crossing. For (0,0) to (10,150) with
        // min 20 and max 100: abnormal (0,0)-(1.33,20), abnormal (10,150)-(6.67,100), normal
        // (1.33,20)-(6.67,100).
        if (isWarningMinYSet) {
            //catch the min line case
            intercept = getInterceptX(dataPoint1.getX(), dataPoint1.getY(),
                    dataPoint2.getX(), dataPoint2.getY(), warningMinY);
            // A negative intercept is taken as no crossing.
            if (intercept >= 0) {
                if (dataPoint1.getY() <= warningMinY && dataPoint2.getY() >= warningMinY) {
                    //Catches rightish slope
                    drawLine(canvas, dataPoint1.getX(), dataPoint1.getY(),
                            intercept, warningMinY, getAbnormalColor());
                    dp1x = intercept;
                    dp1y = warningMinY;
                } else if (dataPoint1.getY() >= warningMinY && dataPoint2.getY() <= warningMinY) {
                    //catches leftish slope
                    drawLine(canvas, dataPoint2.getX(), dataPoint2.getY(),
                            intercept, warningMinY, getAbnormalColor());
                    dp2x = intercept;
                    dp2y = warningMinY;
                }
            }
        }

        if (isWarningMaxYSet) {
            //catch the max line case
            intercept = getInterceptX(dataPoint1.getX(), dataPoint1.getY(),
                    dataPoint2.getX(), dataPoint2.getY(), warningMaxY);
            if (intercept >= 0) {
                if (dataPoint1.getY() >= warningMaxY
                        && dataPoint2.getY() <= warningMaxY) {
                    //Catches rightish slope
                    drawLine(canvas, dataPoint1.getX(), dataPoint1.getY(),
                            intercept, warningMaxY, getAbnormalColor());
                    dp1x = intercept;
                    dp1y = warningMaxY;
                } else if (dataPoint1.getY() <= warningMaxY
                        && dataPoint2.getY() >= warningMaxY) {
                    //catches leftish slope
                    drawLine(canvas, dataPoint2.getX(), dataPoint2.getY(),
                            intercept, warningMaxY, getAbnormalColor());
                    dp2x = intercept;
                    dp2y = warningMaxY;
                }
            }
        }

        // The part left after trimming at the crossings, or the whole segment if nothing was
        // trimmed.
        drawLine(canvas, dp1x, dp1y, dp2x, dp2y, getNormalColor());

    }

    private void drawLine(Canvas canvas, double startX, double startY,
            double stopX, double stopY, @ColorInt int color) {
        getGraphPaint().setColor(color);
        canvas.drawLine(_canvasHelper.rawXToDeviceX(startX),
                _canvasHelper.rawYToDeviceY(startY),
                _canvasHelper.rawXToDeviceX(stopX),
                _canvasHelper.rawYToDeviceY(stopY), getGraphPaint());
    }

    private void drawRectLogical(Canvas canvas, double startX, double startY,
            double stopX, double stopY) {
        getGraphPaint().setColor(getWarningRectColor());
        // Paint.setColor also sets alpha, so the alpha must come after the color. drawLine's
        // setColor later replaces this alpha.
        getGraphPaint().setAlpha(getRectAlpha());
        canvas.drawRect(_canvasHelper.logicalXToDeviceX(startX),
                _canvasHelper.logicalYToDeviceY(startY),
                _canvasHelper.logicalXToDeviceX(stopX),
                _canvasHelper.logicalYToDeviceY(stopY),
                getGraphPaint());
    }

    private void drawPoint(Canvas canvas, double x, double y, @ColorInt int color, float radius) {
        getGraphPaint().setColor(color);
        canvas.drawCircle(_canvasHelper.rawXToDeviceX(x),
                _canvasHelper.rawYToDeviceY(y), radius, getGraphPaint());
    }

    /**
     * Draws a circle at the given position with a radius.
     * @param canvas the canvas on which we draw
     * @param x the x position of the circle
     * @param y the y position of the circle
     * @param color the color of the circle
     * @param outerRadius the outer radius of the circle
     * @param innerRadius the inner radius of the circle
     */
    private void drawCircle(Canvas canvas, double x, double y, @ColorInt int color,
                            float outerRadius, float innerRadius) {
        drawPoint(canvas, x, y, color, outerRadius);
        drawPoint(canvas, x, y, getCircleInnerColor(), innerRadius);
    }

    /**
     * Draws a circle at the given position using outer and inner radii.
     * @param canvas the canvas on which we draw
     * @param x the x position of the circle
     * @param y the y position of the circle.
     * @param color the color of the circle
     */
    private void drawCircle(Canvas canvas, double x, double y, @ColorInt int color) {
        // The inner disc is drawn over the outer one, leaving a ring; with radius 8 the outer
        // radius is 12, the inner 4, and the ring 8 wide.
        this.drawCircle(canvas, x, y, color, getRadius() * 1.5f, getRadius() * 0.5f);
    }

    /**
     * Draws the given X texts on the graph
     * @param canvas the canvas on which we draw
     */
    private void drawXText(Canvas canvas) {
        if (DataSet.isDataSetsEmpty(_dataSets)) {
            return;
        }
        // Labels sit halfway down the bottom padding.
        double logicalYForText = getLogicalPaddingBottom() / 2;
        if (_xTexts.isEmpty()) {//Sanity
            return;
        }

        for (GraphText graphXText : new HashSet<GraphText>(_xTexts)) {
            double rawX = graphXText.getRawValue();
            if (rawX > _canvasHelper.getRawMaxX() || rawX < _canvasHelper.getRawMinX()) {
                continue;
            }
            drawTextLogical(canvas, graphXText.getDisplayText(),
                    _canvasHelper.rawXToLogicalX(rawX), logicalYForText, _canvasHelper);
        }
    }
    /**
     * Draws the Y texts onto the graph.
     * @param canvas the canvas on which we draw.
     */
    private void drawYText(Canvas canvas) {
        if (DataSet.isDataSetsEmpty(_dataSets)) {
            return;
        }
        double logicalXForText;

        // Labels are centered in the left padding or in the right padding.
        if (isDrawTextOnLeft()) {
            logicalXForText = getLogicalPaddingLeft() / 2;
        } else {
            logicalXForText = getLogicalPaddingLeft()
                    + _canvasHelper.getDrawingAreaLogicalWidth()
                    + getLogicalPaddingRight() / 2;
        }

        // With no Y span there is only one value to show, so one label is drawn at mid height.
        if (GraphicsUtil.isZero(_canvasHelper.getRawSpanY())) {
            drawTextLogical(canvas,
                    GraphicsUtil.shortenDouble(_canvasHelper.getRawMinY()),
                    logicalXForText,
                    getLogicalPaddingBottom()
                            + _canvasHelper.getDrawingAreaLogicalHeight() / 2d,
                    _canvasHelper);
        } else {
            Set<GraphText> textsToDraw;

            // When no Y labels were added, each data set gives its warning limits as labels. A
            // missing limit uses the current Y bound.
            if (_yTexts.isEmpty()) {
                textsToDraw = new HashSet<GraphText>(_yTexts);
                // Initialize graph texts with data set warning maximum and minimum values
                for (DataSet dataSet : _dataSets) {
                    if (dataSet != null) {
                        boolean maxSet = false;
                        boolean minSet = false;

                        if (dataSet.isWarningMaxYSet()) {
                            GraphText maxText = new GraphText(dataSet.getWarningMaxY());
                            textsToDraw.add(maxText);
                            maxSet = true;
                        }
                        if (dataSet.isWarningMinYSet()) {
                            GraphText minText = new GraphText(dataSet.getWarningMinY());
                            textsToDraw.add(minText);
                            minSet = true;
                        }
                        if (!maxSet) {
                            textsToDraw.add(new GraphText(_canvasHelper.getRawMaxY()));
                        }
                        if (!minSet) {
                            textsToDraw.add(new GraphText(_canvasHelper.getRawMinY()));
                        }
                    }
                }
            } else {
                textsToDraw = new HashSet<GraphText>(_yTexts);
            }

            // Overlap is removed before the range check, so labels outside the bounds still count
            // when spacing is judged.
            textsToDraw = removeOverlap(textsToDraw);
            for (GraphText text : textsToDraw) {
                double rawY = text.getRawValue();
                if (rawY > _canvasHelper.getRawMaxY() || rawY < _canvasHelper.getRawMinY()) {
                    continue;
                }
                drawTextLogical(canvas, text.getDisplayText(), logicalXForText,
                        _canvasHelper.rawYToLogicalY(rawY), _canvasHelper);
            }
        }
    }

    /**
     * Remove overlapping texts from a set of {@link GraphText} by comparing
     * the difference between adjacent (heights) with the height of a
     * one graph text. If they overlap, the texts of the pair are removed,
     * except the lowest and the highest text.
     *
     * @param texts a set of text on the graph to be removed.
     * @return a new set of text with possible overlapped texts removed.
     */
    @NonNull
    private Set<GraphText> removeOverlap(@NonNull final Set<GraphText> texts) {
        // Two labels or fewer are kept as they are.
        if (texts.size() <= 2) {
            return new HashSet<GraphText>(texts);
        }
        List<GraphText> sortedTexts = new ArrayList<GraphText>(texts);
        // Sort the texts in ascending order
        Collections.sort(sortedTexts, new Comparator<GraphText>() {
            @Override
            public int compare(GraphText o1, GraphText o2) {
                // Values within GraphicsUtil's zero tolerance compare as equal.
                double result = o1.getRawValue() - o2.getRawValue();
                if (GraphicsUtil.isZero(result)) {
                    return 0;
                }else {
                    return (result > 0) ? 1 : -1;
                }
            }
        });
        // Calculate how many raw values in one text height
        double firstValue = sortedTexts.get(sortedTexts.size() - 1).getRawValue();
        double lastValue = sortedTexts.get(0).getRawValue();
        Paint.FontMetrics fontMetrics = getTextPaint().getFontMetrics();
        double textHeight = fontMetrics.descent - fontMetrics.ascent;
        float result = Math.abs(_canvasHelper.rawYToDeviceY(firstValue) - _canvasHelper.rawYToDeviceY(lastValue));
        double diff = firstValue - lastValue;
        // Turns one text height in pixels into raw units. 30 px of text over 300 px spanning 0 to
        // 100 gives 10 units.
        double oneTextHeightOfRawValue = textHeight / result * diff;
        // Remove texts of each adjacent pair that are closer than one text height
        for (int i = sortedTexts.size() - 2; i >= 0; --i) {
            double higherValue = sortedTexts.get(i).getRawValue();
            double lowerValue = sortedTexts.get(i + 1).getRawValue();
            if (Math.abs(higherValue - lowerValue) < oneTextHeightOfRawValue) {
                // Remove overlapped one but leave the first and the last text to draw
                if (i + 1 != sortedTexts.size() - 1) {
                    sortedTexts.remove(i + 1);
                }
                if (i != 0) {
                    sortedTexts.remove(i);
                }
            }
        }
        return new HashSet<GraphText>(sortedTexts);
    }

    /**
     * Add an x-text
     * @param text the x-text to add
     */
    public void addXText(@NonNull GraphText text) {
        _xTexts.add(text);
    }

    public void clearXTexts() {
        _xTexts.clear();
    }

    /**
     * Adds a dashed line to be drawn at the specified X value.
     * @param xValue the X value to draw the line at.
     */
    public void addDashedLineValue(double xValue) {
        _dashedLineValues.add(xValue);
    }

    public void clearDashedLineValues() {
        _dashedLineValues.clear();
    }

    /**
     * Add a y-text
     * @param text the y-text to add
     */
    public void addYText(@NonNull GraphText text) {
        _yTexts.add(text);
    }

    public void clearYTexts() {
        _yTexts.clear();
    }

    /**
     * Returns the x at which the segment reaches y, interpolated from its lower end. Returns -1
     * for a flat segment and x1 for a vertical one. (0,50)-(10,150) at y=100 gives 5.
     */
    private double getInterceptX(double x1, double y1, double x2, double y2, double y) {
        if (GraphicsUtil.isEqual(y1, y2)) {
            return -1;
        } else if (GraphicsUtil.isEqual(x1, x2)) {
            return x1;
        }

        double knownX = x1;
        double knownY = y1;

        if (y1 >= y2) {
            knownX = x2;
            knownY = y2;
        }

        return knownX + (y - knownY) * (x2 - x1) / (y2 - y1);
    }

    /**
     * Every set limit is passed to the Y bound setters, so with several data sets each set's
     * limits are passed in array order. _dataSets is already checked to be non-null by onDraw.
     */
    private void applyWarningYRangeToMinMax() {
        for (DataSet dataSet : _dataSets) {
            if (dataSet == null) {
                continue;
            }
            if (dataSet.isWarningMaxYSet()) {
                _canvasHelper.setMaxY(dataSet.getWarningMaxY());
            }
            if (dataSet.isWarningMinYSet()) {
                _canvasHelper.setMinY(dataSet.getWarningMinY());
            }
        }
    }
}
