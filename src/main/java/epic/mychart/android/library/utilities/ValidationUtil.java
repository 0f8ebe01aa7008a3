package epic.mychart.android.library.utilities;

import android.util.Patterns;

/**
 * A library utility class for checking what the user typed.
 */
public final class ValidationUtil {

    private ValidationUtil() {
    }

    /**
     * @return true if the text is an e-mail address, e.g. "name@example.org".
     */
    public static boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * @return true if the text is a phone number, e.g. "(608) 555-1234" or "+1 608 555 1234".
     */
    public static boolean validatePhone(String phone) {
        return phone != null && Patterns.PHONE.matcher(phone.trim()).matches();
    }
}
