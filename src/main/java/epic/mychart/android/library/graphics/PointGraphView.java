package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import epic.mychart.android.library.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A view for drawing point graphs on Canvases.
 */
public class PointGraphView extends GraphView {
    private final PointCanvasHelper _canvasHelper = new PointCanvasHelper();
    /**
     * Field initializers run after the superclass constructor, so getContext() and getResources()
     * can be used here and in the fields below.
     */
    private String _yText = getContext().getString(R.string.wp_flowsheet_point_graph_entry);
    private final Set<GraphText> _xTexts = new HashSet<>();

    //Raw range of this graph.
    private double _rawMinX;
    private double _rawMaxX;
    private boolean _xRangeReset;

    //The data sets of this graph.
    private DataSet[] _dataSets;

    //Middle line.
    private boolean _drawMiddleLine = true;
    @ColorInt
    private int _middleLineColor = getResources().getColor(R.color.wp_graph_point_middle_line);

    //Point circle.
    @ColorInt
    private int _circleInnerColor = getCanvasBackgroundColor();
    /**
     * The radius is in device pixels, because drawPoint passes it straight to Canvas.drawCircle
     * without logical conversion.
     */
    private float _radius = getResources().getDimensionPixelSize(R.dimen.wp_graph_circle_radius);

    public PointGraphView(Context context) {
        super(context);
    }

    public PointGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Convenient method that parses the input graph data and draws the graphs onto the screen.
     *
     * @param canvas The canvas onto which the graphs are drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // setupDataSet and a positive logical width and height must come before the first draw;
        // without them drawing throws instead of showing an empty view.
        if (_dataSets == null || getLogicalWidth() <= 0 || getLogicalHeight() <= 0) {
            throw new IllegalArgumentException("Graph data or logical width or height were not set up correctly.");
        }

        //Helper method calls.
        int deviceWidth = this.getWidth();
        int deviceHeight = this.getHeight();
        // The helper is initialised again on every draw from the current view size, so its
        // conversions follow the latest layout.
        _canvasHelper.init(_dataSets, deviceWidth, deviceHeight, getLogicalWidth(), getLogicalHeight(), getLogicalPaddingLeft(),
                getLogicalPaddingRight(), getLogicalPaddingTop(), getLogicalPaddingBottom());

        //Override the computed X range with the one set through setXRange, if any.
        if (_xRangeReset) {
            // This must follow init so that the range from setXRange wins over the one computed
            // from the data. Once setXRange has been called, it applies to every later draw.
            _canvasHelper.setMinX(_rawMinX);
            _canvasHelper.setMaxX(_rawMaxX);
        }

        //Main sections of the graph.
        canvas.drawColor(getCanvasBackgroundColor());
        // Each step paints over the previous one, so the background comes first and the texts end
        // up above the points and the middle line.
        if (isDrawMiddleLine()) {
            drawMiddleLine(canvas);
        }
        drawPointGraph(canvas);

        //Draw Texts.
        if (isDrawText()) {
            drawXText(canvas);
            drawYText(canvas);
        }
    }

    /**
     * Setup the {@link epic.mychart.android.library.graphics.DataSet} of this graph.
     *
     * @param dataSets An array of {@link epic.mychart.android.library.graphics.DataSet} that user would like to plot on this PointGraphView.
     */
    public void setupDataSet(@NonNull DataSet[] dataSets) {
        // Only the array is copied and the DataSet objects stay shared with the caller. Later
        // changes to the caller's array don't reach this view, but changes to its DataSets do.
        _dataSets = Arrays.copyOf(dataSets, dataSets.length);
    }

    /**
     * Arguments may come in either order and the smaller one becomes the minimum. For example,
     * setXRange(10, 2) stores min 2 and max 10.
     */
    public void setXRange(double minX, double maxX) {
        _rawMinX = Math.min(minX, maxX);
        _rawMaxX = Math.max(minX, maxX);
        _xRangeReset = true;
    }

    /**
     * Converts the input device x into the corresponding raw x.
     *
     * @param deviceX    An x value based on the device measurement.
     * @return The corresponding raw x value.
     */
    public double deviceXToRawX(float deviceX) {
        // This uses the helper state from the most recent onDraw, so the result depends on the
        // size and range of the last draw.
        return _canvasHelper.deviceXToRawX(deviceX);
    }

    /**
     * @return The span of the x axis, in raw value.
     */
    public double getSpanX() {
        // Like deviceXToRawX, this reflects the most recent onDraw.
        return _canvasHelper.getRawSpanX();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    //Properties
    /**
     * Accessor method for {@link #_drawMiddleLine}.
     */
    public boolean isDrawMiddleLine() {
        return _drawMiddleLine;
    }

    /**
     * Mutator method for {@link #_drawMiddleLine}.
     *
     * @param drawMiddleLine boolean used to determine if the middle line is drawn.
     */
    public void setDrawMiddleLine(boolean drawMiddleLine) {
        _drawMiddleLine = drawMiddleLine;
    }

    /**
     * Accessor method for {@link #_middleLineColor}
     */
    @ColorInt
    public int getMiddleLineColor() {
        return _middleLineColor;
    }

    /**
     * Mutator method for {@link #_middleLineColor}
     * @param color The new color for the middle line.
     */
    public void setMiddleLineColor(@ColorInt int color) {
        _middleLineColor = color;
    }

    /**
     * Accessor method for {@link #_circleInnerColor}
     */
    @ColorInt
    public int getCircleInnerColor() {
        return _circleInnerColor;
    }

    /**
     * Mutator method for {@link #_circleInnerColor}
     * @param color The inner color of the circle drawn for the latest point.
     */
    public void setCircleInnerColor(@ColorInt int color) {
        _circleInnerColor = color;
    }

    /**
     * Accessor method for {@link #_radius}
     */
    public float getRadius() {
        return _radius;
    }

    /**
     * Mutator method for {@link #_radius}
     * @param radius The radius for data points. Values that are not positive are ignored.
     */
    public void setRadius(float radius) {
        if (radius > 0) {
            _radius = radius;
        }
    }

    /**
     * Adds an X value text for this PointGraphView.
     * @param xText An X value text of this PointGraphView to add.
     */
    public void addXText(@NonNull GraphText xText) {
        _xTexts.add(xText);
    }

    /**
     * Removes all X values texts of this PointGraphView.
     */
    public void clearXTexts() {
        _xTexts.clear();
    }

    /**
     * Accessor method for {@link #_yText}
     */
    public String getYText() {
        return _yText;
    }

    /**
     * Mutator method for {@link #_yText}
     */
    public void setYText(String yText) {
        _yText = yText;
    }

    /**
     * Draws the DataSets for this graph.
     *
     * @param canvas The canvas onto which the DataSets are plotted.
     */
    private void drawPointGraph(Canvas canvas) {
        if (DataSet.isDataSetsEmpty(_dataSets)) {
            return;
        }

        //Following line has to be done before draw the circle, so that the previous points are in the background.
        for (DataSet dataSet : _dataSets) {
            drawPoints(canvas, dataSet.getDataPoints());
            // An empty set has no last point to highlight.
            if (dataSet.isEmpty()) continue;
            // The highlighted point is the last one in list order, not necessarily the one with
            // the largest x.
            DataPoint lastDataPoint = dataSet.getDataPoints().get(dataSet.getDataPoints().size() - 1);
            drawCircle(canvas, lastDataPoint.getX(), lastDataPoint.getY(), getNormalColor());
        }
    }

    /**
     * Draws all points in the given list.
     *
     * @param canvas The canvas onto which the points are drawn.
     * @param points The list of points to be drawn.
     */
    private void drawPoints(Canvas canvas, List<DataPoint> points) {
        for (DataPoint point : points) {
            drawPoint(canvas, point.getX(), point.getY(), getNormalColor());
        }
    }

    /**
     * Draws a middle line that horizontally separates the height of this canvas into two.
     *
     * @param canvas The canvas onto which the middle line is drawn.
     */
    private void drawMiddleLine(Canvas canvas) {
        double startingX = getLogicalPaddingLeft();
        // Logical y counts up from the bottom, so the bottom padding is added. A drawing area 100
        // high with bottom padding 20 puts the line at 70.
        double y = _canvasHelper.getDrawingAreaLogicalHeight() / 2 + getLogicalPaddingBottom();
        double endingX = getLogicalPaddingLeft() + _canvasHelper.getDrawingAreaLogicalWidth();

        //Draw the line
        drawLineLogical(canvas, startingX, y, endingX, y, getMiddleLineColor());
    }

    /**
     * Draws the line from a logical point to another logical point in the canvas.
     *
     * @param canvas              The canvas onto which the line is drawn upon.
     * @param startLogicalX    The logical x coordinate of the start point.
     * @param startLogicalY    The logical y coordinate of the start point.
     * @param endLogicalX      The logical x coordinate of the end point.
     * @param endLogicalY      The logical y coordinate of the end point.
     * @param color               The color of the line.
     */
    private void drawLineLogical(Canvas canvas, double startLogicalX, double startLogicalY, double endLogicalX, double endLogicalY, @ColorInt int color) {
        getGraphPaint().setColor(color);
        canvas.drawLine(_canvasHelper.logicalXToDeviceX(startLogicalX), _canvasHelper.logicalYToDeviceY(startLogicalY), _canvasHelper.logicalXToDeviceX(endLogicalX), _canvasHelper.logicalYToDeviceY(endLogicalY), getGraphPaint());
    }

    /**
     * Draws a point from the raw x and y coordinates.
     *
     * @param radius radius of the point to be drawn.
     */
    private void drawPoint(Canvas canvas, double x, double y, @ColorInt int color, float radius) {
        getGraphPaint().setColor(color);
        canvas.drawCircle(_canvasHelper.rawXToDeviceX(x), _canvasHelper.rawYToDeviceY(y), radius, getGraphPaint());
    }

    /**
     * Draws a point from the raw x and y coordinates. Calls {@link #drawPoint(Canvas, double, double,
     * int, float)} but use default radius instead of the passed in one.
     *
     * @param color   The color of the point.
     */
    private void drawPoint(Canvas canvas, double x, double y, @ColorInt int color) {
        drawPoint(canvas, x, y, color, getRadius());
    }

    /**
     * Draw a circle that has an inner and outer layer from raw x and y coordinates.
     *
     * @param outerRadius         The radius of the outer layer.
     * @param innerRadius         The radius of the inner layer.
     */
    private void drawCircle(Canvas canvas, double x, double y, @ColorInt int color, float outerRadius, float innerRadius) {
        drawPoint(canvas, x, y, color, outerRadius);
        // The inner color defaults to the canvas background color read at construction, so the
        // last point shows as a ring.
        drawPoint(canvas, x, y, getCircleInnerColor(), innerRadius);
    }

    /**
     * Draw a default sized circle that has an inner and outer layer.
     *
     * @param color               The color of the outer layer.
     */
    private void drawCircle(Canvas canvas, double rawX, double rawY, @ColorInt int color) {
        // The outer layer is 1.5 times and the inner layer 0.5 times the default radius, so radius
        // 4 gives 6 and 2. The outer layer covers the plain point already drawn at radius 4.
        drawCircle(canvas, rawX, rawY, color, getRadius() * 1.5f, getRadius() * 0.5f);
    }

    /**
     * Draws the X values of all of this graphs point.
     * @param canvas The canvas onto which the X values are drawn.
     */
    private void drawXText(Canvas canvas) {
        if (DataSet.isDataSetsEmpty(_dataSets))
            return;

        int opaqueTextColor = getTextColor();

        //Draw the text.
        double logicalY = getLogicalPaddingBottom() / 2;
        // Labels sit halfway down the bottom padding. A HashSet has no fixed iteration order, and
        // GraphTexts equal by their equals method are kept once.
        Set<GraphText> xTexts = new HashSet<>(_xTexts);
        if (xTexts.isEmpty()) return;
        for (GraphText xText : xTexts) {
            double xValue = xText.getRawValue();
            // Both bounds are inclusive and come from the helper, so a range set through setXRange
            // applies here too.
            if (xValue > _canvasHelper.getRawMaxX() || xValue < _canvasHelper.getRawMinX())
                continue; //Only consider visible values.

            //Initialize variables and compute location.
            double logicalX = _canvasHelper.rawXToLogicalX(xValue);
            drawTextLogical(canvas, xText.getDisplayText(), opaqueTextColor, logicalX, logicalY, _canvasHelper);
        }
    }

    /**
     * Draws the Y text of this graph on the canvas.
     * @param canvas The canvas onto which the Y text is drawn.
     */
    private void drawYText(Canvas canvas) {
        //Do not draw when string is empty.
        if (GraphicsUtil.isNullOrWhiteSpace(_yText)) return;

        int opaqueTextColor = getTextColor();

        //Draw the text.
        double logicalX;
        if (isDrawTextOnLeft()) {
            // The text is centred in the left padding, so padding 40 gives x = 20.
            logicalX = getLogicalPaddingLeft() / 2;
        } else {
            // The text is centred in the right padding, so left padding 40, drawing width 200 and
            // right padding 30 give x = 255.
            logicalX = getLogicalPaddingLeft() + _canvasHelper.getDrawingAreaLogicalWidth() + getLogicalPaddingRight() / 2;
        }
        double logicalY = _canvasHelper.getDrawingAreaLogicalHeight() / 2 + getLogicalPaddingBottom();
        drawTextLogical(canvas, _yText, opaqueTextColor, logicalX, logicalY, _canvasHelper);
    }
}
