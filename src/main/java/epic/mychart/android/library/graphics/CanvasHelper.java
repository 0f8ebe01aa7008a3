package epic.mychart.android.library.graphics;

/**
 * Helper class for mapping raw values onto an Android canvas.
 */
abstract class CanvasHelper {
    /**
     * Maps values through three spaces. Raw data values become logical units, placed inside the
     * padded drawing area. Logical units become device pixels, with y flipped so logical y grows
     * upward. init must run before any mapping, and raw bounds must then be fed in through the
     * setRawMin and setRawMax methods.
     */
    private int _canvasWidth;
    private  int _canvasHeight;
    private double _logicalWidth;
    private double _logicalHeight;
    private double _logicalPaddingLeft;
    private double _logicalPaddingRight;
    private double _logicalPaddingTop;
    private double _logicalPaddingBottom;

    /**
     * Raw bounds only ever widen as values are fed in. Each span is recomputed from its pair of
     * bounds and is never negative.
     */
    private double _rawMinX;
    private double _rawMaxX;
    private double _rawSpanX;
    private double _rawMinY;
    private double _rawMaxY;
    private double _rawSpanY;

    /**
     * Initializes this helper without any logical padding.
     *
     * @param canvasWidth   width on the android canvas
     * @param canvasHeight  height on the android canvas
     * @param logicalWidth  the logical width of the canvas
     * @param logicalHeight the logical height of the canvas
     */
    public void init(int canvasWidth, int canvasHeight, double logicalWidth, double logicalHeight) {
        // With zero padding the drawing area is the whole logical width and height.
        init(canvasWidth, canvasHeight, logicalWidth, logicalHeight, 0, 0, 0, 0);
    }

    /**
     * Initializes this helper with the given padding.
     *
     * @param canvasWidth          width on the android canvas
     * @param canvasHeight         height on the android canvas
     * @param logicalWidth         the logical width of the canvas
     * @param logicalHeight        the logical height of the canvas
     * @param logicalPaddingLeft   left side padding in logical units
     * @param logicalPaddingRight  right side padding in logical units
     * @param logicalPaddingTop    top padding in logical units
     * @param logicalPaddingBottom bottom padding in logical units
     */
    public void init(int canvasWidth, int canvasHeight, double logicalWidth, double logicalHeight, double logicalPaddingLeft,
                     double logicalPaddingRight, double logicalPaddingTop, double logicalPaddingBottom) {
        // Each setter throws IllegalArgumentException on a bad value. Fields assigned before the
        // throwing setter keep their new values, and the raw bounds are then not reset.
        setCanvasWidth(canvasWidth);
        setCanvasHeight(canvasHeight);
        setLogicalWidth(logicalWidth);
        setLogicalHeight(logicalHeight);
        setLogicalPaddingLeft(logicalPaddingLeft);
        setLogicalPaddingRight(logicalPaddingRight);
        setLogicalPaddingTop(logicalPaddingTop);
        setLogicalPaddingBottom(logicalPaddingBottom);
        // This discards the bounds of any earlier data, so the min and max setters must be called
        // again after every init.
        initRawMinAndMax();
    }

    /**
     * Sets the raw min & max-x & y coordinate values to the starting values.
     */
    private void initRawMinAndMax() {
        // These sentinels let the first value passed to each setter always win. For example,
        // setRawMinX(3) then setRawMaxX(7) gives min 3, max 7 and span 4.
        _rawMaxX = -Double.MAX_VALUE;
        _rawMinX = Double.MAX_VALUE;
        _rawMaxY = -Double.MAX_VALUE;
        _rawMinY = Double.MAX_VALUE;
    }

    /**
     * Returns the raw, unadjusted max-x value.
     *
     * @return the raw, unadjusted max-x value
     */
    double getRawMaxX() { return _rawMaxX; }

    /**
     * Sets the raw max-x value, if it is larger than the current one.
     *
     * @param rawMaxX the raw max-x value
     */
    void setRawMaxX(double rawMaxX) {
        // The bound can only grow. Narrowing the range takes a new init.
        if (_rawMaxX < rawMaxX) {
            _rawMaxX = rawMaxX;
            resetRawSpanX();
        }
    }

    /**
     * Returns the raw, unadjusted min-x value.
     *
     * @return the raw, unadjusted min-x value
     */
    double getRawMinX() { return _rawMinX; }

    /**
     * Sets the raw min-x value, if it is smaller than the current one.
     *
     * @param rawMinX the raw min-x value
     */
    void setRawMinX(double rawMinX) {
        // The bound can only shrink. Widening back out takes a new init.
        if (_rawMinX > rawMinX) {
            _rawMinX = rawMinX;
            resetRawSpanX();
        }
    }

    /**
     * Returns the raw, unadjusted max-y value.
     *
     * @return the raw, unadjusted max-y value
     */
    double getRawMaxY() { return _rawMaxY; }

    /**
     * Sets the raw max-y value, if it is larger than the current one.
     *
     * @param rawMaxY the raw max-y value
     */
    void setRawMaxY(double rawMaxY) {
        if (_rawMaxY < rawMaxY) {
            _rawMaxY = rawMaxY;
            resetRawSpanY();
        }
    }

    /**
     * Returns the raw, unadjusted min-y value.
     *
     * @return the raw, unadjusted min-y value
     */
    double getRawMinY() { return _rawMinY; }

    /**
     * Sets the raw min-y value, if it is smaller than the current one.
     *
     * @param rawMinY the raw min-y value
     */
    void setRawMinY(double rawMinY) {
        if (_rawMinY > rawMinY) {
            _rawMinY = rawMinY;
            resetRawSpanY();
        }
    }

    /**
     * Returns the x span of the series.
     *
     * @return the x span of the series
     */
    double getRawSpanX() { return _rawSpanX; }

    /**
     * Sets the x span of the series.
     *
     * @param rawSpanX the x span of the series
     */
    private void setRawSpanX(double rawSpanX) { _rawSpanX = rawSpanX > 0 ? rawSpanX : 0; }

    /**
     * Returns the y span of the series.
     *
     * @return the y span of the series
     */
    double getRawSpanY() { return _rawSpanY; }

    /**
     * Sets the y span of the series.
     *
     * @param rawSpanY the y span of the series
     */
    private void setRawSpanY(double rawSpanY) { _rawSpanY = rawSpanY > 0 ? rawSpanY : 0; }

    /**
     * Convenience method to reset/recalculate the raw X span.
     */
    private void resetRawSpanX() {
        // While only one x bound is set, the difference is hugely negative (7 - Double.MAX_VALUE).
        // setRawSpanX clamps it to 0, so the mappings treat the data as a single value.
        setRawSpanX(_rawMaxX - _rawMinX);
    }

    /**
     * Convenience method to reset/recalculate the raw Y span.
     */
    private void resetRawSpanY() {
        // Same clamping as the x span. With one y bound set, or min equal to max, the span is 0.
        setRawSpanY(_rawMaxY - _rawMinY);
    }

    /**
     * Returns the Android canvas width.
     *
     * @return the Android canvas width
     */
    public int getCanvasWidth() {
        return _canvasWidth;
    }

    /**
     * Sets Android canvas width.
     *
     * @param canvasWidth Android canvas width
     */
    private void setCanvasWidth(int canvasWidth) {
        // Both canvas sizes are divisors when converting device positions back to logical units.
        if (canvasWidth <= 0) {
            throw new IllegalArgumentException("Canvas width must be greater than zero.");
        }
        _canvasWidth = canvasWidth;
    }

    /**
     * Returns the Android canvas height.
     *
     * @return the Android canvas height
     */
    public int getCanvasHeight() {
        return _canvasHeight;
    }

    /**
     * Sets Android canvas height.
     *
     * @param canvasHeight Android canvas height
     */
    private void setCanvasHeight(int canvasHeight) {
        if (canvasHeight <= 0) {
            throw new IllegalArgumentException("Canvas height must be greater than zero.");
        }
        _canvasHeight = canvasHeight;
    }

    /**
     * Returns the logical width of the series.
     *
     * @return the logical width of the series
     */
    public double getLogicalWidth() {
        return _logicalWidth;
    }

    /**
     * Sets logical width of the series.
     *
     * @param logicalWidth logical width of the series
     */
    private void setLogicalWidth(double logicalWidth) {
        // Logical sizes are divisors in the logical-to-device mappings, so zero and negative
        // values are rejected.
        if (logicalWidth > 0) {
            _logicalWidth = logicalWidth;
        } else {
            throw new IllegalArgumentException("Logical width must be greater than zero.");
        }
    }

    /**
     * Returns the logical height of the series.
     *
     * @return the logical height of the series
     */
    public double getLogicalHeight() {
        return _logicalHeight;
    }

    /**
     * Sets logical height of the series.
     *
     * @param logicalHeight logical height of the series
     */
    private void setLogicalHeight(double logicalHeight) {
        if (logicalHeight > 0) {
            _logicalHeight = logicalHeight;
        } else {
            throw new IllegalArgumentException("Logical height must be greater than zero.");
        }
    }

    /**
     * Returns the logical padding for the left side of the series.
     *
     * @return the logical padding for the left side of the series
     */
    public double getLogicalPaddingLeft() {
        return _logicalPaddingLeft;
    }

    /**
     * Sets the logical padding for the left side of the series.
     *
     * @param logicalPaddingLeft logical padding for the left side of the series
     */
    private void setLogicalPaddingLeft(double logicalPaddingLeft) {
        // Zero padding is accepted; only negative padding throws.
        if (logicalPaddingLeft >= 0) {
            _logicalPaddingLeft = logicalPaddingLeft;
        } else {
            throw new IllegalArgumentException("Logical padding left must be greater than zero.");
        }
    }

    /**
     * Returns the logical padding for the right side of the series.
     *
     * @return the logical padding for the right side of the series
     */
    public double getLogicalPaddingRight() {
        return _logicalPaddingRight;
    }

    /**
     * Sets the logical padding for the right side of the series.
     *
     * @param logicalPaddingRight the logical padding for the right side of the series
     */
    private void setLogicalPaddingRight(double logicalPaddingRight) {
        if (logicalPaddingRight >= 0) {
            _logicalPaddingRight = logicalPaddingRight;
        } else {
            throw new IllegalArgumentException("Logical padding right must be greater than zero.");
        }
    }

    /**
     * Returns the logical padding for the top side of the series.
     *
     * @return the logical padding for the top side of the series
     */
    public double getLogicalPaddingTop() {
        return _logicalPaddingTop;
    }

    /**
     * Sets the logical padding for the top side of the series.
     *
     * @param logicalPaddingTop the logical padding for the top side of the series
     */
    private void setLogicalPaddingTop(double logicalPaddingTop) {
        if (logicalPaddingTop >= 0) {
            _logicalPaddingTop = logicalPaddingTop;
        } else {
            throw new IllegalArgumentException("Logical padding top must be greater than zero.");
        }
    }

    /**
     * Returns the logical padding for the bottom side of the series.
     *
     * @return the logical padding for the bottom side of the series
     */
    public double getLogicalPaddingBottom() {
        return _logicalPaddingBottom;
    }

    /**
     * Sets the logical padding for the bottom side of the series.
     *
     * @param logicalPaddingBottom the logical padding for the bottom side of the series
     */
    private void setLogicalPaddingBottom(double logicalPaddingBottom) {
        if (logicalPaddingBottom >= 0) {
            _logicalPaddingBottom = logicalPaddingBottom;
        } else {
            throw new IllegalArgumentException("Logical padding bottom must be greater than zero.");
        }
    }

    /**
     * Returns the location on the Android canvas that corresponds with the given raw value along the x-axis.
     *
     * @param xRaw the raw x value
     * @return the location on the Android canvas that corresponds with the given raw value along the x-axis
     */
    float rawXToDeviceX(double xRaw) {
        // Example: logical width 100, padding 10 on each side, canvas 400 px, raw x from 0 to 8.
        // Raw 4 maps to logical 4 / 8 * 80 + 10 = 50, then to device 50 / 100 * 400 = 200.
        return logicalXToDeviceX(rawXToLogicalX(xRaw));
    }

    /**
     * Returns the raw value that corresponds with the given deviceX coordinate along the x-axis.
     *
     * @param deviceX the deviceX value
     * @return the raw value that corresponds with the given deviceX coordinate along the x-axis
     */
    double deviceXToRawX(float deviceX) {
        // When the raw x span is 0, every device x maps back to the raw min x.
        return logicalXToRawX(deviceXToLogicalX(deviceX));
    }

    /**
     * Returns the location on the Android canvas that corresponds with the given raw value along the y-axis.
     *
     * @param yRaw the raw y value
     * @return the location on the Android canvas that corresponds with the given raw value along the y-axis
     */
    float rawYToDeviceY(double yRaw) {
        return logicalYToDeviceY(rawYToLogicalY(yRaw));
    }

    /**
     * Returns the raw value that corresponds with the given deviceY coordinate along the y-axis.
     *
     * @param deviceY the deviceY value
     * @return the raw value that corresponds with the given deviceY coordinate along the y-axis
     */
    double deviceYToRawY(float deviceY) {
        return logicalYToRawY(deviceYToLogicalY(deviceY));
    }

    /**
     * Returns the location on the Android canvas that corresponds with the given logical value along the x-axis.
     *
     * @param xLogical logical x value
     * @return the location on the Android canvas that corresponds with the given logical value along the x-axis
     */
    float logicalXToDeviceX(double xLogical) {
        // Returns -1 instead of dividing by zero. Callers cannot tell this apart from a real
        // position of -1.
        if (GraphicsUtil.isZero(_logicalWidth)) {
            return -1;
        }
        return (float) (xLogical / _logicalWidth * _canvasWidth);
    }

    /**
     * Returns the logical value that corresponds with the given deviceX coordinate along the x-axis.
     *
     * @param deviceX the deviceX value
     * @return the logical value that corresponds with the given deviceX coordinate along the x-axis
     */
    private double deviceXToLogicalX(float deviceX) {
        if (GraphicsUtil.isZero(_canvasWidth)) {
            return -1;
        }
        // deviceX / _canvasWidth is evaluated in float, then widened to double.
        return deviceX / _canvasWidth * _logicalWidth;
    }

    /**
     * Returns the location on the Android canvas that corresponds with the given logical value along the y-axis.
     *
     * @param yLogical logical y value
     * @return the location on the Android canvas that corresponds with the given logical value along the y-axis
     */
    float logicalYToDeviceY(double yLogical) {
        if (GraphicsUtil.isZero(_logicalHeight)) {
            return -1;
        }
        // Device y grows downward, so logical 0 lands on the bottom edge. Example: logical height
        // 100, canvas 300 px. Logical 25 maps to 300 - 25 / 100 * 300 = 225.
        return (float) (_canvasHeight - yLogical / _logicalHeight * _canvasHeight);
    }

    /**
     * Returns the logical value that corresponds with the given deviceY coordinate along the y-axis.
     *
     * @param deviceY the deviceY value
     * @return the logical value that corresponds with the given deviceY coordinate along the y-axis
     */
    private double deviceYToLogicalY(float deviceY) {
        if (GraphicsUtil.isZero(_canvasHeight)) {
            return -1;
        }
        // This undoes the flip in logicalYToDeviceY. The subtraction and division run in float
        // before widening.
        return (_canvasHeight - deviceY) / _canvasHeight * _logicalHeight;
    }

    /**
     * Returns the logical value that corresponds with the given raw value along the x-axis.
     *
     * @param xRaw the raw x value
     * @return the logical value that corresponds with the given raw value along the x-axis
     */
    double rawXToLogicalX(double xRaw) {
        double drawingAreaLogicalWidth = getDrawingAreaLogicalWidth();
        if (GraphicsUtil.isZero(drawingAreaLogicalWidth)) {
            return -1;
        }
        if (GraphicsUtil.isZero(_rawSpanX)) {
            // With zero span (one distinct value, or only one bound set), points are centred in
            // the drawing area. For example, width 100 with padding 10 and 10 gives 80 / 2 + 10 =
            // 50.
            return drawingAreaLogicalWidth / 2 + _logicalPaddingLeft;
        }
        // The left padding is added after scaling, so the raw min lands on the inner left edge and
        // the raw max on the inner right edge.
        return (xRaw - _rawMinX) / _rawSpanX * drawingAreaLogicalWidth + _logicalPaddingLeft;
    }

    /**
     * Returns the raw value that corresponds with the given logicalX coordinate along the x-axis.
     *
     * @param xLogical the logical x value
     * @return the raw value that corresponds with the given logicalX coordinate along the x-axis
     */
    private double logicalXToRawX(double xLogical) {
        double drawingAreaLogicalWidth = getDrawingAreaLogicalWidth();
        if (GraphicsUtil.isZero(drawingAreaLogicalWidth)) {
            return -1;
        }
        // There is no zero-span branch. With span 0 this returns the raw min x for any input.
        return (xLogical - _logicalPaddingLeft) / drawingAreaLogicalWidth *
                _rawSpanX + _rawMinX;
    }

    /**
     * Returns the logical value that corresponds with the given raw value along the y-axis.
     *
     * @param yRaw the raw y value
     * @return the logical value that corresponds with the given raw value along the y-axis
     */
    double rawYToLogicalY(double yRaw) {
        double drawingAreaLogicalHeight = getDrawingAreaLogicalHeight();
        if (GraphicsUtil.isZero(drawingAreaLogicalHeight)) {
            return -1;
        }
        if (GraphicsUtil.isZero(_rawSpanY)) {
            // Bottom padding is used rather than top because logical y grows upward; the flip
            // happens only in logicalYToDeviceY.
            return drawingAreaLogicalHeight / 2 + _logicalPaddingBottom;
        }
        return (yRaw - _rawMinY) / _rawSpanY * drawingAreaLogicalHeight + _logicalPaddingBottom;
    }

    /**
     * Returns the raw value that corresponds with the given logicalY coordinate along the y-axis.
     *
     * @param yLogical the logical y value
     * @return the raw value that corresponds with the given logicalY coordinate along the y-axis
     */
    private double logicalYToRawY(double yLogical) {
        double drawingAreaLogicalHeight = getDrawingAreaLogicalHeight();
        if (GraphicsUtil.isZero(drawingAreaLogicalHeight)) {
            return -1;
        }
        // As with x, a zero y span makes every input map back to the raw min y.
        return (yLogical - _logicalPaddingBottom) / drawingAreaLogicalHeight *
                _rawSpanY + _rawMinY;
    }

    /**
     * Returns the logical width of the usable (padded) drawing area of this canvas.
     *
     * @return the logical width of the usable (padded) drawing area of this canvas
     */
    double getDrawingAreaLogicalWidth() {
        // The setters never compare padding with width. This can come out zero or negative;
        // callers guard only the zero case.
        return _logicalWidth - _logicalPaddingLeft - _logicalPaddingRight;
    }

    /**
     * Returns the logical height of the usable (padded) drawing area of this canvas.
     *
     * @return the logical height of the usable (padded) drawing area of this canvas
     */
    double getDrawingAreaLogicalHeight() {
        return _logicalHeight - _logicalPaddingTop - _logicalPaddingBottom;
    }

    /**
     * Returns a relative (between 0 and 1) value that represents the position of the given device X position along the x-axis within
     * the drawing area of this canvas.
     * For instance, an xDevice value at the center of the canvas would return a relative position of 0.5.
     *
     * @param xDevice the device X position to get a relative position of
     * @return a relative (between 0 and 1) value that represents the position of the given device X position along the x-axis within
     * the drawing area of this canvas
     */
    double getRatioOfPosition(float xDevice) {
        // The result is not clamped to 0..1. Example: logical width 100, padding 10 and 10, canvas
        // 400 px. Device 200 gives logical 50 and ratio (50 - 10) / 80 = 0.5. Device 0 gives
        // -0.125.
        double drawingAreaLogicalWidth = getDrawingAreaLogicalWidth();
        if (GraphicsUtil.isZero(drawingAreaLogicalWidth)) {
            return -1;
        }
        double xLogical = deviceXToLogicalX(xDevice);
        return (xLogical - _logicalPaddingLeft) / drawingAreaLogicalWidth;
    }

    /**
     * Determines if the canvas size and padding is valid.
     *
     * @param logicalLength  the length of the canvas (i.e. width or height)
     * @param logicalPadding1 the length of the padding on one side of the canvas (i.e. left/top and can't be negative)
     * @param logicalPadding2 the length of the padding on one side of the canvas (i.e. right/bottom and can't be negative)
     * @return true, if the canvas size is valid
     */
    private boolean isValid(double logicalLength, double logicalPadding1, double logicalPadding2) {
        // Valid only when the length is positive, neither padding is negative, and the paddings
        // sum to strictly less than the length. Written as !(a > b), the check also rejects NaN,
        // since every comparison with NaN is false.
        if (logicalLength <= 0 || logicalPadding1 < 0 || logicalPadding2 < 0 ||
                !(logicalLength > logicalPadding1 + logicalPadding2)) {
            return false;
        }
        return true;
    }
}
