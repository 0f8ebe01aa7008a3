package epic.mychart.android.library.utilities;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.style.CharacterStyle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.ColorOrStateList;
import epic.mychart.android.library.customobjects.PortraitBitmapDrawable;
import epic.mychart.android.library.general.ServerColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A set of static utility methods to help with UI-related tasks
 */

public final class UiUtil {
    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private UiUtil() {}

    //The alpha bits of a fully opaque color
    private static final int FULL_ALPHA = 0xff000000;

    //Margin value that leaves the corresponding dimension unchanged
    public static final float DO_NOT_CHANGE = -1.0f;

    //These are control characters we can use in our strings. They are "invisible".
    private static final char UTF_CNTRL_1 = 1;

    /**
     * Get a solid-color paint from a color resource
     */
    public static Paint getPaintFromColorResource(Context context, @ColorRes int colorResource) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(context, colorResource));
        return paint;
    }

    /**
     * Get a text paint from a StyleRes
     */
    public static TextPaint getPaintFromTextStyle(Context context, @StyleRes int textStyleResource) {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);

        //Get attributes from the style
        TypedArray typedArray = context.obtainStyledAttributes(textStyleResource, new int[] {android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor});

        // Indices 0, 1 and 2 follow the order of the attribute array above, so keep them in step
        // if it changes. A missing size gives 0 px, a missing style gives normal (0), and a
        // missing color gives opaque black.
        paint.setTextSize(typedArray.getDimensionPixelSize(0, 0));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, typedArray.getInt(1, 0)));
        paint.setColor(typedArray.getColor(2, FULL_ALPHA));
        typedArray.recycle();

        return paint;
    }

    /**
     * Get the default icon for a paticular Intent via the package manager
     *
     * @param pm      The package manager instance
     * @param intent  The intent to lookup icon for
     * @return        The icon for the given intent
     */
    @Nullable
    public static Drawable getIconFromIntent(PackageManager pm, Intent intent){
        // An empty result list leaves every index at -1, so the method returns null.
        List<ResolveInfo> intentActivities = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);

        int def = -1;
        int maxPreferredIndex = -1;
        int maxRankIndex = -1;

        int maxPreferredPriority = Integer.MIN_VALUE;
        int maxRank = Integer.MIN_VALUE;

        int index = 0;

        //Find the entry that best matches some defaults
        for (ResolveInfo elem : intentActivities) {
            // Entries without activity or application info are skipped, but index still advances
            // so it stays equal to the entry's list position.
            if (!(elem.activityInfo == null || elem.activityInfo.applicationInfo == null)) {
                // The first default entry wins outright and ends the scan.
                if (elem.isDefault) {
                    def = index;
                    break;
                } else if (elem.preferredOrder > maxPreferredPriority) {
                    maxPreferredPriority = elem.preferredOrder;
                    maxPreferredIndex = index;
                } else if (elem.priority > maxRank) {
                    maxRank = elem.priority;
                    maxRankIndex = index;
                }
            }
            ++index;
        }

        //Get the resolve info from the index we found
        ResolveInfo info = null;

        // Precedence is the default entry, then the highest preferredOrder, then the highest
        // priority.
        if (def >= 0){
            info = intentActivities.get(def);
        } else if (maxPreferredIndex >= 0) {
            info = intentActivities.get(maxPreferredIndex);
        } else if (maxRankIndex >= 0) {
            info = intentActivities.get(maxRankIndex);
        }

        //Return the icon if it exists
        if (info != null) {
            return pm.getApplicationIcon(info.activityInfo.applicationInfo);
        }

        return null;
    }

    /**
     * Convert DP to PX
     */
    public static float dpToPx(Context context, float dp) {
        // With a context, 16 dp at density 3.0 gives 48 px.
        if (context != null) {
            Resources r = context.getResources();
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        }

        //Set safe default if context is null
        return dp * 2;
    }

    /**
     * Convert SP to PX
     */
    public static float spToPx(Context context, float sp){
        // There is no null check here, so a null context throws NullPointerException, unlike
        // dpToPx.
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }

    /**
     * Set the margins for a given view
     *
     * @param context   The context
     * @param view      The view to modify margins
     * @param top       The top margin
     * @param right     The right margin
     * @param bottom    The bottom margin
     * @param left      The left margin
     */
    public static void setMargins(Context context, View view, float top, float right, float bottom, float left) {
        // Arguments run top, right, bottom, left. Only MarginLayoutParams carry margins; any other
        // params leave the view untouched.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;

            // DO_NOT_CHANGE is compared exactly, so a margin of -1 dp can't be set through this
            // method. Values are converted from dp and truncated toward zero: 10.5 dp at density
            // 1.5 is 15.75 px, stored as 15.
            if (top != DO_NOT_CHANGE) {
                marginLayoutParams.topMargin = (int) dpToPx(context, top);
            }

            if (right != DO_NOT_CHANGE) {
                marginLayoutParams.rightMargin = (int) dpToPx(context, right);
            }

            if (bottom != DO_NOT_CHANGE) {
                marginLayoutParams.bottomMargin = (int) dpToPx(context, bottom);
            }

            if (left != DO_NOT_CHANGE) {
                marginLayoutParams.leftMargin = (int) dpToPx(context, left);
            }
        }
    }
    /**
     * Get a black or white version of the current color that is best for text contrasting
     *
     * @param color The color to convert
     * @return      A black or white color
     */
    public static int getTextColorForBackgroundColor(int color) {
        // Weighted brightness on the 0-255 scale. Pure red gives 0.299 * 255 = 76.2, so white
        // text; yellow gives 76.2 + 149.7 = 225.9, so black text. Exactly 128 still picks white.
        double a = 0.299 * Color.red(color) + (0.587 * Color.green(color) + 0.114 * Color.blue(color));
        return (a > 128) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Get a weight for WCAG 2.0 contrast calculation
     *
     * @param colorValue color component, in the range 0 to 1, to get weight
     * @return           the weight expressed as double number
     */
    private static double sWeight(double colorValue) {
        // Below the threshold the curve is linear, so 0.02 gives about 0.00155. Above it, 0.5
        // gives ((0.5 + 0.055) / 1.055)^2.4, about 0.214.
        if (colorValue < 0.03928) {
            return colorValue / 12.92;
        }
        return Math.pow((colorValue + 0.055) / 1.055, 2.4);
    }

    /**
     * Get a Bitmap or Letter avatar, for a given patient, based on available defaults.
     * @param context - An Android context for loading the underlying bitmap and color resources.
     * @param patient - The patient to get avatar for.
     * @return a PortraitBitmapDrawable object.
     */
    public static PortraitBitmapDrawable getPatientImage(Context context, IWPPatient patient) {
        // The avatar color is looked up by account ID, the stored bitmap by the patient's index in
        // the session.
        return getPatientImage(context, GenericUtil.loadUserBitmap(context, Session.getPatientIndex(patient)), getUserColor(context, patient.getAccountId()), patient.getNickname());
    }

    /**
     * Get a Bitmap or Letter avatar, from the given values, based on available defaults. This
     * method is called by the above overload.
     * @param context - An Android context for loading the underlying bitmap and color resources.
     * @param bmp - An optional Bitmap object to build the avatar from.
     * @param color - An optional color to set as the avatar's background color.
     * @param nickname - The user's nickname, to set first letter in the avatar, in case bmp is null.
     * @return a PortraitBitmapDrawable object.
     */
    public static PortraitBitmapDrawable getPatientImage(Context context, Bitmap bmp, @ColorInt int color, CharSequence nickname) {
        PortraitBitmapDrawable pd = new PortraitBitmapDrawable(context, color, color);
        if (bmp != null) {
            pd.setBitmap(bmp);
        } else {
            // Without a bitmap the nickname must be non-null and non-empty; charAt(0) throws on an
            // empty string.
            pd.setLetter(nickname.charAt(0));
        }
        return pd;
    }

    /**
     * Set the weight of {@code v} if layout params are {@link LinearLayout.LayoutParams}
     * @param v The {@link View} to set the weight of
     * @param weight The new weight
     */
    public static void setWeight(View v, float weight) {
        if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            lp.weight = weight;
            // Setting the params back, rather than only mutating them, lets the view pick up the
            // new weight.
            v.setLayoutParams(lp);
        }
    }

    /**
     * Bolds text inside a string resource
     * @param c   The context with which to retrieve our string from
     * @param str An array of strings to bold, to be passed in order of appearance, i.e.
     *            for string "FooBar", 0 = Foo, 1 = Bar
     * @param stringRes The string resource id to bold
     * @param styles Style(s) to apply the sub-strings
     * @return    The spannable so it can be set in a TextView or similar
     */
    public static CharSequence formatStrings(Context c, String[] str, int stringRes, @NonNull CharacterStyle[][] styles){
        int count = str.length;

        //Get an array of empty control characters
        String[] controlStrings = new String[count];
        char[] controlChars = new char[count];

        //Create character of a counted "UTF_CNTRL_1" or higher, one corresponding with index
        for (int i=0; i<count; i++) {
            // Null or empty entries keep control char 0 and an empty format argument, so no span is
            // made for them.
            if (!StringUtil.isNullOrEmpty(str[i])) {
                //We make the control character count up so that the order is preserved
                controlChars[i] = (char) (UTF_CNTRL_1+i);
                // Example: {"Foo", "Bar"} with "%1$s and %2$s" formats to U+0001 Foo U+0001 and
                // U+0002 Bar U+0002. The styles then cover Foo and Bar, and the markers are
                // removed, leaving "Foo and Bar". Marker chars run from 1 to count, so the
                // resource text itself must not contain them.
                controlStrings[i] = Character.toString(controlChars[i]) + str[i] + Character.toString(controlChars[i]);
            } else {
                controlStrings[i] = "";
            }
        }

        // The cast passes the array as the format varargs rather than as one single argument.
        return formatStringsWithControlChars(controlChars, c.getString(stringRes, (Object[])controlStrings), styles);
    }

    /**
     * Formats a string based on control chars surrounding a part of the string. We can then bold/italize these sequences
     * @param controlChars  Control charaters used to surroudn the pieces of sequence we want to style
     * @param str           The string we want to apply styles to
     * @param styles        Styles to apply to each say of the control characters
     * @return              A spannable with the styles we want to apply
     */
    public static CharSequence formatStringsWithControlChars(@NonNull char[] controlChars, @NonNull CharSequence str, @Nullable CharacterStyle[][] styles){
        //Length of the chars is the length of the array of strings
        final int count = controlChars.length;

        // Spans go on the builder while indices are read from the unchanged string copy.
        SpannableStringBuilder sb = new SpannableStringBuilder(str);
        String s = str.toString();

        //Indices contain the start and end point of the text we want to bold
        ArrayList<Pair<Integer, Integer>> rangesToDelete = new ArrayList<>(count);

        //Apply the given styles to given sections
        for (int i=0; i<count; i++){
            char chr = controlChars[i];

            //Get the indices of the UTF sequence
            int start = s.indexOf(chr);
            // The closing marker is searched after the opening one. Only the first pair of each
            // char is used, and a char with fewer than two occurrences gets no span and stays in
            // the text.
            int end = s.indexOf(chr, start + 1);

            if (start >= 0 && end >= 0) {
                //Add indices to remove sequences in second sweep so that this ranges are not shifted
                rangesToDelete.add(new Pair<>(start, end));

                //We must check end must be before the length of the array
                if (styles != null && i < styles.length && styles[i] != null){
                    //If we have a set of styles to apply do it for all of them
                    CharacterStyle[] styleSet = styles[i];
                    for (CharacterStyle style : styleSet) {
                        // The span covers the opening marker and the text but not the closing
                        // marker; once the markers are deleted the builder leaves it on just the
                        // text.
                        sb.setSpan(style, start, end, 0);
                    }
                }
            }
        }

        //Sort the ranges by end index, descending, so the deletions go from right to left and don't shift later ranges
        Collections.sort(rangesToDelete, new Comparator<Pair<Integer, Integer>>() {
            @Override
            public int compare(Pair<Integer, Integer> o1, Pair<Integer, Integer> o2) {
                if (o1.equals(o2)){
                    return 0;
                } else {
                    //The equality test is not exactly "right" here, but since we
                    //Want to go right to left, it should work out
                    if (o1.second > o2.second){
                        return -1;
                    } else {
                        return 1;
                    }
                }
            }
        });

        //Delete the empty control characters
        for (Pair<Integer, Integer> r : rangesToDelete){
            //Two deletions since we only want to remove each individual character, not the string through the second index
            sb.delete(r.second, r.second+1);
            // Closing marker first, then opening, so the first deletion doesn't shift the opening
            // index. The right-to-left order relies on the marked sections not nesting or
            // overlapping; an inner pair would be shifted by the outer pair's opening deletion.
            sb.delete(r.first, r.first+1);
        }

        return sb;
    }

    /**
     * Get the saved color for the current proxy
     *
     * @param context The context
     * @return        The fully saturated color, as an int
     */
    public static int getUserColor(Context context) {
        return getUserColor(context, Session.getWprId());
    }

    /**
     * Get the saved color for the patient at the given index.
     *
     * @param context The context
     * @param index   The index of the patient in the complete patient list
     * @return        The fully saturated color, as an int
     */
    public static int getUserColor(Context context, int index) {
        return getUserColor(context, Session.getWprId(index));
    }

    /**
     * Get the saved color for the proxy at the given WPR ID
     *
     * @param context The context
     * @param wprId   The WPR ID for the user for which to fetch the color
     * @return        The color as an int
     */
    public static int getUserColor(Context context, String wprId) {
        // The stored value is either a palette index or a full ARGB color saved by
        // setPatientColor, which always sets the alpha byte. Example: stored 3 becomes palette
        // entry 3 (mod palette length); stored 0xFF3366CC is used as is.
        int colorIndex = getColorIndex(context, wprId);
        if ((colorIndex & FULL_ALPHA) != FULL_ALPHA) {
            colorIndex = getColorAtIndex(context, colorIndex);
        }
        //The color is inherently more saturated at a lower Alpha value.
        //Coloring white text on top of it would not look very good.
        //Therefore, alpha must always be full for the color to display properly.
        colorIndex = colorIndex | FULL_ALPHA;
        return colorIndex;
    }

    /**
     * @param context The context
     * @param color   The color to look up
     * @return    the index that matches the color passed in, or 0 if none matches.
     */
    public static int getIndexFromColor(@NonNull Context context, @ColorInt int color) {
        TypedArray colorArray = getColorArray(context);
        int result = 0;
        for (int index = 0; index < colorArray.length(); index++) {
            // Palette entries are made opaque before comparing, so only an opaque color can match.
            // No match returns 0, indistinguishable from a match on the first entry.
            if ((colorArray.getColor(index, 0) | FULL_ALPHA) == color) {
                result = index;
                break;
            }
        }
        colorArray.recycle();
        return result;
    }

    /**
     * Get the index of the color saved for the user at the given WPR ID
     *
     * @param context The context
     * @param wprId   The WPR ID for the user for which to fetch the color
     * @return        The color index as an int
     */
    private static int getColorIndex(Context context, String wprId){
        int colorIndex;
        String key = GenericUtil.userColorString(wprId);
        // -1 means nothing is stored for this user yet.
        colorIndex = Storage.getApplicationInteger(key, -1);
        if (colorIndex == -1) {
            // Seeds default colors for every patient in the session, then reads again; 0 is used
            // if this user still has none.
            TypedArray colorArray = getColorArray(context);
            GenericUtil.setupDefaultColors(Session.getPatientList(), colorArray.length());
            colorArray.recycle();
            colorIndex = Storage.getApplicationInteger(key, 0);
        }
        return colorIndex;
    }

    /**
     * Get a color from a given index (does not include alpha)
     *
     * @param context The context
     * @param index   The index of the color to fetch
     * @return        The color for the given index
     */
    public static int getColorAtIndex(Context context, int index) {
        TypedArray colorArray = getColorArray(context);
        // Wraps past the end: with 8 palette colors, index 10 gives entry 2. A negative index
        // stays negative under Java's %, so index must be 0 or more.
        int color = colorArray.getColor(index % colorArray.length(), 0);
        colorArray.recycle();
        return color;
    }

    /**
     * Get the array of colors used by WP. You are responsible for
     * {@link TypedArray#recycle() recycling} the result of this method.
     *
     * @param context The context
     * @return A {@link TypedArray} of the current color palette.
     */
    public static TypedArray getColorArray(Context context) {
        TypedArray colorArray = context.getResources().obtainTypedArray(R.array.Branding_PortraitColors);
        // An empty palette fails here, which also keeps getColorAtIndex from dividing by zero.
        if (colorArray.length() == 0) {
            throw new AssertionError("You must specify colors in Branding_PortraitColors.");
        }
        return colorArray;
    }

    /**
     * Get a Color or ColorStateList from an attribute.
     *
     * @param context Context
     * @param attr The attribute to check
     * @param cl container for the Color or ColorStateList
     */
    private static void getColorOrListFromAttribute(Context context, @AttrRes int attr, ColorOrStateList cl) {
        // A null container is a no-op.
        if (cl == null) {
            return;
        }
        TypedValue t = getAttributeTypedValue(context, attr);
        //It is ambiguous whether the attribute is a Color or ColorStateList. Both of them
        //get generated into an XML file so it is necessary to check the type at runtime.
        if (t.type == TypedValue.TYPE_STRING) {
            cl.setColorStateList(AndroidApi.getColorStateList(context, t.resourceId));
        } else {
            // Any non-string type, including an attribute the theme doesn't define, is read as a
            // raw color from data; an undefined one gives 0.
            cl.setColor(t.data);
        }
    }

    /**
     * Retrieves a color value from the current {@link android.content.res.Resources.Theme}.
     * @param context Context
     * @param attr The attribute to retrieve a color for.
     * @return Color value from the current theme.
     */
    @ColorInt
    public static int getColorFromAttribute(Context context, @AttrRes int attr) {
        ColorOrStateList cl = new ColorOrStateList();
        getColorOrListFromAttribute(context, attr, cl);
        // For a state list, its default color is returned.
        if (cl.getColorStateList() != null) {
            return cl.getColorStateList().getDefaultColor();
        }
        return cl.getColor();
    }

    /**
     * Returns 0 if the attribute is not a dimension.
     * @param context Context
     * @param attr The attribute to retrieve the dimension from
     * @return A float.
     */
    public static float getDimensionFromAttribute(Context context, @AttrRes int attr) {
        TypedValue typedValue = getAttributeTypedValue(context, attr);
        switch (typedValue.type) {
            case TypedValue.TYPE_ATTRIBUTE:
                // A TYPE_ATTRIBUTE value points at another attribute, so it is resolved again,
                // once per link in the chain.
                return getDimensionFromAttribute(context, typedValue.resourceId);
            case TypedValue.TYPE_DIMENSION:
                return typedValue.getDimension(context.getResources().getDisplayMetrics());
        }
        // Anything else, including an undefined attribute, gives 0.
        return 0;
    }

    /**
     * Retrieves the TypedValue for an attribute.
     *
     * @param context Context
     * @param attr The attribute to retrieve a TypedValue for.
     * @return the TypedValue.
     */
    @NonNull
    private static TypedValue getAttributeTypedValue(Context context, @AttrRes int attr) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme t = context.getTheme();
        // resolveRefs is true, so references are followed to the final value.
        t.resolveAttribute(attr, typedValue, true);
        return typedValue;
    }

    /**
     * Set the image for the current proxy via the Uri for the user's image
     *
     * @param uri The Uri for the user image
     */
    public static boolean setPatientImage(Uri uri) {
        return setPatientImage(uri, Session.getWprId());
    }

    /**
     * Set the image for the proxy via the Uri for the user's image given the wprId
     * @param uri The Uri for the user image
     * @param wprId of the profile for which the image should be set
     * @return true if the image was set, false if not.
     */
    public static boolean setPatientImage(Uri uri, String wprId) {
        // Always uses the current patient's index, so wprId must belong to the current patient for
        // the session entry to match the stored key.
        return setPatientImage(uri, wprId, Session.getPatientIndex());
    }

    /**
     * @param uri to load the image from.
     * @param wprId of the profile for which the image should be set
     * @param index of the profile in the patient list.
     * @return true if the image was set, false if not.
     */
    public static boolean setPatientImage(Uri uri, String wprId, int index) {
        //Store into app settings so we'll save for later
        if (StringUtil.isNullOrEmpty(wprId)) {
            return false;
        }

        //If wprId is valid, set the image to the list, and invalidate caches if needed
        //to ensure the GUI will reflect the new image when loaded.
        String key = GenericUtil.userIconString(wprId);
        // Order: persist the Uri under the user's key, update the session entry, then clear the
        // cached image so the next load reads the new one. A null uri throws NullPointerException
        // here, after the wprId check.
        Storage.setApplicationString(key, uri.toString());
        Session.putPatientImage(index, uri);
        Session.getPatientAtIndex(index).invalidateImageCache();
        return true;
    }

    /**
     * Remove the patient's image for the given wprId.
     * @param wprId The patient's wprid
     * @param index The index of the patient in the patient list.
     * @return true if the value was removed, false if not
     */
    public static boolean removePatientImage(String wprId, int index) {
        if (StringUtil.isNullOrEmpty(wprId)) {
            return false;
        }
        String key = GenericUtil.userIconString(wprId);
        Storage.removeApplicationSetting(key);
        Session.getPatientAtIndex(index).invalidateImageCache();
        return true;
    }

    /**
     * Get the nickname of the patient with the given ID
     *
     * @param wprId The WPR ID of the patient for whom to fetch the nickname
     * @return      The nickname of the patient, or an empty string if not available
     */
    static String getPatientNickname(String wprId){
        // Null or empty IDs give "" without a storage lookup.
        if (StringUtil.isNullOrEmpty(wprId)) {
            return "";
        }

        String key = GenericUtil.patientNicknameKey(wprId);
        return Storage.getApplicationString(key, "");
    }

    /**
     * Set the patient nickname for the patient with the given WPR ID
     *
     * @param nickname   The nickname to set
     * @param wprId      The WPR ID of the patient
     * @return true if the nickname was set, false if not
     */
    public static boolean setPatientNickname(String nickname, String wprId){
        //Store into app settings so we'll save for later
        if (StringUtil.isNullOrEmpty(wprId)) {
            return false;
        }

        String key = GenericUtil.patientNicknameKey(wprId);
        Storage.setApplicationString(key, nickname);
        return true;
    }

    /**
     * Remove the patient's nick name for the given wprId. The nickname will not be able to be fetched
     * once it is removed.
     * @param wprId The patient's wprid
     */
    public static boolean removePatientNickname(String wprId){
        if (StringUtil.isNullOrEmpty(wprId)) {
            return false;
        }
        String key = GenericUtil.patientNicknameKey(wprId);
        Storage.removeApplicationSetting(key);
        return true;
    }

    /**
     * Sets the patient color index based on the array of colors from
     * Branding_PortraitColors.
     *
     * @param index The index to set
     * @return True if the value was set
     */
    public static boolean setPatientColorIndex(int index) {
        return setPatientColorIndex(index, Session.getWprId());
    }

    /**
     * Sets the patient color index based on a WPR ID.
     * @param index The index to set
     * @param wprId The WPR ID of the patient
     * @return True if the value was set
     */
    @SuppressWarnings("SameParameterValue")
    private static boolean setPatientColorIndex(int index, String wprId) {
        if (StringUtil.isNullOrEmpty(wprId)) {
            return false;
        }
        String key = GenericUtil.userColorString(wprId);
        // The index is stored without alpha bits, so getUserColor reads it back as a palette
        // index. Only -1, the value when nothing is stored, is treated as unset by getColorIndex.
        Storage.setApplicationInteger(key, index);
        return true;
    }

    /**
     * Sets the patient color based on value.
     * @param color - is the color to set.
     * @return true if the value was set.
     */
    public static boolean setPatientColor(@ColorInt int color) {
        return setPatientColor(color, Session.getWprId());
    }

    /**
     * Sets the patient color based on the given color value and given wprId.
     * Ensures that the alpha value is full for proper coloring.
     * @param color - is the color to set.
     * @param wprId of the patient user.
     * @return true if the value was set.
     */
    public static boolean setPatientColor(@ColorInt int color, String wprId) {
        if (StringUtil.isNullOrEmpty(wprId)) {
            return false;
        }
        String key = GenericUtil.userColorString(wprId);
        // Forcing full alpha marks the stored value as an explicit color, which is how
        // getUserColor tells it apart from a palette index. It overwrites any index stored before
        // under the same key.
        color = color | FULL_ALPHA;
        Storage.setApplicationInteger(key, color);
        return true;
    }

    /**
     * Builds a LinearLayout.LayoutParams, creates, and adds a FrameLayout to linearlayout
     * @param c - context
     * @param linearlayout - LinearLayout to add the new FrameLayout to
     * @param address - View id of the new FrameLayout
     */
    @NonNull
    public static FrameLayout makeFrameLayout(Context c, LinearLayout linearlayout, @IdRes int address){
        FrameLayout framelayout = new FrameLayout(c);
        // Width matches the parent and height wraps; these params replace the defaults addView
        // assigned.
        LinearLayout.LayoutParams framelayoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        framelayout.setId(address);
        linearlayout.addView(framelayout);
        framelayout.setLayoutParams(framelayoutparams);
        return framelayout;
    }

    public static TextView inflateListHeader(LayoutInflater inflater, ViewGroup container, int textResId) {
        // -1 appends the header after the existing children.
        return inflateListHeader(inflater, container, textResId, -1);
    }

    public static TextView inflateListHeader(LayoutInflater inflater, ViewGroup container, int textResId, int index) {
        // attachToRoot is false so the header can be inserted at the chosen position below.
        TextView header = (TextView) inflater.inflate(R.layout.wp_list_header, container, false);
        header.setText(textResId);
        setListHeaderColors(header);
        container.addView(header, index);
        return header;
    }

    public static void inflateSeparator(LayoutInflater inflater, ViewGroup container) {
        container.addView(inflater.inflate(R.layout.wp_thin_separator, container, false));
    }

    public static void showInProcessOfRequest(Context context) {
        Toast.makeText(context, R.string.wp_generic_toast_talktoserver, Toast.LENGTH_SHORT).show();
    }

    public static void showServerError(Context context) {
        Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
    }

    public static void showServerError(View parentView) {
        Snackbar.make(parentView, R.string.wp_generic_servererror, Snackbar.LENGTH_SHORT).show();
    }

    public static void setListHeaderColors(TextView listHeader) {
        listHeader.setBackgroundColor(Session.getBackgroundColor());
        listHeader.setTextColor(Session.getSecondaryHeaderTextColor());
    }

    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The translucent flag must be cleared and system bar backgrounds enabled, or the status
        // bar color is not drawn. setStatusBarColor exists from API 21.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Attempts to parse a color specified by a hex string in the (#rrggbb) or (rrggbb) format
     *
     * @param hexStr The hex string to convert to a color
     * @return An int that represents the color as attempted parsed from the hex string,
     *         or the default color as specified ServerColors#getDefaultColor
     */
    public static int colorFromString(String hexStr){
        if (StringUtil.isNullOrEmpty(hexStr)){
            return ServerColors.getDefaultColor();
        }
        // Examples: " #3366CC" is trimmed, loses its '#', parses as 0x003366CC and gets alpha,
        // giving 0xFF3366CC. "000000" becomes 0xFF000000 and is then replaced by the default.
        // Three-digit shorthand is not expanded: "FFF" reads as 0xFF000FFF.
        hexStr = hexStr.trim();

        int color;

        //The leading '#' is optional
        if (hexStr.startsWith("#")) {
            hexStr = hexStr.substring(1);
        }

        //Try to parse the values, if we fail, just fallback to the defaults
        try {
            //For an 8-length string, we assume this includes an alpha value
            color = (int) Long.parseLong(hexStr, 16);

            //In the case of a 3-channel field, no alpha is provided, so this is our default.
            if ((color & 0xff000000) == 0x00000000) {
                color |= 0xff000000;
            }
        } catch (NumberFormatException e) {
            // Non-hex text falls back to the default color.
            color = ServerColors.getDefaultColor();
        }

        //Opaque black is treated as unset and replaced by the default color
        if (color == 0xff000000) {
            color = ServerColors.getDefaultColor();
        }

        return color;
    }

    private static void viewPop(View view, float scaleFactor, float alphaFactor) {
        // Scales to scaleFactor and fades to alphaFactor, then returns to full size and opacity,
        // with the animator's default duration.
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1f, scaleFactor, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, scaleFactor, 1f),
                PropertyValuesHolder.ofFloat("alpha", 1f, alphaFactor, 1f));
        a.start();
    }

    public static void viewPop(View view) {
        // 10% larger and down to 20% opacity at the midpoint.
        viewPop(view, 1.1f, 0.2f);
    }

    /**
     * Tint the {@link Drawable} and set it to top in {@link TextView}
     * @param context the context to load the drawable with
     * @param textView the view to set the drawable on
     * @param iconDrawableId the drawable resource of the icon
     * @param iconSizePx the size to resize icon to in pixels
     * @param color the color to tint it
     */
    public static void setTextDrawableTop(Context context, TextView textView, @DrawableRes int iconDrawableId,
                                          int iconSizePx, @ColorInt int color) {
        Drawable drawable = ContextCompat.getDrawable(context, iconDrawableId);
        // setCompoundDrawablesRelative uses the drawable's current bounds, so they must be set
        // first. The text and icon get the same color.
        drawable.setBounds(0, 0, iconSizePx, iconSizePx);
        colorifyDrawable(drawable, color);

        textView.setTextColor(color);
        // Relative placement puts the icon above the text; start and end follow layout direction.
        textView.setCompoundDrawablesRelative(null, drawable, null, null);
    }

    /**
     * Sets a color filter on the drawable to allow for tinting it with a new color
     * @param d The drawable to tint
     */
    public static void colorifyDrawable(Drawable d) {
        colorifyDrawable(d, Session.getTintColor());
    }

    /*
     * Sets a color filter on the drawable to allow for tinting it with a new color and exect color.
     */
    public static void colorifyDrawable(Drawable d, int color){
        // A null drawable is a no-op.
        if (d == null) {
            return;
        }

        PorterDuffColorFilter iconFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // mutate() keeps drawables sharing state with this one, such as other uses of the same
        // resource, in their original color. SRC_ATOP paints the color only over the drawable's
        // non-transparent pixels, keeping its alpha.
        d.mutate();
        d.setColorFilter(iconFilter);
    }

    /**
     * Encapsulates the the calculations necessary for bottom button
     * @return the height of the button, in px.
     */
    public static int getHeightForBottomButton(Context context) {
        // Button height plus a margin above and below, rounded once: 48 px + 2 × 16 px = 80 px.
        return Math.round(context.getResources().getDimension(R.dimen.wp_general_bottom_button_height) +
                context.getResources().getDimension(R.dimen.wp_general_margin) * 2);
    }

    /**
     * Tints a {@link Drawable}.
     * @param drawable to be tinted. If the {@link Drawable} is a {@link LayerDrawable} with more than
     *                 one layer and a tint layer (id=wp_drawable_tintedlayer), only that layer is tinted
     *                 and the LayerDrawable will be returned. Otherwise the whole drawable is tinted.
     * @param tintColor to tint the drawable.
     * @return the tinted {@link Drawable}. This drawable will be different than the passed in
     *         drawable, so callers should set this drawable to the view after calling.
     */
    public static Drawable makeTintedDrawable(@NonNull Drawable drawable, @ColorInt int tintColor) {
        Drawable tintedLayer = null;
        LayerDrawable layerDrawable = null;
        // Only a LayerDrawable with more than one layer and a layer tagged wp_drawable_tintedlayer
        // gets layer-only tinting; anything else is tinted whole.
        if (drawable instanceof LayerDrawable) {
            LayerDrawable candidate = (LayerDrawable) drawable;
            if (candidate.getNumberOfLayers() > 1) {
                tintedLayer = candidate.findDrawableByLayerId(R.id.wp_drawable_tintedlayer);
                if (tintedLayer != null) {
                    layerDrawable = candidate;
                    drawable = tintedLayer;
                }
            }
        }

        Drawable tintedDrawable = DrawableCompat.wrap(drawable);
        // mutate() keeps the tint off other drawables sharing this state.
        tintedDrawable.mutate();
        DrawableCompat.setTint(tintedDrawable, tintColor);

        if (layerDrawable != null) {
            // The wrapped layer replaces the original one, and the LayerDrawable passed in is
            // itself updated and returned.
            layerDrawable.setDrawableByLayerId(R.id.wp_drawable_tintedlayer, tintedDrawable);
            return layerDrawable;
        }
        return tintedDrawable;
    }

    /**
     * Automatically calculate the ideal item size. If calculation will result in item size that is too
     * big, we'll include an extra starting or ending bit of margin space to fill up the screen instead.
     *
     * @param totalAvailableSpace The total amount of space we have to work with
     * @param idealItemSize The ideal size for each individual item
     * @param itemSizeMax The number of items the available space is divided among
     * @param fillEmptySpaceWithStartOrEndMargin Whether or not to add extra margin at the beginning or end of the bubbles to fill up empty space.
     *                                           The decision to do this should be made based on the design.
     * @return The adjusted item size
     */
    public static float getItemSize(float totalAvailableSpace, float idealItemSize, int itemSizeMax, boolean fillEmptySpaceWithStartOrEndMargin) {
        //Adjust ideal item size as necessary
        float adjustedIdealItemSize = (totalAvailableSpace / itemSizeMax) - 0.5f;
        // Example with 1000 px and 5 slots: 1000 / 5 - 0.5 = 199.5. With an ideal size of 120 that
        // is larger, so the result is 199.5 when filling, else 120. With itemSizeMax 0 the float
        // division gives infinity, which always takes this branch.
        if (adjustedIdealItemSize > idealItemSize) {
            //Use the start and end space to fill up empty space
            if (fillEmptySpaceWithStartOrEndMargin) {
                return adjustedIdealItemSize;
            }

            //Otherwise stick to the ideal size
            return idealItemSize;
        } else {
            // Otherwise items are sized so a whole number plus a half fit exactly: 1000 px with
            // ideal 300 gives floor(3.33 - 0.5) = 2, then 1000 / 2.5 = 400. The added 0.5 changes
            // nothing for a non-negative floor; when the space is under half the ideal size the
            // floor is -1, the cast gives 0, and the result is twice the available space.
            int thirdItems = (int) (Math.floor((totalAvailableSpace / idealItemSize) - (1 / 2f)) + 0.5);
            return totalAvailableSpace / (thirdItems + (1 / 2f));
        }
    }

    /**
     * Get the toolbar background so we can use the setBackgroundDrawable() method
     *
     * @return The background drawable for the toolbar
     */
    public static Drawable getToolbarBackgroundDrawable(Context context) {
        int simpleColor = Session.getActionBarTintColor();

        //Set primary color as default if the action bar tint color is not set
        if ((simpleColor & FULL_ALPHA) != FULL_ALPHA) {
            simpleColor = UiUtil.getColorFromAttribute(context, R.attr.colorPrimary);
        }

        return new ColorDrawable(simpleColor);
    }

    /**
     * Get Toolbar background lighter Version.
     * @param context the context used to resolve the fallback theme color
     * @return The lighter background drawable for the toolbar
     */
    public static Drawable getToolbarBackgroundLightDrawable(Context context) {
        int lightColor = Session.getBackgroundColor();

        //Set primary color as default if lightColor is not set
        if ((lightColor & FULL_ALPHA) != FULL_ALPHA) {
            lightColor = UiUtil.getColorFromAttribute(context, R.attr.colorPrimary);
        }

        return new ColorDrawable(lightColor);
    }

    /**
     * If the software keyboard is shown, hide it. If it is not shown,
     * do nothing.
     * @param activity - is the activity for which the keyboard is associated with.
     */
    public static void hideSoftKeyboard(@NonNull Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sets the InputType of a TextView, to permit only numeric input. Will use decimal or comma separator,
     * depending on the local of the current device.
     * @param numericTextView - TextView to modify.
     */
    public static void setupTextViewForNumericInput(TextView numericTextView) {
        final char decimalSeparator = LocaleUtil.getDecimalSeparator();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the locale-aware key listener accepts digits and the locale's decimal
            // separator, with no sign.
            numericTextView.setKeyListener(DigitsKeyListener.getInstance(LocaleUtil.getFormatterLocale(), false, true));
        } else {
            // Before API 26, a '.' separator works with the stock decimal input type; any other
            // separator needs the filter below.
            if (decimalSeparator == '.') {
                numericTextView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else {
                InputFilter decimalSeparatorInputFilter = new InputFilter() {
                    @Nullable
                    @SuppressWarnings("SpellCheckingInspection")
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int startDest, int endDest) {

                        // Looks for a separator in the existing text outside the range being
                        // replaced, [startDest, endDest), so replacing a selected separator may
                        // insert a new one.
                        boolean destinationContainsSeparator = false;
                        for (int index = 0; index < startDest; index++){
                            if (dest.charAt(index) == decimalSeparator){
                                destinationContainsSeparator = true;
                                break;
                            }
                        }

                        if (!destinationContainsSeparator){
                            for (int index = endDest; index < dest.length(); index++){
                                if (dest.charAt(index) == decimalSeparator){
                                    destinationContainsSeparator = true;
                                    break;
                                }
                            }
                        }

                        // At most one separator overall: once one exists, further separators are
                        // dropped along with anything that isn't a digit. Example: typing "3,4x"
                        // into an empty field keeps "3,4"; typing "," into "12,5" keeps nothing.
                        boolean inputContainsOneSeparator = destinationContainsSeparator;
                        boolean inputIsValid = true;

                        StringBuilder sb = new StringBuilder();
                        for (int i = start; i < end; i++) {
                            char c = source.charAt(i);
                            if (c == decimalSeparator && !inputContainsOneSeparator) {
                                sb.append(c);
                                inputContainsOneSeparator = true;
                            } else if (Character.isDigit(c)) {
                                sb.append(c);
                            } else {
                                inputIsValid = false;
                            }
                        }

                        if (inputIsValid) { //Allow, return null.
                            return null;
                        } else { //Disallow, return sanitized string.
                            if (source instanceof Spanned) {
                                SpannableString sp = new SpannableString(sb);
                                TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                                return sp;
                            } else {
                                return sb;
                            }
                        }
                    }
                };
                // setFilters replaces any filters already on the view.
                numericTextView.setFilters(new InputFilter[] {decimalSeparatorInputFilter});
            }
        }
        // Applied in every branch.
        numericTextView.setSingleLine();
    }

    /**
     * Combines the given alpha value and color into the ARGB format.
     * In this case, color is in RGB format and alpha can range from 0-255.
     * @param alphaInt - The alpha value. Ranges from 0 to 255.
     * @param color - Is any color, in RGB format.
     * @return Expects in RGB format, this will return ARGB.
     */
    public static int applyAlphaToColor(int alphaInt, int color) {
        // Example: alpha 0x80 and color 0x3366CC give 0x80FFFFFF & 0xFF3366CC = 0x803366CC. Any
        // alpha bits in color are discarded; alphaInt above 255 keeps only its low 8 bits, so 256
        // gives alpha 0.
        return (alphaInt << 24 | 0x00FFFFFF) & (color | FULL_ALPHA);
    }
}
