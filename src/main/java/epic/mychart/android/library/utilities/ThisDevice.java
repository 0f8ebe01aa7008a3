/*
 * Keeps this device's identity and its per-organization login state in application storage. A
 * random ID is generated once and persisted, then combined with a manufacturer/model string into a
 * Device that is cached when the class loads. Username, passcode, token and Google Fit token
 * values are encrypted with a key-store key pair and encoded to a string before storage. Each is
 * stored under a key made by prefixing the organization ID to a constant, so every organization
 * keeps separate values. Overloads without orgId take the organization from the current Session
 * server, so a server must be set before calling them.
 */
package epic.mychart.android.library.utilities;

import android.os.Build;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.accountsettings.Device;

import java.util.UUID;

/**
 * Utilities for sharing information about this device.
 *
 * Also handles credentials storage: each piece of information is stored under its own key so
 * each can easily be removed individually.
 */
public final class ThisDevice {
    private ThisDevice() {
    }

    /**
     * Built once during class initialization, so id() runs here and may write a new ID to Storage;
     * Storage must be usable by the first time this class is touched, and name and model are
     * captured only once.
     */
    private static final Device THIS_DEVICE = new Device(id(), name(), model());

    /**
     * A model of this device, cached for future use.
     *
     * @return Device - model info for this device
     */
    public static Device getInstance() {
        return THIS_DEVICE;
    }

    /**
     * User-friendly name for this device.
     *
     * @return String - user-friendly name for this device
     */
    public static String name() {
        return model();
    }

    /**
     * @return String - model name as reported by the Build utilities
     */
    public static String model() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The check is case-sensitive; manufacturer "Acme" with model "Acme X1" returns "Acme X1",
        // while model "X1" returns the trimmed, capitalized manufacturer plus " X1".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return StringUtil.trimAndCapitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns a unique ID for this device, generating it if necessary.
     *
     * @return String - ID for this device
     */
    private static final String ID = "epic.mychart.android.library.utilities" +
            ".ThisDevice#id";

    /**
     * Synchronized so two concurrent first calls cannot each generate and store a different UUID;
     * the empty default marks "not stored yet", and once written the ID stays the same until app
     * storage is cleared.
     */
    public static synchronized String id() {
        String id = Storage.getApplicationString(ID, "");

        // Generates the uuid only if it doesn't exist and store for future calls
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            Storage.setApplicationString(ID, id);
        }

        return id;
    }

    private static final String NOALERT = "epic.mychart.utilities.ThisDevice#noalert";
    public static void setNoLoginAlertStatus(String key)
    {
        setNoLoginAlertStatus(key,Session.getServer().getOrgId());
    }

    public static void setNoLoginAlertStatus(String key, String orgId) {
        // The key combines orgId, the caller's key and the suffix, so the flag is separate per
        // organization and per caller key; it is only ever set to true and nothing here removes
        // it.
        Storage.setApplicationBoolean(orgId + key + NOALERT, true);
    }

    public static boolean getNoLoginAlertStatus(String key) {
        return getNoLoginAlertStatus(key,Session.getServer().getOrgId());
    }

    public static boolean getNoLoginAlertStatus(String key, String orgId) {
        // Returns false for any combination that was never set.
        return Storage.getApplicationBoolean(orgId + key + NOALERT, false);
    }


    /**
     * Removes the passcode
     */
    public static void removePasscodeLoginMethod() {
        removePasscodeLoginMethod(Session.getServer().getOrgId());
    }

    /**
     * Username and token are shared with fingerprint login, so they are kept while fingerprint is
     * enabled for this organization; the passcode and its attempt counter are removed in every
     * case.
     */
    public static void removePasscodeLoginMethod(String orgId) {
        // Clear credentials if fingerprint login isn't enabled
        if (!readFingerprintEnabled(orgId)) {
            removeUsername(orgId);
            removeToken(orgId);
        }

        removePasscode(orgId);
        removePasscodeAttempts(orgId);
    }

    /**
     * Removes relevant data from fingerprint login
     */
    public static void removeFingerprintLoginMethod() {
        removeFingerprintLoginMethod(Session.getServer().getOrgId());
    }

    /**
     * Mirrors passcode removal: shared credentials survive while a passcode remains, and the
     * key-store key named with the organization ID is deleted, so a later fingerprint enrollment
     * needs a new key.
     */
    public static void removeFingerprintLoginMethod(String orgId) {
        // Clear credentials if no passcode is stored
        if (!isPasscodeStored(orgId)) {
            removeUsername(orgId);
            removeToken(orgId);
        }

        removeFingerprintEnabled(orgId);

        // Clear user's fingerprint key
        String keyName = "MyChart_FingerprintKey#" + orgId;
        KeyStoreUtil.removeKey(keyName);
    }

    private static final String USERNAME = "epic.mychart.android.library.utilities.ThisDevice#username";

    @SuppressWarnings("WeakerAccess")
    public static String readUsername() {
        return readUsername(Session.getServer().getOrgId());
    }

    public static String readUsername(String orgId) {
        // An empty stored value returns "" without decrypting; a failed decryption also yields "",
        // so callers cannot tell a missing value from an unreadable one.
        String encoded = Storage.getApplicationString(orgId + USERNAME, "");
        if (encoded.length() == 0) {
            return "";
        } else {
            return decryptWithKey(encoded);
        }
    }

    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    public static void writeUsername(String username) {
        writeUsername(username, Session.getServer().getOrgId());
    }

    public static void writeUsername(String username, String orgId) {
        // Null or empty input is ignored and leaves any existing value in place, so clearing needs
        // removeUsername; if encryption fails, "" is stored and later reads as missing.
        if (!StringUtil.isNullOrEmpty(username)) {
            Storage.setApplicationString(orgId + USERNAME, encryptWithKey(username));
        }
    }

    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    public static void removeUsername() {
        removeUsername(Session.getServer().getOrgId());
    }

    public static void removeUsername(String orgId) {
        Storage.removeApplicationSetting(orgId + USERNAME);
    }

    private static final String PASSCODE = "epic.mychart.utilities.ThisDevice#passcode";

    @SuppressWarnings("WeakerAccess")
    public static String readPasscode() {
        return readPasscode(Session.getServer().getOrgId());
    }

    public static String readPasscode(String orgId) {
        String encoded = Storage.getApplicationString(orgId + PASSCODE, "");
        if (encoded.length() == 0) {
            return "";
        } else {
            return decryptWithKey(encoded);
        }
    }

    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    public static void writePasscode(String passcode) {
        writePasscode(passcode, Session.getServer().getOrgId());
    }

    public static void writePasscode(String passcode, String orgId) {
        // Same rule as usernames: a null or empty passcode leaves the stored one unchanged.
        if (!StringUtil.isNullOrEmpty(passcode)) {
            Storage.setApplicationString(orgId + PASSCODE, encryptWithKey(passcode));
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void removePasscode() {
        removePasscode(Session.getServer().getOrgId());
    }

    public static void removePasscode(String orgId) {
        Storage.removeApplicationSetting(orgId + PASSCODE);
    }

    public static boolean isPasscodeStored() {
        return isPasscodeStored(Session.getServer().getOrgId());
    }

    public static boolean isPasscodeStored(String orgId) {
        // "Stored" means the value decrypts to a non-empty string, so an undecryptable passcode
        // counts as absent, which makes removeFingerprintLoginMethod clear the username and token.
        return !StringUtil.isNullOrEmpty(readPasscode(orgId));
    }

    private static final String PASSCODE_ATTEMPTS = "epic.mychart.utilities.ThisDevice#passcode_attempts";

    @SuppressWarnings("WeakerAccess")
    public static int getPasscodeAttempts() {
        return getPasscodeAttempts(Session.getServer().getOrgId());
    }

    public static int getPasscodeAttempts(String orgId) {
        // Defaults to 0 when absent, so removePasscodeAttempts resets the counter by deleting its
        // key.
        return Storage.getApplicationInteger(
                orgId + PASSCODE_ATTEMPTS,
                0);
    }

    public static void setPasscodeAttempts(int newAttempts) {
        setPasscodeAttempts(newAttempts, Session.getServer().getOrgId());
    }

    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    public static void setPasscodeAttempts(int newAttempts, String orgId) {
        Storage.setApplicationInteger(orgId + PASSCODE_ATTEMPTS, newAttempts);
    }

    @SuppressWarnings("WeakerAccess")
    public static void removePasscodeAttempts() {
        removePasscodeAttempts(Session.getServer().getOrgId());
    }

    public static void removePasscodeAttempts(String orgId) {
        Storage.removeApplicationSetting(orgId + PASSCODE_ATTEMPTS);
    }

    // Google Fit access token (with its expiration), stored encrypted per organization
    public static String readGoogleFitAccessToken(String orgId) {
        // The key is orgId followed by a fixed suffix rather than one of the class-prefixed
        // constants used for the other credentials.
        String encoded = Storage.getApplicationString(orgId + "ATAndExpire", "");
        if (encoded.isEmpty()) {
            return "";
        }
        return decryptWithKey(encoded);
    }

    public static void writeGoogleFitAccessToken(String orgId, String accessToken) {
        // Uses a whitespace check, so blank tokens are ignored as well, whereas username and
        // passcode writes skip only null or empty input.
        if (!StringUtils.isNullOrWhiteSpace(accessToken)) {
            Storage.setApplicationString(orgId + "ATAndExpire", encryptWithKey(accessToken));
        }
    }

    public static void removeGoogleFitAccessToken(String orgId) {
        Storage.removeApplicationSetting(orgId + "ATAndExpire");
    }

    private static final String TOKEN = "epic.mychart.utilities.ThisDevice#token";

    public static String readToken() {
        return readToken(Session.getServer().getOrgId());
    }

    public static String readToken(String orgId) {
        String encoded = Storage.getApplicationString(orgId + TOKEN, "");
        if (encoded.length() == 0) {
            return "";
        } else {
            return decryptWithKey(encoded);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static void writeToken(String token) {
        writeToken(token, Session.getServer().getOrgId());
    }

    @SuppressWarnings("WeakerAccess")
    public static void writeToken(String token, String orgId) {
        // Blank or null tokens leave the existing stored token untouched.
        if (!StringUtils.isNullOrWhiteSpace(token)) {
            Storage.setApplicationString(orgId + TOKEN, encryptWithKey(token));
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void removeToken() {
        removeToken(Session.getServer().getOrgId());
    }

    public static void removeToken(String orgId) {
        Storage.removeApplicationSetting(orgId + TOKEN);
    }

    private static final String FINGERPRINT = "epic.mychart.utilities.ThisDevice#fingerprint";

    public static boolean readFingerprintEnabled() {
        return readFingerprintEnabled(Session.getServer().getOrgId());
    }

    public static boolean readFingerprintEnabled(String orgId) {
        // Defaults to false; the write method only ever stores true, and disabling is done by
        // removing the key.
        return Storage.getApplicationBoolean(orgId + FINGERPRINT, false);
    }

    @SuppressWarnings("WeakerAccess")
    public static void writeFingerprintEnabled() {
        writeFingerprintEnabled(Session.getServer().getOrgId());
    }

    public static void writeFingerprintEnabled(String orgId) {
        Storage.setApplicationBoolean(orgId + FINGERPRINT, true);
    }

    @SuppressWarnings("WeakerAccess")
    public static void removeFingerprintEnabled() {
        removeFingerprintEnabled(Session.getServer().getOrgId());
    }

    public static void removeFingerprintEnabled(String orgId) {
        Storage.removeApplicationSetting(orgId + FINGERPRINT);
    }

    /***************************************************************************
     * New Feature Alerts
     ***************************************************************************/

    private static final String NEW_FEATURE_ALERTS = "epic.mychart.utilities.ThisDevice#new_feature_alerts";

    @SuppressWarnings("WeakerAccess")
    public static boolean isNewFeatureAlreadyRead(String featureTag) {
        // The key order here is constant, then tag, then orgId, the reverse of the other
        // per-organization keys, and the organization always comes from the current Session.
        return Storage.getApplicationBoolean(NEW_FEATURE_ALERTS + featureTag + Session.getServer().getOrgId(), false);
    }

    @SuppressWarnings("WeakerAccess")
    public static void writeNewFeatureAlertRead(String featureTag) {
        // Empty tags are skipped on write but not on read, where an empty tag simply returns
        // false.
        if (!StringUtil.isNullOrEmpty(featureTag)) {
            Storage.setApplicationBoolean(NEW_FEATURE_ALERTS + featureTag + Session.getServer().getOrgId(), true);
        }
    }

    /***************************************************************************
     * Obscure passwords from easy to read access
     ***************************************************************************/

    /**
     * Encrypt/decrypt info with a key store key pair before storing it in the Settings mechanism.
     * Failures return an empty string.
     */
    private static String encryptWithKey(String toScramble) {
        // Every stored credential uses this one key alias, unlike the per-organization fingerprint
        // key.
        return encryptWithKey("MyChart_TokenKey", toScramble);
    }

    //Encrypt a string with our key
    private static String encryptWithKey(String keyAlias, String toScramble) {
        try {
            // The text is encoded as UTF-8 before encryption and decoded as UTF-8 after
            // decryption, so non-ASCII text round-trips; any exception is printed and turns into
            // "".
            byte[] scrambledBytes = KeyStoreUtil.encryptWithKeyPair(keyAlias, toScramble.getBytes("UTF-8"));
            return GenericUtil.encodeToString(scrambledBytes, scrambledBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String decryptWithKey(String toUnscramble) {
        return decryptWithKey("MyChart_TokenKey", toUnscramble);
    }

    //Decrypt a string with our key
    private static String decryptWithKey(String keyAlias, String toUnscramble) {
        try {
            // The steps run in reverse of encryption: decode the string to bytes, decrypt with the
            // key pair, then build UTF-8 text; a failure at any step returns "".
            byte[] bytesToUnscramble = GenericUtil.decodeBase64String(toUnscramble);
            byte[] unscrambledBytes = KeyStoreUtil.decryptWithKeyPair(keyAlias, bytesToUnscramble);
            return new String(unscrambledBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
