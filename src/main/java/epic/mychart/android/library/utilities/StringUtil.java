package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.support.v4.text.BidiFormatter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;

import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A library utility class for common string handling.
 */
public final class StringUtil {

    private StringUtil() {
    }

    //region Checks

    /**
     * @return true if the text is null or has no characters. Whitespace counts as content.
     */
    public static boolean isNullOrEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Compares two strings without regard to case. Two nulls are equal; null and a string are not.
     */
    public static boolean equalIgnoreCase(String first, String second) {
        if (first == null) {
            return second == null;
        }
        return first.equalsIgnoreCase(second);
    }

    /**
     * Checks whether a delimited list holds the given item, e.g. contains("A^B^", "^", "B", true).
     *
     * @param delimitedList The list, items separated by the delimiter. Empty items are ignored.
     * @param delimiter     The literal separator.
     * @param item          The item to look for.
     * @param ignoreCase    Whether the item is compared without regard to case.
     * @return true if one of the list's items equals the item.
     */
    public static boolean contains(String delimitedList, String delimiter, String item, boolean ignoreCase) {
        if (isNullOrEmpty(delimitedList) || isNullOrEmpty(delimiter) || item == null) {
            return false;
        }
        for (String listItem : delimitedList.split(Pattern.quote(delimiter))) {
            if (ignoreCase ? listItem.equalsIgnoreCase(item) : listItem.equals(item)) {
                return true;
            }
        }
        return false;
    }
    //endregion

    //region Conversions

    /**
     * Lower-cases with the US locale, so the result does not depend on the device language
     * (e.g. "TITLE" stays "title" under Turkish). Null gives null.
     */
    public static String usLowerCase(String text) {
        return text == null ? null : text.toLowerCase(Locale.US);
    }

    /**
     * Upper-cases with the US locale. Null gives null.
     */
    public static String usUpperCase(String text) {
        return text == null ? null : text.toUpperCase(Locale.US);
    }

    /**
     * @return the text without leading and trailing whitespace, or null for null.
     */
    public static String trimmedString(String text) {
        return text == null ? null : text.trim();
    }

    /**
     * Trims the text and upper-cases its first character, e.g. " today" gives "Today".
     * Null and blank text come back trimmed (null stays null).
     */
    public static String trimAndCapitalize(String text) {
        String trimmed = trimmedString(text);
        if (isNullOrEmpty(trimmed)) {
            return trimmed;
        }
        return trimmed.substring(0, 1).toUpperCase(LocaleUtil.getFormatterLocale()) + trimmed.substring(1);
    }

    /**
     * Turns Windows ("\r\n") and old Mac ("\r") line breaks into "\n" so text views show one line
     * break for each. Null gives null.
     */
    public static String fixNewLines(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Strips HTML markup and decodes entities (see {@link ToDoUtil.StringUtil#removeHTML(String)}).
     * Null gives null.
     */
    public static String removeHTML(String text) {
        if (text == null) {
            return null;
        }
        return ToDoUtil.StringUtil.removeHTML(text);
    }

    /**
     * Joins the strings with the delimiter (see {@link ToDoUtil.StringUtil#combine(Collection, String)}).
     */
    public static String combine(Collection<String> strings, String delimiter) {
        return ToDoUtil.StringUtil.combine(strings, delimiter);
    }

    /**
     * Prepares one dot-separated piece of a version string for {@link Integer#parseInt(String)}:
     * a trailing "+" (or anything else after the leading digits, as in "7+" or "3b") is cut off,
     * and a piece without digits counts as "0".
     */
    public static String cachePlus(String versionPiece) {
        if (versionPiece == null) {
            return "0";
        }
        String trimmed = versionPiece.trim();
        int end = 0;
        while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end))) {
            end++;
        }
        return end == 0 ? "0" : trimmed.substring(0, end);
    }

    /**
     * @return the UTF-8 bytes of the text; an empty array for null.
     */
    public static byte[] getBytes(String text) {
        if (text == null) {
            return new byte[0];
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }
    //endregion

    //region Bidirectional text

    /**
     * Wraps the text so it keeps its own direction inside text of the other direction (e.g. a
     * Latin reading inside a right-to-left screen).
     */
    public static String getBidiString(Context context, String text) {
        if (text == null) {
            return null;
        }
        return getBidiFormatter(context).unicodeWrap(text);
    }

    /**
     * Formats a string resource after wrapping each text argument with {@link #getBidiString(Context, String)}.
     */
    public static String getBidiStringFromResources(Context context, @StringRes int resId, Object... args) {
        return context.getString(resId, wrapArguments(context, args));
    }

    /**
     * Formats a plurals resource after wrapping each text argument with {@link #getBidiString(Context, String)}.
     */
    public static String getBidiQuantityStringFromResources(Context context, @PluralsRes int resId, int quantity, Object... args) {
        return context.getResources().getQuantityString(resId, quantity, wrapArguments(context, args));
    }

    private static Object[] wrapArguments(Context context, Object[] args) {
        if (args == null) {
            return new Object[0];
        }
        BidiFormatter formatter = getBidiFormatter(context);
        Object[] wrapped = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Numbers keep their type so that %d placeholders still accept them.
            wrapped[i] = args[i] instanceof CharSequence ? formatter.unicodeWrap(args[i].toString()) : args[i];
        }
        return wrapped;
    }

    private static BidiFormatter getBidiFormatter(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return BidiFormatter.getInstance(configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }
    //endregion

    //region Styling

    /**
     * Joins two strings with a space, each piece styled with its own text appearance. A missing
     * piece is left out together with the space.
     */
    public static CharSequence getStyledConcatenatedString(Context context, String first, @StyleRes int firstStyle,
                                                           String second, @StyleRes int secondStyle) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        appendStyled(context, builder, first, firstStyle);
        if (!isNullOrEmpty(second) && builder.length() > 0) {
            builder.append(' ');
        }
        appendStyled(context, builder, second, secondStyle);
        return builder;
    }

    private static void appendStyled(Context context, SpannableStringBuilder builder, String text, @StyleRes int style) {
        if (isNullOrEmpty(text)) {
            return;
        }
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new TextAppearanceSpan(context, style), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    //endregion
}
