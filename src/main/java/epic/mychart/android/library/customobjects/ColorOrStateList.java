package epic.mychart.android.library.customobjects;

import android.content.res.ColorStateList;

/**
 * This is a simple container class that may hold either a color or a ColorStateList
 */
public class ColorOrStateList
{
    /**
     * Defaults are 0 and null. Setting one does not clear the other, so the caller decides which
     * one applies.
     */
    private int _color = 0;
    private ColorStateList _colorStateList = null;

    /**
     * Returns the color
     * @return The color
     */
    public int getColor()
    {
        return _color;
    }

    /**
     * Sets the color
     * @param color The color
     */
    public void setColor(int color)
    {
        this._color = color;
    }

    /**
     * Returns the color state list
     * @return the color state list
     */
    public ColorStateList getColorStateList()
    {
        return _colorStateList;
    }

    /**
     * Sets the color state list
     * @param colorStateList The color state list
     */
    public void setColorStateList(ColorStateList colorStateList)
    {
        this._colorStateList = colorStateList;
    }
}
