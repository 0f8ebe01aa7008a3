/*
 * Holds app-wide constants: request and activity codes, intent-extra and preference keys, key
 * store aliases, web service option names, passcode limits and charset and content-type names. All
 * are static and final, so callers read them directly without an instance.
 */
package epic.mychart.android.library.utilities;

public final class Constants {
    //RequestCodes
    public static final int REQUEST_CODE_APPT_CONFIRMCANCEL = 2;
    /**
     * Value 1 differs from REQUEST_CODE_APPT_CONFIRMCANCEL (2), so results for the two requests
     * can be told apart when both reach the same handler.
     */
    public static final int PERMISSION_REQUEST_PERMISSION_REQUEST = 1;

    /**
     * Bytes per kilobyte; for example, dividing 2048 bytes by this gives 2 kilobytes.
     */
    public static final int KILOBYTES_IN_BYTES = 1024;

    // Time related to PhoneBook, UTC offset between retrieved phonebook and regular datetime
    public static final long PHONEBOOK_OFFSET_IN_MILLI = 3600000;

    /**
     * The four codes 1 to 4 are distinct, so one code can identify which screen is meant.
     */
    public static final int ACTIVITY_MESSAGE_DETAILS = 1;
    public static final int ACTIVITY_TEST_DETAILS = 2;
    public static final int FRAGMENT_CARETEAM = 3;
    public static final int ACTIVITY_TODO = 4;

    /**
     * Only the alpha byte of an ARGB colour is set, so OR-ing it with an RGB value makes the
     * colour fully opaque; for example, 0x00336699 | FULL_ALPHA gives 0xFF336699.
     */
    public static final int FULL_ALPHA = 0xFF000000;

    public static final String EPIC_REPORT_SERVICE = "https://reports.example/mychart/web/Report";
    public static final String MIME_CONTENT_TYPE_HTML = "text/html";
    public static final String IS_SAML_LOGIN = "isSamlLogin";
    public static final String PREF_ICON_URI = "iconUri";
    public static final String PREF_USER_COLOR = "userColor";
    public static final String PREF_IS_CUSTOM = "Custom_Preference";
    public static final String PREF_GEOLOCATION_ENABLED = "geolocation_enabled";
    public static final String PREF_GEOLOCATION_INTRO_SHOWN = "geolocation_introshown";
    public static final String EXTRAS_LOGGINGOUT = "extras_loggingout";

    /**
     * Intent extra key for the group used to personalize a companion.
     */
    public static final String EXTRAS_COMPANION_PERSONALIZE_GROUP = "group";

    //Intent extra keys
    public static final String EXTRAS_TO_NAME = "extras_to_name";
    public static final String EXTRAS_ORIGINALID = "extras_original";
    public static final String EXTRAS_SUBJECT = "extras_subject";
    public static final String EXTRAS_BODY = "extras_body";
    public static final String EXTRAS_VIEWERS = "extras_viewers";
    public static final String EXTRAS_PROVIDERS = "extras_providers";
    public static final String EXTRAS_ALLOW_ATTACHMENTS = "extras_allow_attachments";
    public static final String EXTRAS_DATESENT = "extras_datesent";
    public static final String EXTRAS_CANCELLED_APPTS = "extras_canceled_appts";
    public static final String EXTRAS_DIR_CANCEL = "isDirCancel";

    /**
     * Intent extra keys whose strings differ from their constant names, so senders and readers
     * must both use these constants rather than literals.
     */
    public static final String EXTRAS_PAPERLESS_STATUS = "PaperlessStatus";
    public static final String EXTRAS_ACCOUNT_PAYMENT_MADE = "AccountPaymentMade";
    public static final String EXTRAS_PAPERLESS_UPDATE_SUCCESS = "PaperlessUpdateSuccess";
    public static final String EXTRAS_STATEMENT_READ = "StatementRead";

    public static final String EXTRAS_APPOINTMENT = "appointment";
    public static final String EXTRAS_FROM_ACTIVITY = "fromActivity";

    /**
     * Aliases that name entries in the key store.
     */
    public static final String KEYSTORE_TOKEN_KEY_ALIAS = "MyChart_TokenKey";
    public static final String KEYSTORE_FINGERPRINT_ALIAS = "MyChart_FingerprintKey#";

    public static final String WS_OPTIONS_DEFAULTLANGUAGE = "DEFAULTLANGUAGE";
    public static final String WS_OPTIONS_FORMATTERLOCALE = "FORMATTERLOCALE";
    public static final String WS_OPTIONS_ALLOWEDLANGUAGES = "ALLOWEDLANGUAGES";

    // passcodes
    public static final int PASSCODE_RESTRICT_LENGTH = 4;
    /**
     * Passcodes are limited to 4 characters, and 5 attempts are allowed.
     */
    public static final int PASSCODE_MAX_LENGTH = 4;
    public static final int PASSCODE_MAX_TRY_TIME = 5;

    /**
     * Standard Android XML namespace, needed to read android: attributes from layout attribute
     * sets.
     */
    public static final String ANDROID_SCHEMA_URL = "http://schemas.android.com/apk/res/android";
    /**
     * Android resource IDs are never 0, so 0 marks the absence of a resource.
     */
    public static final int NO_RESOURCE = 0;
    public static final String SHARED_PREFS = "sharedPrefs";

    /**
     * Charset name that Crypto passes when converting between strings and bytes.
     */
    public static final String UTF_8_NAME = "UTF-8";

    /**
     * Message type codes are kept as strings, not ints.
     */
    public static final String TYPEREPLY = "-1";
    public static final String TYPEMEDICALADVICE = "11";

    // Private constructor to prevent instantiation
    private Constants() {}

    public static final String DEPRECATE_API_MESSAGE = "This method has been deprecated.";

    //Time allowed for the server connection test
    public static final int CONNECTION_TEST_TIMEOUT = 500;
}
