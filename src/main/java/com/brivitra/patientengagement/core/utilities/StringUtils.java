package com.brivitra.patientengagement.core.utilities;

public class StringUtils {
    /**
     * Checks if the char sequence is null or white space
     *
     * @param charSequence CharSequence to check, may be null
     * @return true - charSequence is null or is whitespace, false - otherwise
     */
    public static boolean isNullOrWhiteSpace(final CharSequence charSequence) {
        // trim() only strips characters up to U+0020. A string of non-breaking spaces therefore
        // counts as non-blank, while " \t\n" counts as blank.
        return charSequence == null || charSequence.toString().trim().isEmpty();
    }

    /**
     * Checks if both strings are equal, in the case of null return true if both strings are null
     *
     * @param lhs First string to check
     * @param rhs Second string to check
     * @return either both null or (!null && lhs.equals(rhs))
     */
    public static boolean isEqual(String lhs, String rhs) {
        if(lhs == null)
            return rhs == null;
        else {
            // This comparison is case-sensitive: "A" and "a" are not equal.
            return lhs.equals(rhs);
        }
    }
}
