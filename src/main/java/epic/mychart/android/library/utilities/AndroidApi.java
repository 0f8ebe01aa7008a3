package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.TextViewCompat;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Wraps Android calls whose form differs between platform versions, so callers need no version
 * checks.
 */
public final class AndroidApi {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;
    public static final Charset UTF_16 = StandardCharsets.UTF_16;

    private static final String IMAGE_MIME_TYPE = "image/*";
    private static final String VIDEO_MIME_TYPE = "video/*";

    private AndroidApi() {
    }

    //region Resources

    public static int getColor(Context context, @ColorRes int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static int getColor(Resources resources, @ColorRes int colorRes) {
        return ResourcesCompat.getColor(resources, colorRes, null);
    }

    public static ColorStateList getColorStateList(Context context, @ColorRes int colorRes) {
        return ContextCompat.getColorStateList(context, colorRes);
    }

    public static Drawable getDrawable(Context context, @DrawableRes int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /**
     * @return the theme's touch feedback background (selectableItemBackground), a ripple on
     * newer platforms.
     */
    public static Drawable getRippleDrawable(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        try {
            return attributes.getDrawable(0);
        } finally {
            attributes.recycle();
        }
    }

    public static void setTextAppearance(Context context, TextView textView, @StyleRes int styleRes) {
        TextViewCompat.setTextAppearance(textView, styleRes);
    }
    //endregion

    //region Views

    /**
     * @return a view id that no other view of the app uses.
     */
    public static int generateViewId(Activity activity) {
        return View.generateViewId();
    }
    //endregion

    //region Text

    /**
     * Formats a phone number in the style of the formatter locale's country, e.g. "6085551234"
     * gives "(608) 555-1234" in the US. Text that is not a phone number is returned as it is.
     */
    public static CharSequence formatNumber(Editable number) {
        if (number == null) {
            return "";
        }
        String formatted = PhoneNumberUtils.formatNumber(number.toString(), LocaleUtil.getFormatterLocale().getCountry());
        return formatted != null ? formatted : number;
    }
    //endregion

    //region Intents

    /**
     * Lets the intent pick any image, or only the given image types.
     */
    public static void setMimeTypesForImage(Intent intent, String[] mimeTypes) {
        setMimeTypes(intent, IMAGE_MIME_TYPE, mimeTypes);
    }

    /**
     * Lets the intent pick any video, or only the given video types.
     */
    public static void setMimeTypesForVideo(Intent intent, String[] mimeTypes) {
        setMimeTypes(intent, VIDEO_MIME_TYPE, mimeTypes);
    }

    private static void setMimeTypes(Intent intent, String generalType, String[] mimeTypes) {
        intent.setType(generalType);
        if (mimeTypes != null && mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
    }
    //endregion
}
