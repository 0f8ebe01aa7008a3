package epic.mychart.android.library.graphics;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Static graphics utilities.
 */
final class GraphicsUtil {
    /**
     * Absolute tolerance: values closer than 1e-5 count as equal.
     */
    private static final double EPS = 1e-5;
    private GraphicsUtil() {}

    static boolean isEqual(double px, double py)
    {
        return Math.abs(px - py) < EPS;
    }
    static boolean isZero(double px)
    {
        return isEqual(px, 0);
    }

    /**
     * Shortens large doubles in accordance with the following format:
     * exactly 1 billion or 1 million gives '1B' or '1M' (or '-1B' / '-1M')
     * above 1 billion or 1 million gives '>1B' or '>1M' (or '<-1B' / '<-1M')
     * for 1 thousand or above, we show 'K' (e.g., 9.7K)
     *
     * @return String representation of double in short form.
     */
    static String shortenDouble(double value)
    {
        int[] highValues = new int[]{1000000000, 1000000};
        String[] letters = new String[]{"B", "M"};

        double absValue = Math.abs(value);

        // Check for high values first (we will use largest first and step down).
        for (int i = 0; i < highValues.length; i++)
        {
            if (isEqual(absValue, highValues[i]))
            {
                return (value >= 0 ? "1" : "-1") + letters[i];
            }
            if (absValue > highValues[i])
            {
                return (value >= 0 ? ">1" : "<-1") + letters[i];
            }
        }

        String strValue;

        // Built under the US default so the decimal separator is '.'; the previous default is
        // restored afterwards.
        Locale backupLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        DecimalFormat df = new DecimalFormat("0.#");

        if (absValue >= 1000)
        {
            // Keeps the sign and one decimal: -2500 gives "-2.5K".
            strValue = df.format(value / 1000) + "K";
        } else
        {
            strValue = df.format(value);
        }

        Locale.setDefault(backupLocale);

        return strValue;
    }

    public static boolean isNullOrWhiteSpace(CharSequence string)
    {
        return string == null || string.toString().trim().isEmpty();
    }
}
