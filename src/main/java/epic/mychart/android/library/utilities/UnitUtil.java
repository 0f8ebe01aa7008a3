package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 *  Utility methods for converting between units of measure.
 */
public class UnitUtil {
    private UnitUtil() {}

    /**
     * Returns a string representing the localized form of a temperature given in Fahrenheit.
     * @param fahrenheitTemp A temperature in Fahrenheit. It must be a valid double number,
     * or must be null or white space.
     * @return A string of the temperature, in the appropriate unit based on the current locale.
     * In the US, the unit will be Fahrenheit
     */
    public static String fahrenheitToLocalizedTemp(String fahrenheitTemp) {
        // Null or blank input is returned unchanged, so null comes back as null.
        if (StringUtils.isNullOrWhiteSpace(fahrenheitTemp)) {
            return fahrenheitTemp;
        }

        if (LocaleUtil.isUSLocale()) {
            // The US branch appends the unit without parsing, so any text passes through.
            return fahrenheitTemp + "\u02daF";
        } else {
            //convert to celsius
            double celsiusTemp = (Double.parseDouble(fahrenheitTemp) - 32) * 5 / 9;

            //DecimalFormat.format() uses the setting of Locale.setDefault
            Locale loc = Locale.getDefault();
            // Non-numeric input has already thrown NumberFormatException before this point. The
            // process-wide default locale is swapped only for the format call and restored right
            // after.
            Locale.setDefault(LocaleUtil.getFormatterLocale());

            //"0.#" gives one decimal point, for example 37.5
            String celsiusWithDegrees = new DecimalFormat("0.#").format(celsiusTemp) + "\u02daC";

            //set to the original setting
            Locale.setDefault(loc);

            // Example: 99.5 °F gives 67.5 × 5 / 9 = 37.5, so "37.5˚C"; 98.6 gives 37, so "37˚C"
            // since # drops a trailing zero. A comma locale gives "37,5˚C".
            return celsiusWithDegrees;
        }
    }

    /**
     * #lb = 2.20462 * #kg
     *
     * @param kilograms the number of kilograms to convert to pounds
     * @return The number of pounds which corresponds to the given number
     * of kilograms.
     */
    public static double kilogramsToPounds(double kilograms) {
        final double POUNDS_IN_KG = 2.20462;
        // Example: 70 kg gives about 154.3 lb.
        return kilograms * POUNDS_IN_KG;
    }

    /**
     * #cm = 100 * #m
     *
     * @param meters
     * The number of meters
     * @return The number of centimeters which
     * corresponds to the given number of meters.
     */
    public static double metersToCentimeters(double meters) {
        final double CENTIMETERS_IN_METERS = 100;
        return meters * CENTIMETERS_IN_METERS;
    }

    /**
     * #feet = 3.28084 * #m
     *
     * @param meters
     * The number of meters
     * @return The number of feet which
     * corresponds to the given number of meters.
     */
    public static double metersToFeet(double meters) {
        final double FEET_IN_METERS = 3.28084;
        // Example: 1.75 m gives about 5.74 ft.
        return meters * FEET_IN_METERS;
    }

    /**
     * #in = 39.3701 * #m
     *
     * @param meters
     * The number of meters
     * @return The number of inches which
     * corresponds to the given number of meters.
     */
    public static double metersToInches(double meters){
        final double INCHES_IN_METERS = 39.3701;
        // Example: 1.75 m gives about 68.9 in.
        return meters * INCHES_IN_METERS;
    }

    /**
     * #kilometers = #m / 1000
     * @param meters
     * The number of meters
     * @return The number of kilometers which
     * corresponds to the given number of meters.
     */
    public static double metersToKilometers(double meters){
        final double METERS_IN_KILOMETER = 1000;
        return meters / METERS_IN_KILOMETER;
    }

    /**
     * #mi =  0.000621371 * #m
     *
     * @param meters
     * The number of meters
     * @return The number of miles which
     * corresponds to the given number of meters.
     */
    public static double metersToMiles(double meters){
        final double MILES_IN_METERS = 0.000621371;
        // Example: 1609.34 m gives about 1.0 mi.
        return meters * MILES_IN_METERS;
    }
}
