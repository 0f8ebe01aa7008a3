package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;

import epic.mychart.android.library.R;

/**
 * A view containing a graph.
 */
public abstract class GraphView extends View
{
    static final String GRAPHICS_EXCEPTION_MESSAGE = "Graph data or logical width or height were not set up correctly.";
    /**
     * Android colour alpha is 8-bit, so 255 means fully opaque.
     */
    public static final int MAX_ALPHA = 255;

    private double _logicalWidth; // Logical width of the canvas
    private double _logicalHeight; // Logical height of the canvas
    private double _logicalPaddingLeft; // Logical value for padding on the left side of the canvas
    private double _logicalPaddingRight; // Logical value for padding on the right side of the canvas
    private double _logicalPaddingTop; // Logical value for padding on the top side of the canvas
    private double _logicalPaddingBottom; // Logical value for padding on the bottom side of the canvas

    @ColorInt
    private int _normalColor = getResources().getColor(R.color.wp_graph_normal); // Color of normal points/lines
    @ColorInt
    private int _abnormalColor = getResources().getColor(R.color.wp_graph_abnormal); // Color of abnormal points/lines

    @ColorInt
    private int _textColor = getResources().getColor(R.color.wp_graph_text); // All text color
    @ColorInt
    private int _canvasBackgroundColor = getResources().getColor(R.color.wp_graph_canvas_background); // Canvas background color

    private float _strokeWidth = getResources().getDimensionPixelSize(R.dimen.wp_graph_line_width); // All line stroke width
    private float _textSize = getResources().getDimensionPixelSize(R.dimen.wp_graph_text_size); // All text size

    private boolean _drawText = true; // If we draw the point values, etc.
    private boolean _drawTextOnLeft = true; // If we place the point values, etc., on the left side of the points.

    private Paint _graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // The Graph Paint used to draw elements
    private Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Text Paint used to write on the graph

    /**
     * Instantiates a new GraphView and initializes the internal paints.
     */
    public GraphView(Context context) {
        super(context);
        init();
    }
    /**
     * Instantiates a new GraphView and initializes the internal paints.
     */
    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    /**
     * Instantiates a new GraphView and initializes the internal paints.
     */
    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all three constructors. Field initializers have already run by this point, so
     * _strokeWidth and _textSize hold their resource values. These settings only reach the paints
     * created here; a paint passed to setGraphPaint or setTextPaint gets none of them.
     */
    private void init()
    {
        _textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Centre alignment makes the x given to drawText the middle of the string, which
        // drawTextLogical relies on when it compares half the text width with the distance to each
        // canvas edge.
        _textPaint.setTextAlign(Paint.Align.CENTER);
        _textPaint.setTextSize(getTextSize());

        _graphPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        _graphPaint.setStrokeWidth(_strokeWidth);
    }

    @Override
    protected abstract void onDraw(Canvas canvas);

    /**
     * Sets the various logical values based on canvas size and such.
     *
     * <p>Note: Logical values are checked to make sure they are not negative or invalid</p>
     * <p>If the checks for a dimension fail, the values for that dimension are left unchanged</p>
     *
     * @param logicalWidth logical width of the canvas
     * @param logicalHeight logical height of the canvas
     * @param logicalPaddingLeft logical padding for the left side
     * @param logicalPaddingRight logical padding for the right side
     * @param logicalPaddingTop logical padding for the top side
     * @param logicalPaddingBottom logical padding for the bottom side
     */
    public void setLogicalValues(double logicalWidth, double logicalHeight, double logicalPaddingLeft, double logicalPaddingRight, double logicalPaddingTop, double logicalPaddingBottom)
    {
        // Width and height are validated independently, so one axis can take the new values while
        // the other silently keeps its previous ones.
        if (isValid(logicalWidth, logicalPaddingLeft, logicalPaddingRight))
        {
            setLogicalWidth(logicalWidth);
            setLogicalPaddingLeft(logicalPaddingLeft);
            setLogicalPaddingRight(logicalPaddingRight);
        }

        if (isValid(logicalHeight, logicalPaddingTop, logicalPaddingBottom))
        {
            setLogicalHeight(logicalHeight);
            setLogicalPaddingTop(logicalPaddingTop);
            setLogicalPaddingBottom(logicalPaddingBottom);
        }
    }

    /**
     * Stays 0 until a valid width is set.
     */
    protected double getLogicalWidth()
    {
        return _logicalWidth;
    }
    public void setLogicalWidth(double logicalWidth)
    {
        if (logicalWidth > 0) _logicalWidth = logicalWidth;
        else throw new IllegalArgumentException("Logical width must be greater than zero.");
    }

    protected double getLogicalHeight()
    {
        return _logicalHeight;
    }
    public void setLogicalHeight(double logicalHeight)
    {
        if (logicalHeight > 0) _logicalHeight = logicalHeight;
        else throw new IllegalArgumentException("Logical height must be greater than zero.");
    }

    protected double getLogicalPaddingLeft()
    {
        return _logicalPaddingLeft;
    }
    public void setLogicalPaddingLeft(double logicalPaddingLeft)
    {
        if (logicalPaddingLeft >= 0) _logicalPaddingLeft = logicalPaddingLeft;
        else throw new IllegalArgumentException("Logical padding left must not be negative.");
    }

    protected double getLogicalPaddingRight()
    {
        return _logicalPaddingRight;
    }
    public void setLogicalPaddingRight(double logicalPaddingRight)
    {
        if (logicalPaddingRight >= 0)_logicalPaddingRight = logicalPaddingRight;
        else throw new IllegalArgumentException("Logical padding right must not be negative.");
    }

    protected double getLogicalPaddingTop()
    {
        return _logicalPaddingTop;
    }
    public void setLogicalPaddingTop(double logicalPaddingTop)
    {
        if (logicalPaddingTop >= 0) _logicalPaddingTop = logicalPaddingTop;
        else throw new IllegalArgumentException("Logical padding top must not be negative.");
    }

    protected double getLogicalPaddingBottom()
    {
        return _logicalPaddingBottom;
    }
    public void setLogicalPaddingBottom(double logicalPaddingBottom)
    {
        if (logicalPaddingBottom >= 0) _logicalPaddingBottom = logicalPaddingBottom;
        else throw new IllegalArgumentException("Logical padding bottom must not be negative.");
    }

    @ColorInt
    public int getNormalColor()
    {
        return _normalColor;
    }
    public void setNormalColor(@ColorInt int normalColor)
    {
        _normalColor = normalColor;
    }

    @ColorInt
    public int getAbnormalColor()
    {
        return _abnormalColor;
    }
    public void setAbnormalColor(@ColorInt int abnormalColor)
    {
        _abnormalColor = abnormalColor;
    }

    @ColorInt
    public int getTextColor()
    {
        return _textColor;
    }
    public void setTextColor(@ColorInt int textColor)
    {
       _textColor = textColor;
    }

    @ColorInt
    public int getCanvasBackgroundColor()
    {
        return _canvasBackgroundColor;
    }
    public void setCanvasBackgroundColor(@ColorInt int canvasBackgroundColor)
    {
        _canvasBackgroundColor = canvasBackgroundColor;
    }

    public float getStrokeWidth()
    {
        return _strokeWidth;
    }
    public void setStrokeWidth(float strokeWidth)
    {
        // Non-positive widths are ignored. The graph paint took its stroke width in init(), so a
        // later change here is not pushed to that paint by this class.
        if(strokeWidth > 0) _strokeWidth = strokeWidth;
    }

    public float getTextSize()
    {
        return _textSize;
    }
    public void setTextSize(float textSize)
    {
        // Non-positive sizes are ignored, and the text paint keeps the size it got in init().
        if(textSize > 0) _textSize = textSize;
    }


    public boolean isDrawText()
    {
        return _drawText;
    }
    public void setDrawText(boolean drawText)
    {
        _drawText = drawText;
    }

    public boolean isDrawTextOnLeft()
    {
        return _drawTextOnLeft;
    }
    public void setDrawTextOnLeft(boolean drawTextOnLeft) { _drawTextOnLeft = drawTextOnLeft; }

    /**
     * Returns the paint itself, so changes made by the caller affect later drawing.
     */
    public Paint getGraphPaint()
    {
        return _graphPaint;
    }
    public void setGraphPaint(Paint paint)
    {
        _graphPaint = paint;
    }

    public Paint getTextPaint()
    {
        return _textPaint;
    }
    public void setTextPaint(Paint paint)
    {
        _textPaint = paint;
    }


    protected void drawTextLogical(Canvas canvas, String text, double lx, double ly, CanvasHelper helper)
    {
        drawTextLogical(canvas, text, getTextColor(), lx, ly, helper);
    }
    /**
     * Sets the colour and possibly a smaller size on the shared text paint. The colour stays on the
     * paint after the call; the size is put back to its starting value once the text is drawn.
     */
    protected void drawTextLogical(Canvas canvas, String text, @ColorInt int color, double lx, double ly, CanvasHelper helper)
    {
        // Set drawing parameters.
        getTextPaint().setColor(color);
        float dx = helper.logicalXToDeviceX(lx);
        // ascent() is negative and descent() positive, so subtracting half their sum moves the
        // baseline down to centre the text vertically on ly. For example, ascent -20 and descent 6
        // give -7, so the baseline sits 7 px below the point.
        float dy = helper.logicalYToDeviceY(ly) - (getTextPaint().ascent() + getTextPaint().descent()) / 2;

        // Adjust size of the text to try to get it to fit in the canvas.
        float textSize = getTextPaint().getTextSize();
        float originalTextSize = textSize;
        Rect rect = new Rect();
        float j;
        // Runs at least once, so the current size is always applied and measured. Each pass steps
        // the size down by 1 while the centred text would cross the left or right canvas edge. It
        // stops once the next size would be under 8, so text never shrinks below 8 unless it
        // started there.
        do
        {
            getTextPaint().setTextSize(textSize);
            getTextPaint().getTextBounds(text, 0, text.length(), rect);
            // Integer division on the pixel width: a string 45 px wide gives 22.
            j = rect.width() / 2;
            textSize -= 1;
        } while ((j > dx || j > helper.getCanvasWidth() - dx) && textSize >= 8);

        // Draw text on screen.
        canvas.drawText(text, dx, dy, getTextPaint());
        getTextPaint().setTextSize(originalTextSize);
    }


    private boolean isValid(double size, double paddingA, double paddingB)
    {
        // Paddings may be zero but must leave room for content. Width 100 with paddings 10 and 10
        // passes; 50 and 50 fails because 100 is not greater than 100.
        return size > 0 && paddingA >= 0 && paddingB >= 0 && (size > paddingA + paddingB);
    }
}
