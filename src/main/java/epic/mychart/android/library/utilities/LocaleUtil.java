package epic.mychart.android.library.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.DrawableRes;
import android.util.DisplayMetrics;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;

/**
 * A library utility class that handles information about the current locale.
 */
public final class LocaleUtil {

    //Hard coded strings identifying English Locale languages
    private static final String ENGLISH = "en";
    /**
     * Fallback formatter locale when neither storage nor the server supplies one. The part after
     * the hyphen becomes the country of the derived locales.
     */
    private static final String EN_US = "en-US";

    // ISO 3166 three-letter country code for the United States
    private static final String ISO_3166_3_LETTER_COUNTRY_CODE = "USA";

    //A Locale containing the preferences of the user, loaded as the device locale
    private static Locale sUserLocale; 
    /**
     * Sets the user's Locale from the current default Locale.
     */
    public static void setUserLocale() { 
        // Snapshot of the default locale. getLanguageLocale compares it with the current default
        // to detect a system locale change.
        sUserLocale = Locale.getDefault();
        // Only the first capture becomes the device locale. Later changes come in through
        // handleLocaleSwitch, which reads the configuration instead.
        if (sDeviceLocale == null) {
            setDeviceLocale(sUserLocale);
        }
    }
    
    //A Locale used for setting text on the screen, uses the servers allowed locales and falls back to the device locale
    private static Locale sLanguage;

    /**
     * Gets the text Locale of the user
     */
    public static Locale getLanguageLocale() {
        // A changed default locale makes the cached text locale stale, so both are re-derived.
        // setAll must have run first, because sFormatterLocale, sAllowedLanguages and
        // sDefaultLanguage are dereferenced below without null checks.
        if (sUserLocale == null || !sUserLocale.equals(Locale.getDefault())) {
            setUserLocale();
            sLanguage = null;
        }
        if (sLanguage == null) { // figure out what should be
            String language = sUserLocale.getLanguage();
            // The country is everything after the first hyphen, so "pt-BR" gives "BR". With no
            // hyphen, indexOf returns -1, so the whole string is taken as the country.
            String country = sFormatterLocale.substring(sFormatterLocale.indexOf('-') + 1);

            // This is a substring test on the raw server option string, not a lookup in a parsed
            // list. A user language the server does not allow falls back to the server default but
            // keeps the formatter country.
            if (!sAllowedLanguages.contains(language)) {
                sLanguage = new Locale(sDefaultLanguage, country);
            } else {
                sLanguage = new Locale(language, country);
            }
        }

        // Looked up on every call, even when sLanguage is cached. A failed lookup is only printed,
        // and the derived locale is kept.
        Locale languageLocaleOverride = null;
        try {
            languageLocaleOverride = MyChartManager.getMyChartManager().getLanguageLocaleOverrideInternal();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A non-null override is written into the cache, so later calls return it until sLanguage
        // is cleared.
        if (languageLocaleOverride != null) {
            sLanguage = languageLocaleOverride;
        }

        return sLanguage;
    }
    
    /**
     * Retrieves the locale of the user as a string for the httpheader
     * Form: Language-Country (i.e. en-US or pt-BR)
     */
    public static String getLanguageString() {
        // When the server gave no locale option, no language is sent and the header value is
        // empty.
        if (getMultipleLocalesAllowed()) {
            return getLanguageString(getLanguageLocale());
        }
        return "";
    }
    
    /**
     * Converts a Locale to the form language-country for making url requests to the server
     * ISO 639-1 and iso 3166 standards
     * @param language the locale to convert
     * @return the language in the form language-country for http header
     */
    public static String getLanguageString(Locale language) {
        // Locale("pt", "BR") gives "pt-BR". A locale without a country gives "pt-".
        return language.getLanguage() + "-" + language.getCountry();
    }

    private static DateFormat sDateTimeFormat;              // format for dates and times
    private static DateFormat sDateFormat;                  // format for date only
    private static DateFormat sTimeFormat;                  // format for time only
    private static DateFormat sFullFormat;                  // format for long date/time
    private static DateFormat sMediumFormat;                // medium date/time format
    private static DateFormat sLongFormat;                  // long date/time format
    
    private static String sDefaultLanguage;                 // MyChart server's default locale, default 'en'
    private static String sAllowedLanguages;                // MyChart server's allowed locales
    private static String sFormatterLocale;                 // MyChart server's formatter locale
    private static Boolean sMultipleLocalesAllowed = null;  // set when the server provides any locale option
    
    // Hard coded strings identifying preference names for resource storage
    private static final String PREFERENCE_DEFAULT_LANG = "Preference_Default_Lang";
    private static final String PREFERENCE_ALLOWED_LANGS = "Preference_Allowed_Langs";
    private static final String PREFERENCE_FORMAT_LOCALE = "Preference_Format_Locale";
    private static final String PREFERENCE_LOCALE_SET = "Preference_Locale_Set";
    
    /**
     * Cached formatter locale. invalidateLocale clears it and getFormatterLocale rebuilds it.
     */
    private static Locale sLocale;                          // stored internally to avoid multiple 'new Locale' calls
    // used for money parsing/formatting (i.e. locale of server)

    private static final int MAX_DECIMAL_DIGITS = 10;
    
    private LocaleUtil() {
    }

    /**
     * Method that handles the setting of a new locale for the device
     * Refreshes all resources that can be modified by a change
     * @param context the application context
     */
    public static void handleLocaleSwitch(Context context) {
        // When this runs, the configuration already carries the new system locale. It is recorded
        // as the device locale before reset copies it back into the configuration.
        Resources res = context.getResources();
        setDeviceLocale(res.getConfiguration().locale);
        // Caches are cleared first so that setAll re-derives the text locale from the new default
        // before applying it.
        reset(res);
        setAll(res);
    }

    
    /**
     * Prefetch all locale variables from resources manage, use defaults if not already fetched
     */
    public static void setAll(Resources res) {
        // from servers
        if (sDefaultLanguage == null || sAllowedLanguages == null) {
            // Stored values are read only when they are not yet in memory. A missing default falls
            // back to "en", and missing allowed languages fall back to the default language alone.
            sDefaultLanguage = Storage.getApplicationString(PREFERENCE_DEFAULT_LANG, ENGLISH);
            sAllowedLanguages = Storage.getApplicationString(PREFERENCE_ALLOWED_LANGS, sDefaultLanguage);
            sLanguage = null; // invalidate
        }
        if (sFormatterLocale == null) {
            // Changing the formatter locale changes the derived country, so every cached locale
            // and format is cleared.
            sFormatterLocale = Storage.getApplicationString(PREFERENCE_FORMAT_LOCALE, EN_US);
            invalidateLocale();
        }
        if (sMultipleLocalesAllowed == null) {
            sMultipleLocalesAllowed = Storage.getApplicationBoolean(PREFERENCE_LOCALE_SET);
        }

        // The text locale is always pushed to the resources, even when nothing was reloaded.
        updateResources(res);
    }

    /**
     * Sets all locale variables from server
     * @param server used as source of locale information
     */
    public static void setAll(WebServer server, Resources res) {
        // Any one of the three options marks the server as offering locale choices. Options the
        // server omits reset to the English defaults rather than keeping earlier values.
        sMultipleLocalesAllowed = false;

        HashMap<String, String> options = server.getArrayOfOptions();
        if (options.containsKey("DEFAULTLANGUAGE")) {
            sMultipleLocalesAllowed = true;
            sDefaultLanguage = options.get("DEFAULTLANGUAGE");
        } else {
            sDefaultLanguage = ENGLISH;
        }
        if (options.containsKey("ALLOWEDLANGUAGES")) {
            sMultipleLocalesAllowed = true;
            sAllowedLanguages = options.get("ALLOWEDLANGUAGES");
        } else {
            sAllowedLanguages = sDefaultLanguage;
        }
        if (options.containsKey("FORMATTERLOCALE")) {
            sMultipleLocalesAllowed = true;
            sFormatterLocale = options.get("FORMATTERLOCALE");
        } else {
            sFormatterLocale = EN_US;
        }

        // Caches must be cleared before updateResources runs. Otherwise it would reapply a text
        // locale built from the previous values.
        invalidateLocale();
        // update language and format locales, as well as gui
        updateResources(res);
        // Persisted so setAll(Resources) can restore these values on a later start without the
        // server.
        saveAll();
    }

    /**
     * Updates resources to use the language set
     */
    public static void updateResources(Resources res) {
        Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        // This mutates the Configuration returned by getConfiguration and then applies it. Layout
        // direction follows the text locale, so right-to-left languages mirror layouts.
        conf.locale = getLanguageLocale();
        conf.setLayoutDirection(getLanguageLocale());
        res.updateConfiguration(conf, dm);
    }

    /**
     * Purges applications stored locale variables, to be called before resources are refreshed
     */
    public static void reset(Resources res) {
        // reset the default locale
        Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Restores the captured device locale, or the current default if none was captured yet.
        // Server language settings are left intact for setAll to reuse.
        conf.locale = sDeviceLocale != null? sDeviceLocale : Locale.getDefault();
        res.updateConfiguration(conf, dm);
        invalidateLocale();
    }
    
    /**
     * @return whether the server offered any locale option, so the language is sent to it
     */
    public static boolean getMultipleLocalesAllowed() {
        return sMultipleLocalesAllowed != null && sMultipleLocalesAllowed;
    }

    /**
     * Saves all locale information to persistent storage
     */
    // use when setAll(WebServer) is called
    public static void saveAll() {
        Storage.setApplicationString(PREFERENCE_ALLOWED_LANGS, sAllowedLanguages);
        Storage.setApplicationString(PREFERENCE_DEFAULT_LANG, sDefaultLanguage);
        Storage.setApplicationString(PREFERENCE_FORMAT_LOCALE, sFormatterLocale);
        Storage.setApplicationBoolean(PREFERENCE_LOCALE_SET, sMultipleLocalesAllowed);
    }
    
    /**
     * @return MyChartManager's override locale, or the locale used to format (parse numbers, dates, currency) if the override is null
     */
    public static Locale getFormatterLocale() {
        // For "ar-SA" and "ar-AE", numbers, dates and currency are formatted as en-GB whatever the
        // text language.
        if (sLocale == null) { // set formatting locale
            if (isArabicLocale()) {
                sLocale = new Locale("en", "GB");
            } else {
                if (sLanguage == null || sFormatterLocale == null) {
                    // Returned without caching, so the next call retries once getLanguageLocale
                    // has filled sLanguage.
                    return Locale.getDefault(); // not setup
                }
                // The language comes from the text locale and the country from the formatter
                // setting. Text "es" with formatter "en-US" gives es_US.
                String language = sLanguage.getLanguage();
                String country = sFormatterLocale.substring(sFormatterLocale.indexOf('-') + 1);
                sLocale = new Locale(language, country);
            }
        }

        Locale formatterLocaleOverride = null;
        try {
            formatterLocaleOverride = MyChartManager.getMyChartManager().getFormatterLocaleOverrideInternal();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same rule as getLanguageLocale: a non-null override replaces the cached formatter
        // locale.
        if (formatterLocaleOverride != null) {
            sLocale = formatterLocaleOverride;
        }

        return sLocale;
    }


    private static NumberFormat sNumberFormat;              // format used for parsing and formatting money amounts
    public static NumberFormat getNumberFormat() {
        if (sNumberFormat == null) {
            // Built once from the formatter locale at first use. invalidateLocale discards it so
            // it follows locale changes.
            sNumberFormat = NumberFormat.getNumberInstance(getFormatterLocale());
            // Keeps up to 10 fraction digits, so 12.3456 formats as "12.3456" instead of the
            // default three-digit "12.346".
            sNumberFormat.setMaximumFractionDigits(MAX_DECIMAL_DIGITS); // want to prevent rounding before currency calculations
        }
        return sNumberFormat;
    }

    private static Locale sDeviceLocale; //The locale of the users device

    private static void setDeviceLocale(Locale deviceLocale) {
        sDeviceLocale = deviceLocale;
    }

    public static double parseDecimal(String amount) throws ParseException {
        // Uses the formatter locale's grouping and decimal marks, so under de_DE "1.234,5" yields
        // 1234.5. Throws ParseException when the text does not start with a number.
        return getNumberFormat().parse(amount).doubleValue();
    }
    
    private static Character sDecimalSeparator; //The separator between major and minor components of most currencies

    /**
     * Returns the period or comma (occasionally other separators) that splits major
     * and minor currency components for the current locale
     * @return the decimal separator for the current locale
     */
    public static char getDecimalSeparator() {
        if (sDecimalSeparator == null) {
            // Cached from the formatter locale, for example '.' for en_US and ',' for de_DE.
            // invalidateLocale clears it.
            DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(getFormatterLocale());
            sDecimalSeparator = dfs.getDecimalSeparator();
        }
        return sDecimalSeparator;
    }
    
    /**
     * @return whether the current formatter locale's country is the United States
     */
    public static boolean isUSLocale() {
        // getISO3Country throws MissingResourceException for a country code with no three-letter
        // form. It returns an empty string for a locale without a country.
        return getFormatterLocale().getISO3Country().equalsIgnoreCase(ISO_3166_3_LETTER_COUNTRY_CODE); 
    }

    /**
     * Returns true if the selected locale is an Arabic one
     * @return isArabic
     */
    public static boolean isArabicLocale() {
        // Before any locale settings are loaded the answer is false, so formatting is not forced
        // to en-GB.
        if (StringUtils.isNullOrWhiteSpace(sFormatterLocale)) {
            return false;
        }
        // Exact, case-sensitive match on these two formatter values only. Other Arabic locales
        // return false.
        return sFormatterLocale.equals("ar-SA") || sFormatterLocale.equals("ar-AE");
    }
    
    /**
     * Internally invalidate locale - does not affect resources
     */
    private static void invalidateLocale() {
        // Clears only derived values. Server settings and the device locale survive, so the
        // getters re-derive from them on the next call.
        sLocale = null;
        sLanguage = null;
        sUserLocale = null;
        sNumberFormat = null;
        sDecimalSeparator = null;
    }

    /**
     * A broadcast receiver which listens for locale switching events and invokes handling of the switch.
     */
    public static class LocaleSwitchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread and updates the application resources synchronously.
            handleLocaleSwitch(context);
        }
    }

    /**
     * Gets the localized country name for the specified two-character country string.
     *
     * @param alpha2CountryString A two-character string representing a country; for example, "US" or "CA".
     *
     * @return The localized country name.
     */
    public static String getCountryName(String alpha2CountryString) {
        if (alpha2CountryString == null) {
            return null;
        }

        // We'll use the alpha-2 country string as an ISO-3166 country code, which is a two-character abbreviation.
        Locale countryLocale = new Locale(Locale.getDefault().getLanguage(), alpha2CountryString);

        // The name is in the default locale's language, so "CA" under an English default gives
        // "Canada".
        return countryLocale.getDisplayCountry();
    }

    /**
     * Returns a flag image for the specified two-character country string.
     *
     * @param alpha2CountryString A two-character string representing a country; for example, "US" or "CA".
     *
     * @return The drawable ID of a nation flag.
     */
    @DrawableRes public static int getCountryFlagImageResourceId(String alpha2CountryString) {
        if (alpha2CountryString == null) {
            return R.drawable.wp_flag_icon_none;
        }

        // Lower-cased so that "US" and "us" map to the same flag. Any code not listed, including
        // an empty string, gets the no-flag icon.
        String countryCode = StringUtil.usLowerCase(alpha2CountryString.toLowerCase(Locale.getDefault()));
        switch (countryCode) {
            case "ae":
                return R.drawable.wp_flag_icon_ae;
            case "au":
                return R.drawable.wp_flag_icon_au;
            case "be":
                return R.drawable.wp_flag_icon_be;
            case "ca":
                return R.drawable.wp_flag_icon_ca;
            case "ch":
                return R.drawable.wp_flag_icon_ch;
            case "dk":
                return R.drawable.wp_flag_icon_dk;
            case "fi":
                return R.drawable.wp_flag_icon_fi;
            case "gb":
                return R.drawable.wp_flag_icon_gb;
            case "lb":
                return R.drawable.wp_flag_icon_lb;
            case "nl":
                return R.drawable.wp_flag_icon_nl;
            case "no":
                return R.drawable.wp_flag_icon_no;
            case "sa":
                return R.drawable.wp_flag_icon_sa;
            case "sg":
                return R.drawable.wp_flag_icon_sg;
            case "us":
                return R.drawable.wp_flag_icon_us;
            case "za":
                return R.drawable.wp_flag_icon_za;
            default:
                return R.drawable.wp_flag_icon_none;
        }
    }
}
