package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.support.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

/**
 * Enumeration of Saml error values from MyChart server.
 */

public enum SamlError {
    /**
     * SUCCESS is the only constant with an empty message, so getErrorMessageWithCode returns ""
     * for it and no code is shown.
     */
    SUCCESS(0){
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return "";
        }
    },
    /**
     * Constants without a body fall back to the generic default message from getErrorMessage.
     */
    PENDING(1),
    INVALID_CONFIGURATION(2),
    CONFIGURATION_ABSENT(3),
    INVALID_CREDENTIAL(4),
    SESSION_EXPIRED(5){
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_session_expire);
        }
    },
    REPLAY_ATTACK(6){
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_replay_attack);
        }
    },
    UNKNOWN_ERROR(7),
    NO_PATIENT_ACCOUNT(8){
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_no_account);
        }
    },
    /**
     * Shares its message with NO_PATIENT_ACCOUNT; only the code passed to getErrorMessageWithCode
     * tells the two apart.
     */
    NO_MYCHART_ACCOUNT(9){
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_no_account);
        }
    },
    NO_LOGIN_TOKEN(10),
    INVALID_IDP(11),
    PATIENT_ON_OTHER_DEPLOYMENT(12),
    DB_IN_SRO(13){
        @Override
        public String getErrorMessage(@NonNull Context context) {
            return context.getString(R.string.wp_prelogin_saml_error_readonly);
        }
    };

    private final int value;

    SamlError(int value) {
        this.value = value;
    }

    /**
     * Get the SamlError value
     * @return Value
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Convert the int value to SamlError enum.
     * @param samlError Integer
     * @return SamlError if the integer matches one of the SamlError values, UNKNOWN_ERROR is returned by default.
     */
    public static SamlError toSamlError(int samlError) {
        // Any integer with no matching constant, negative ones included, maps to UNKNOWN_ERROR, so
        // callers cannot tell it from a real code 7.
        for (SamlError samlErr : SamlError.values()) {
            if (samlErr.getValue() == samlError) {
                return samlErr;
            }
        }
        return SamlError.UNKNOWN_ERROR;
    }

    /**
     * Override to provide a custom error message for a SAML error. By default the generic SAML error string is returned.
     * @param context Context
     * @return String
     */
    public String getErrorMessage(@NonNull Context context) {
        return context.getString(R.string.wp_prelogin_saml_error_default);
    }

    /**
     * Returns the error string from getErrorMessage(context) formatted together with the error code,
     * or an empty string if there is no error message.
     * @param context Context
     * @return String
     */
    public String getErrorMessageWithCode(@NonNull Context context) {
        String errorMessage = getErrorMessage(context);
        // A whitespace-only override also counts as no message, and the code is then dropped too.
        if (StringUtils.isNullOrWhiteSpace(errorMessage)) {
            return "";
        } else {
            // The format takes the message first and the integer second, for example
            // SESSION_EXPIRED passes its message and 5.
            return String.format(context.getString(R.string.wp_prelogin_saml_error_code), errorMessage, this.value);
        }
    }
}
