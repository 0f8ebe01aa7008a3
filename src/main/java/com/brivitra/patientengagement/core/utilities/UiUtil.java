package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.util.TypedValue;

public class UiUtil {

    private UiUtil() {
        //Hide constructor
    }

    /**
     * Sets the passed in color to the given drawable
     * @param toColorify The drawable which will have the passed in color
     * @param color The color to set
     */
    public static void colorifyDrawable(Drawable toColorify, @ColorInt int color) {
        // A null drawable is ignored.
        if(toColorify == null)
            return;

        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // mutate() makes this drawable stop sharing state with other drawables from the same
        // resource, so the tint does not spread to them.
        toColorify.mutate();
        toColorify.setColorFilter(porterDuffColorFilter);
    }

    /**
     * Converts a dimension from DP to pixels
     * @param context The application or activity context
     * @param dp The dimension, in density pixels
     * @return The dimension converted into actual pixels
     */
    public static float convertDPtoPX(Context context, float dp) {
        if(context != null) {
            // The result is dp × display density. For example, 16dp at density 3 is 48px.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }
        else {
            //Without a context, approximate using a fixed density factor of 2
            return (dp * 2);
        }
    }
}
