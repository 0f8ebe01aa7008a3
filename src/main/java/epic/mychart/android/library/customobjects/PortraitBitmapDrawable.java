package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AndroidApi;

/**
 * A round portrait: a bitmap cropped to a circle, or a letter on a coloured circle, with an optional border.
 */
public class PortraitBitmapDrawable extends Drawable
{
    //region fields

    private final Paint _backgroundPaint;
    private final Paint _borderPaint;
    private final Paint _bitmapPaint;
    private final Paint _letterPaint;
    private final float _density;

    private Bitmap _bitmap;
    private String _letter;
    private float _borderWidth;

    //endregion

    //region constructors

    /**
     * @param context The context, for the screen density.
     * @param backgroundColor The colour of the circle behind the bitmap or letter.
     * @param borderColor The colour of the border, drawn once a border width is set.
     */
    public PortraitBitmapDrawable(Context context, @ColorInt int backgroundColor, @ColorInt int borderColor)
    {
        _density = context.getResources().getDisplayMetrics().density;

        _backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _backgroundPaint.setStyle(Paint.Style.FILL);
        _backgroundPaint.setColor(backgroundColor);

        _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _borderPaint.setStyle(Paint.Style.FILL);
        _borderPaint.setColor(borderColor);

        _bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        _letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _letterPaint.setColor(Color.WHITE);
        _letterPaint.setTextAlign(Paint.Align.CENTER);
        _letterPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Makes the portrait of a provider: the provider's photo when there is one, otherwise the first letter of the
     * provider's name, on the default portrait colour.
     * @param context The context.
     * @param bitmap The provider's photo, or null.
     * @param name The provider's name, used when there is no photo; may be null.
     * @return The portrait.
     */
    public static PortraitBitmapDrawable portraitForProvider(Context context, @Nullable Bitmap bitmap, @Nullable String name)
    {
        int color = AndroidApi.getColor(context, R.color.wp_portrait_default_background);
        PortraitBitmapDrawable portrait = new PortraitBitmapDrawable(context, color, color);
        if (bitmap != null)
        {
            portrait.setBitmap(bitmap);
        }
        else if (name != null && name.trim().length() > 0)
        {
            portrait.setLetter(name.trim().charAt(0));
        }
        return portrait;
    }

    //endregion

    //region getters and setters

    /**
     * @return The bitmap shown, or null when the portrait shows a letter.
     */
    public Bitmap getBitmap()
    {
        return _bitmap;
    }

    /**
     * Shows the bitmap, cropped to a circle, in place of a letter.
     * @param bitmap The bitmap.
     */
    public void setBitmap(Bitmap bitmap)
    {
        _bitmap = bitmap;
        _letter = null;
        _bitmapPaint.setShader(bitmap == null ? null : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        updateShaderMatrix(getBounds());
        invalidateSelf();
    }

    /**
     * Shows the letter, upper-cased, in place of a bitmap.
     * @param letter The letter.
     */
    public void setLetter(char letter)
    {
        _bitmap = null;
        _bitmapPaint.setShader(null);
        _letter = String.valueOf(letter).toUpperCase(Locale.getDefault());
        invalidateSelf();
    }

    /**
     * Sets the width of the border around the portrait.
     * @param context The context, for the screen density.
     * @param borderWidthDp The width in dp.
     */
    public void setBorderWidth(Context context, int borderWidthDp)
    {
        _borderWidth = borderWidthDp * context.getResources().getDisplayMetrics().density;
        updateShaderMatrix(getBounds());
        invalidateSelf();
    }

    /**
     * Sets a colour filter on the bitmap alone, leaving the background and border as they are.
     * @param colorFilter The filter, or null to clear it.
     */
    public void setInnerColorFilter(@Nullable ColorFilter colorFilter)
    {
        _bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    //endregion

    //region Drawable

    @Override
    public void draw(@NonNull Canvas canvas)
    {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        if (radius <= 0)
        {
            return;
        }

        float innerRadius = Math.max(0f, radius - _borderWidth);
        if (_borderWidth > 0)
        {
            canvas.drawCircle(cx, cy, radius, _borderPaint);
        }
        canvas.drawCircle(cx, cy, innerRadius, _backgroundPaint);

        if (_bitmap != null)
        {
            canvas.drawCircle(cx, cy, innerRadius, _bitmapPaint);
        }
        else if (_letter != null)
        {
            _letterPaint.setTextSize(innerRadius);
            Paint.FontMetrics metrics = _letterPaint.getFontMetrics();
            float baseline = cy - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(_letter, cx, baseline, _letterPaint);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);
        updateShaderMatrix(bounds);
    }

    @Override
    public int getIntrinsicWidth()
    {
        return _bitmap != null ? _bitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight()
    {
        return _bitmap != null ? _bitmap.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha)
    {
        _backgroundPaint.setAlpha(alpha);
        _borderPaint.setAlpha(alpha);
        _bitmapPaint.setAlpha(alpha);
        _letterPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter)
    {
        _backgroundPaint.setColorFilter(colorFilter);
        _borderPaint.setColorFilter(colorFilter);
        _bitmapPaint.setColorFilter(colorFilter);
        _letterPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    //endregion

    /**
     * Scales and centres the bitmap so that it covers the inner circle (centre crop).
     */
    private void updateShaderMatrix(Rect bounds)
    {
        Shader shader = _bitmapPaint.getShader();
        if (_bitmap == null || shader == null || bounds.isEmpty())
        {
            return;
        }
        float diameter = Math.max(1f, Math.min(bounds.width(), bounds.height()) - 2 * _borderWidth);
        float scale = diameter / Math.min(_bitmap.getWidth(), _bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(bounds.exactCenterX() - _bitmap.getWidth() * scale / 2f,
                bounds.exactCenterY() - _bitmap.getHeight() * scale / 2f);
        shader.setLocalMatrix(matrix);
    }
}
