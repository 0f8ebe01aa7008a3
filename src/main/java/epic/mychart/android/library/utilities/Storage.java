package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The library's persistent key-value store. Application settings live in the private
 * "sharedPrefs" file; user settings are the values of the preferences screen (the default
 * shared preferences).
 */
public final class Storage {

    private static final String PREFERENCE_PHONEBOOK_XML = "Preference_Phonebook_XML";
    private static final String PREFERENCE_PHONEBOOK_INST = "Preference_Phonebook_Inst";

    private static Context sContext;

    private Storage() {
    }

    /**
     * Keeps the application context for all later reads and writes. Must be called before any
     * other method; calling it again is harmless.
     */
    public static void initStorage(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static SharedPreferences getApplicationSettings() {
        return sContext.getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getUserSettings() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }

    //region User settings

    /**
     * @return the value the user entered on the preferences screen for the key, or "" if none.
     */
    public static String getUserSettingString(String key) {
        return getUserSettings().getString(key, "");
    }
    //endregion

    //region Application settings

    public static String getApplicationString(String key, String defaultValue) {
        return getApplicationSettings().getString(key, defaultValue);
    }

    public static void setApplicationString(String key, String value) {
        getApplicationSettings().edit().putString(key, value).apply();
    }

    /**
     * @return the stored boolean, or false if none is stored.
     */
    public static boolean getApplicationBoolean(String key) {
        return getApplicationBoolean(key, false);
    }

    public static boolean getApplicationBoolean(String key, boolean defaultValue) {
        return getApplicationSettings().getBoolean(key, defaultValue);
    }

    public static void setApplicationBoolean(String key, boolean value) {
        getApplicationSettings().edit().putBoolean(key, value).apply();
    }

    public static int getApplicationInteger(String key, int defaultValue) {
        return getApplicationSettings().getInt(key, defaultValue);
    }

    public static void setApplicationInteger(String key, int value) {
        getApplicationSettings().edit().putInt(key, value).apply();
    }

    public static long getApplicationLong(String key, long defaultValue) {
        return getApplicationSettings().getLong(key, defaultValue);
    }

    public static void setApplicationLong(String key, long value) {
        getApplicationSettings().edit().putLong(key, value).apply();
    }

    /**
     * @return a modifiable copy of the stored set, or an empty set if none is stored. Changes to
     * it are kept only through {@link #setApplicationStringSet(String, Set)}.
     */
    public static HashSet<String> getApplicationHashSet(String key) {
        Set<String> stored = getApplicationSettings().getStringSet(key, null);
        return stored != null ? new HashSet<>(stored) : new HashSet<String>();
    }

    public static void setApplicationStringSet(String key, Set<String> values) {
        // A copy is stored, as SharedPreferences must not keep a set the caller may change later.
        getApplicationSettings().edit().putStringSet(key, values != null ? new HashSet<>(values) : null).apply();
    }

    public static void removeApplicationSetting(String key) {
        getApplicationSettings().edit().remove(key).apply();
    }

    /**
     * Forgets the cached phone book, so the next phone book request goes to the server.
     */
    public static void nixPhonebook() {
        getApplicationSettings().edit()
                .remove(PREFERENCE_PHONEBOOK_XML)
                .remove(PREFERENCE_PHONEBOOK_INST)
                .apply();
    }
    //endregion
}
