package com.brivitra.patientengagement.todo.utilities;

import android.content.Context;
import android.support.v4.graphics.ColorUtils;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.todo.R;

import java.util.Calendar;

/**
 * This class provides easy access to themes specifically for the ToDo feature.
 * This class has pre-defined companion colors.
 */
public class ToDoThemeUtil {

    /**
     * Shared static state for every caller. It stays false until updateTheme gets a theme, so the
     * time-of-day colors are the default. orgTheme is only read while this is true, and it only
     * becomes true after orgTheme is set.
     */
    private static boolean shouldUseOrgTheme = false;
    private static IPETheme orgTheme;

    /**
     * This enum is used to get what time of day we are in
     */
    public enum TimeOfDay{
        Morning, Midday, Night
    }

    /**
     * This method will tell you what time of day you are in for the ToDoAnimations
     * Morning = 5:00-9:59 AM
     * Midday = 10:00 AM-5:59 PM
     * Night = 6:00 PM-4:59 AM
     * @return The time of day the current device is in
     */
    public static TimeOfDay getTimeOfDay(){
        TimeOfDay timeOfDay;
        Calendar cal = Calendar.getInstance();
        // HOUR_OF_DAY runs 0-23 in the device's default time zone. For example, 9 gives Morning,
        // 18 gives Night, and 4 also gives Night, because the else branch wraps past midnight.
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        if(hour >= 5 && hour < 10)
            timeOfDay = TimeOfDay.Morning;
        else if(hour >= 10 && hour < 18)
            timeOfDay = TimeOfDay.Midday;
        else
            timeOfDay = TimeOfDay.Night;

        return timeOfDay;
    }

    /**
     * Sets up the orgTheme.
     * @param iPETheme current theme being used by the app.
     */
    public static void updateTheme(IPETheme iPETheme, Context context){
        // A null theme is ignored, and the previous theme and flag stay in effect.
        if(iPETheme != null) {
            orgTheme = iPETheme;
            shouldUseOrgTheme = orgTheme.shouldTurnOffToDoTheme(context);
        }
    }

    /**
     * This will provide the background color of the background depending on what time of day it is
     * @param timeOfDay The correct time of day so we can find the correct background color
     * @return color of the background
     */
    public static int getBackgroundColor(TimeOfDay timeOfDay){

        // When the org theme is on, timeOfDay is not read. Otherwise it must not be null, because
        // a switch on a null enum throws.
        if(shouldUseOrgTheme){
            return orgTheme.getBackgroundColor();
        }

        // 0 is fully transparent and is only returned for a TimeOfDay value this switch does not
        // handle.
        int backgroundColor = 0;
        switch(timeOfDay){
            case Morning:
                backgroundColor = colorFromRGB(1f, 0.87f, 0.65f);
                break;
            case Midday:
                backgroundColor = colorFromRGB(0.78f, 0.91f, 1f);
                break;
            case Night:
                backgroundColor = colorFromRGB(0.11f, 0.18f, 0.36f);
                break;
        }
        return backgroundColor;
    }

    /**
     * This will provide a soft color depending on what time of day it is
     * @param timeOfDay The correct time of day so we can find the correct soft color
     * @return color of the soft color
     */
    public static int getSoftColor(TimeOfDay timeOfDay){

        if(shouldUseOrgTheme){
            //The final argument corresponds to a 30% alpha.
            return ColorUtils.setAlphaComponent(orgTheme.getPrimaryHeaderTextColor(), 76);
        }

        int softColor = 0;
        switch(timeOfDay){
            case Morning:
                softColor = colorFromRGB(0.94f, 0.58f, 0.66f);
                break;
            case Midday:
                softColor = colorFromRGB(0.27f, 0.67f, 0.95f);
                break;
            case Night:
                softColor = colorFromRGB(0.42f, 0.42f, 0.72f);
                break;
        }
        return softColor;
    }

    /**
     * This will provide a bold color depending on what time of day it is
     * @param timeOfDay The correct time of day so we can find the correct bold color
     * @return color of the bold color
     */
    public static int getBoldColor(TimeOfDay timeOfDay){

        if(shouldUseOrgTheme){
            return orgTheme.getPrimaryHeaderTextColor();
        }

        int boldColor = 0;
        switch(timeOfDay){
            case Morning:
                boldColor = colorFromRGB(0.91f, 0.35f, 0.47f);
                break;
            case Midday:
                boldColor = colorFromRGB(0.06f, 0.45f, 0.73f);
                break;
            case Night:
                // The int 1 widens to 1.0f, which gives a channel value of 255.
                boldColor = colorFromRGB(0.71f, 0.71f, 1);
                break;
        }
        return boldColor;
    }

    /**
     * Returns a raw resource id, or 0 when the org theme is on. 0 is never a valid resource id, so
     * callers must check for it before loading.
     */
    public static int getHeaderBaseAnimation(TimeOfDay timeOfDay){

        if(shouldUseOrgTheme){
            return 0;
        }

        int headerBaseAnimation = 0;
        switch(timeOfDay){
            case Morning:
                headerBaseAnimation = R.raw.companion_morning_header_base_animation;
                break;
            case Midday:
                headerBaseAnimation = R.raw.companion_midday_header_base_animation;
                break;
            case Night:
                headerBaseAnimation = R.raw.companion_night_header_base_animation;
                break;
        }
        return headerBaseAnimation;
    }

    /**
     * Same contract as getHeaderBaseAnimation: a raw resource id, or 0 under the org theme.
     */
    public static int getHeaderFeatureAnimation(TimeOfDay timeOfDay){

        if(shouldUseOrgTheme){
            return 0;
        }

        int headerFeatureAnimation = 0;
        switch(timeOfDay){
            case Morning:
                headerFeatureAnimation = R.raw.companion_morning_header_feature_animation;
                break;
            case Midday:
                headerFeatureAnimation = R.raw.companion_midday_header_feature_animation;
                break;
            case Night:
                headerFeatureAnimation = R.raw.companion_night_header_feature_animation;
                break;
        }
        return headerFeatureAnimation;
    }

    /**
     * timeOfDay is unused. The result is a raw resource id, or 0 under the org theme.
     */
    public static int getFooterFeatureAnimation(TimeOfDay timeOfDay){

        if(shouldUseOrgTheme){
            return 0;
        }

        //No need to check time of day for this case since feature is same for all
        int footerFeatureAnimation = R.raw.companion_footer_feature_animation;
        return footerFeatureAnimation;
    }

    /**
     * Returns a drawable resource id, or 0 under the org theme. Midday maps to the afternoon
     * drawable.
     */
    public static int getFooterBasicImage(TimeOfDay timeOfDay){

        if(shouldUseOrgTheme){
            return 0;
        }

        int footerBasicImage = 0;
        switch(timeOfDay){
            case Morning:
                footerBasicImage = R.drawable.companion_morning_footer;
                break;
            case Midday:
                footerBasicImage = R.drawable.companion_afternoon_footer;
                break;
            case Night:
                footerBasicImage = R.drawable.companion_night_footer;
                break;
        }
        return footerBasicImage;
    }

    // Packs float RGB components (0-1) into an opaque ARGB color int
    private static int colorFromRGB(float red, float green, float blue){
        // Adding 0.5 before truncating rounds to the nearest value, e.g. 0.87 * 255 = 221.85,
        // which becomes 222. Nothing clamps the inputs, so they must stay within 0-1. A larger
        // value sets bits of the next channel up.
        int r = (int) (red * 255 + 0.5f);
        int g = (int) (green * 255 + 0.5f);
        int b = (int) (blue * 255 + 0.5f);
        // Alpha is always 0xff, so every color built here is opaque. For example, (1, 0.87, 0.65)
        // gives 0xFFFFDEA6.
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }
}
