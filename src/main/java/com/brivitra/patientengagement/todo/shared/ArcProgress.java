/*
 * Draws a progress ring as a 270-degree arc inside a square that fits the padded view, leaving a
 * 90-degree opening at the bottom. The background arc is drawn first, and the finished arc is
 * drawn over it with a sweep proportional to the clamped progress. The whole-number percentage is
 * centred in the ring, and the optional caption sits in the opening. Each setter stores its value
 * and calls invalidate, so the next onDraw picks it up. Stroke and text sizes are set once in the
 * constructor from dp and sp units.
 */
package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * An open ring that fills clockwise with the progress (0 to 100), with the percentage in its
 * middle and a caption in its opening at the bottom.
 */
public class ArcProgress extends View {

    /**
     * The sweep of the full ring; 360 minus 270 leaves a 90-degree gap, split evenly around the
     * bottom.
     */
    private static final float ARC_ANGLE = 270f;
    private static final float MAX_PROGRESS = 100f;

    private final Paint _arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _arcBounds = new RectF();

    private float _progress;
    private int _finishedStrokeColor = Color.WHITE;
    private int _unfinishedStrokeColor = Color.GRAY;
    private int _textColor = Color.WHITE;
    private String _bottomText;
    private float _strokeWidth;
    private float _textSize;
    private float _bottomTextSize;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // applyDimension scales by screen density, so 6 dp becomes 12 px on a density-2 screen;
        // the text sizes also follow the user's font scale.
        _strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        _textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics());
        _bottomTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        _arcPaint.setStyle(Paint.Style.STROKE);
        _arcPaint.setStrokeCap(Paint.Cap.ROUND);
        _textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the progress, from 0 to 100; values outside are clamped.
     */
    public void setProgress(float progress) {
        // Clamped so that the sweep never exceeds the ring; 120 becomes 100 and -5 becomes 0.
        _progress = Math.max(0f, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    public void setTextColor(int textColor) {
        _textColor = textColor;
        invalidate();
    }

    public void setFinishedStrokeColor(int finishedStrokeColor) {
        _finishedStrokeColor = finishedStrokeColor;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int unfinishedStrokeColor) {
        _unfinishedStrokeColor = unfinishedStrokeColor;
        invalidate();
    }

    /**
     * Sets the caption shown in the opening of the ring.
     */
    public void setBottomText(String bottomText) {
        _bottomText = bottomText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        // The size is zero or less before layout, or when padding takes all the space; returning
        // early avoids inverted arc bounds.
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        float halfStroke = _strokeWidth / 2f;
        // The stroke is centred on the path, so insetting by half its width keeps the whole stroke
        // inside the square.
        _arcBounds.set(left + halfStroke, top + halfStroke, left + size - halfStroke, top + size - halfStroke);

        // The ring opens at the bottom: it starts at the lower left and runs clockwise.
        float startAngle = 90f + (360f - ARC_ANGLE) / 2f;
        // Start angle 135 is the lower left, since 90 is straight down; at progress 50 the sweep
        // is 135 and ends at 270, the top of the ring.
        float finishedAngle = ARC_ANGLE * _progress / MAX_PROGRESS;

        _arcPaint.setStrokeWidth(_strokeWidth);
        _arcPaint.setColor(_unfinishedStrokeColor);
        // The background must be drawn before the finished arc, or it would paint over it.
        canvas.drawArc(_arcBounds, startAngle, ARC_ANGLE, false, _arcPaint);
        if (finishedAngle > 0f) {
            _arcPaint.setColor(_finishedStrokeColor);
            canvas.drawArc(_arcBounds, startAngle, finishedAngle, false, _arcPaint);
        }

        _textPaint.setColor(_textColor);
        _textPaint.setTextSize(_textSize);
        float centerX = _arcBounds.centerX();
        // Ascent is negative and descent positive, so subtracting their average centres the text's
        // height on the ring's centre.
        float textBaseline = _arcBounds.centerY() - (_textPaint.descent() + _textPaint.ascent()) / 2f;
        // The cast truncates, so 99.7 shows as "99%".
        canvas.drawText((int) _progress + "%", centerX, textBaseline, _textPaint);

        if (_bottomText != null && _bottomText.length() > 0) {
            _textPaint.setTextSize(_bottomTextSize);
            // The baseline is raised by the descent, so descenders end at the bottom of the arc
            // bounds, inside the opening.
            canvas.drawText(_bottomText, centerX, _arcBounds.bottom - _textPaint.descent(), _textPaint);
        }
    }
}
