package epic.mychart.android.library.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A view that displays an image and allows pinch zooming and panning
 */
public class ZoomImageView extends AppCompatImageView
{
    //<editor-fold desc="Data Members">

    /**
     * Enum for categorizing the type of touch input
     */
    public enum TouchType
    {
        /**
         * getEnum maps an int back to a type, and any unknown value becomes NONE.
         */
        NONE(0),
        DRAG(1),
        ZOOM(2),
        CLICK(3);

        private int _value;

        TouchType(int value)
        {
            _value = value;
        }

        public int getValue() { return _value; }

        /** Get a TouchType from an int */
        public static TouchType getEnum(int valueArg)
        {
            for (TouchType type : TouchType.values())
            {
                if (type.getValue() == valueArg)
                {
                    return type;
                }
            }

            // By default, do nothing
            return NONE;
        }
    }

    // touch type
    private TouchType _touchType = TouchType.NONE;

    // max and min zoom
    private float _minScale = 1;
    /**
     * Both bounds are relative to the fitted size from onMeasure, where 1 means fitted. onScale
     * treats them as exclusive.
     */
    private float _maxScale = 10;

    // zoom values and bounds
    private float _right;
    /**
     * How far, in pixels, the scaled image overhangs the view on the right and at the bottom. They
     * are set only in onScale, so they stay 0 until the first pinch.
     */
    private float _bottom;
    /**
     * Zoom relative to the fitted image. Every measure pass resets it to 1.
     */
    private float _scale;

    // size of the bitmap once fitted into the view
    private float _originalBitmapWidth;
    private float _originalBitmapHeight;

    // main transformation matrix
    private Matrix _matrix = new Matrix();

    // touch tracking and matrix values
    private PointF _lastTouch = new PointF();
    private PointF _startTouch = new PointF();
    /**
     * Receives the nine values of the 3x3 image matrix.
     */
    private float[] _criticPoints;
    private ScaleGestureDetector _scaleDetector;
    //</editor-fold>

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Constructor for XML inflation
     *
     * @param context The context to inflate/run this View in.
     * @param attrs   The attributes of this View as determined by its XML.
     */
    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Component initialization
     *
     * @param context The context to inflate/run this View in.
     */
    private void init(Context context)
    {
        super.setClickable(true);

        _scale = 1;

        _scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        _criticPoints = new float[9];

        setImageMatrix(_matrix);

        // MATRIX makes the view draw through _matrix, which onMeasure and the touch handling
        // rewrite.
        setScaleType(ScaleType.MATRIX);
    }

    // get bitmap width
    private int getBmWidth()
    {
        // Returns 0 when there is no drawable. onMeasure relies on this to skip the fit.
        int zero = 0;
        if (getDrawable() != null)
        {
            Drawable rect = getDrawable();
            return rect.getIntrinsicWidth();
        }
        else
        {
            return zero;
        }
    }

    // get bitmap height
    private int getBmHeight()
    {
        int zero = 0;
        if (getDrawable() != null)
        {
            Drawable rect = getDrawable();
            return rect.getIntrinsicHeight();
        }
        else
        {
            return zero;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Fits the image: if it is larger than the view in either dimension, it is scaled by the
        // smaller of the height and width ratios. Smaller images stay at 1:1.
        // For a 1080x1920 view and a 2160x1440 bitmap, the ratio is 0.5, the image becomes
        // 1080x720, and it is shifted down by (1920-720)/2 = 600.
        int bmHeight = getBmHeight();
        int bmWidth = getBmWidth();

        float viewW = getMeasuredWidth();
        float viewH = getMeasuredHeight();

        float desiredW;
        // Float division by a zero size gives Infinity, not an exception. The ratios are only used
        // when the condition below holds.
        float hratio = viewH / bmHeight;
        float wratio = viewW / bmWidth;

        // scale by the ratio                                   int 0's will make this condition fail
        if(viewW < bmWidth || viewH < bmHeight)
        {
            if(hratio < wratio)
            {
                desiredW = hratio;
            }
            else
            {
                desiredW = wratio;
            }
        }
        else
        {
            desiredW = 1;
        }

        _matrix.setScale(desiredW, desiredW);
        // Remeasuring discards any zoom and pan, so the scale is reset to match the new matrix.
        _scale = 1;

        _originalBitmapWidth = desiredW * bmWidth;
        _originalBitmapHeight = desiredW * bmHeight;

        // get vertical and horizontal margins for the 'padding' which forces the image to center
        float verticalMarg = viewH - _originalBitmapHeight;
        float horizontalMarg = viewW - _originalBitmapWidth;

        // center image in screen
        _matrix.postTranslate(horizontalMarg/2, verticalMarg/2);

        setImageMatrix(_matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent moveEvent)
    {
        // event detection
        _scaleDetector.onTouchEvent(moveEvent);

        // get current matrix values
        _matrix.getValues(_criticPoints);

        // calculate displacement which is stored in the 3rd and 6th elements of the matrix array
        float _transX = _criticPoints[Matrix.MTRANS_X];
        float _transY = _criticPoints[Matrix.MTRANS_Y];

        // The scale detector ran above, so the translation read from the matrix already includes
        // any scaling from this event.
        PointF point = new PointF(moveEvent.getX(), moveEvent.getY());

        // coordinate marker and delta of move
        float deltaX;
        float deltaY;

        // which action was used
        switch (moveEvent.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                _lastTouch.set(moveEvent.getX(), moveEvent.getY());
                _startTouch.set(_lastTouch);
                _touchType = TouchType.DRAG;
                break;

            case MotionEvent.ACTION_MOVE:
                if (_touchType == TouchType.ZOOM)
                {
                    deltaX = point.x - _lastTouch.x;
                    deltaY = point.y - _lastTouch.y;

                    // When the scaled image is no wider than the view, horizontal panning is
                    // disabled, and the same applies vertically.
                    float widthScaled = Math.round(_originalBitmapWidth * _scale);
                    float heightScaled = Math.round(_originalBitmapHeight * _scale);

                    // scaled width is bigger than view width
                    if (widthScaled > getWidth())
                    {
                        // keep the image edges from moving past the view edges
                        if ((_transX + deltaX) > 0)
                        {
                            deltaX = -_transX;
                        }

                        else if (-(_transX + deltaX) > _right)
                        {
                            deltaX = -(_right + _transX);
                        }
                    }
                    else
                    {
                        deltaX = 0;
                    }

                    // scaled height is bigger than view height
                    if (heightScaled > getHeight())
                    {
                        // keep the image edges from moving past the view edges
                        if ((_transY + deltaY) > 0)
                        {
                            deltaY = -_transY;
                        }

                        else if (-(_transY + deltaY) > _bottom)
                        {
                            deltaY = -(_bottom + _transY);
                        }
                    }
                    else
                    {
                        deltaY = 0;
                    }

                    _matrix.postTranslate(deltaX, deltaY);
                    // Updated only after a pan, so the next delta is measured from this point.
                    _lastTouch.set(point.x, point.y);
                }

                // if drag is detected and image is zoomed in
                else if (_touchType == TouchType.DRAG && _scale > _minScale)
                {
                    // A single-finger pan applies only when zoomed past the fitted size. At scale
                    // 1 drags are ignored.
                    deltaX = point.x - _lastTouch.x;
                    deltaY = point.y - _lastTouch.y;

                    float widthScaled = Math.round(_originalBitmapWidth * _scale);
                    float heightScaled = Math.round(_originalBitmapHeight * _scale);

                    // scaled width is bigger than view width
                    if (widthScaled > getWidth())
                    {
                        // keep the image edges from moving past the view edges
                        if ((_transX + deltaX) > 0)
                        {
                            deltaX = -_transX;
                        }

                        else if (-(_transX + deltaX) > _right)
                        {
                            deltaX = -(_right + _transX);
                        }
                    }
                    else
                    {
                        deltaX = 0;
                    }

                    // scaled height is bigger than view height
                    if (heightScaled > getHeight())
                    {
                        // keep the image edges from moving past the view edges
                        if ((_transY + deltaY) > 0)
                        {
                            deltaY = -_transY;
                        }

                        else if (-(_transY + deltaY) > _bottom)
                        {
                            deltaY = -(_bottom + _transY);
                        }
                    }
                    else
                    {
                        deltaY = 0;
                    }

                    _matrix.postTranslate(deltaX, deltaY);
                    _lastTouch.set(point.x, point.y);
                }
                break;

            case MotionEvent.ACTION_UP:
                // Lifting a finger ends any pan or zoom. Panning resumes only after a new down
                // event.
                _touchType = TouchType.NONE;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                _touchType = TouchType.NONE;
                break;

            // pointer down during a single touch means the user is zooming
            case MotionEvent.ACTION_POINTER_DOWN:
                _lastTouch.set(moveEvent.getX(), moveEvent.getY());
                _startTouch.set(_lastTouch);
                _touchType = TouchType.ZOOM;
                break;

            default:
                // no-op
                break;
        }

        // apply the updated matrix
        setImageMatrix(_matrix);
        invalidate();

        // Every event is consumed so the rest of the gesture keeps arriving here.
        // super.onTouchEvent is never called, so standard click handling does not run from
        // touches.
        return true; // indicate event was handled
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Marks the gesture as a zoom, so MOVE events during a pinch take the zoom branch of
            // onTouchEvent.
            _touchType = TouchType.ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            float mScaleFactor = detector.getScaleFactor();

            // don't let the object get too small or too large.
            float newScale = _scale * mScaleFactor;

            // A step that would reach or pass a bound is dropped, not clamped. At scale 1.05, a
            // factor of 0.9 gives 0.945, so the scale stays 1.05 and never returns exactly to 1.
            if(newScale < _maxScale && newScale > _minScale)
            {
                _scale = newScale;

                float finalMinWidth;
                float finalMinHeight;

                // calculate for padding and off screen rendering
                finalMinWidth = getWidth();
                finalMinHeight = getHeight();

                // Negative when the scaled image is narrower or shorter than the view. The pan
                // code then skips that axis through its size check.
                _right = _originalBitmapWidth * _scale - finalMinWidth;
                _bottom = _originalBitmapHeight * _scale - finalMinHeight;

                float screenWidth = _originalBitmapWidth * _scale;
                float screenHeight = _originalBitmapHeight * _scale;

                // if the scaled bitmap is no larger than the view in either dimension, center the image
                if (screenWidth <= finalMinWidth || screenHeight <= finalMinHeight)
                {
                    _matrix.postScale(mScaleFactor, mScaleFactor, finalMinWidth / 2, finalMinHeight / 2);
                }
                else
                {
                    // scale based on pinch factor
                    _matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                }
            }

            return true;
        }
    }
}
