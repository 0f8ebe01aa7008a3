package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.Date;

/**
 * A class containing library-related methods.
 */
public final class LibraryService {

    /**
     * The date this test library expires (or an empty string if the library is not a test version).
     */
    private static final String LIBRARY_EXPIRE_DATE = "";

    // Can't initialize this utility class.
    private LibraryService() { }

    /**
     * Returns the date this test library expires, or null if the library is not a test version.
     *
     * @return the date this test library expires, or null if the library is not a test version.
     */
    @SuppressWarnings("all") // "Condition always TRUE | FALSE"
    public static Date getExpireDate() {
        // If this is a test library, return the expire date.
        if (isTestLibrary()) {
            // Parsed with the SERVER_DATE format. This is reached only when the constant holds
            // non-blank text.
            return DateUtil.stringToDate(LIBRARY_EXPIRE_DATE, DateUtil.DateFormatType.SERVER_DATE);
        }

        return null;
    }

    /**
     * Returns true if the library is a test version.
     *
     * @return true if the library is a test version.
     */
    public static boolean isTestLibrary() {
        // Whitespace-only text counts as no date, so this and getExpireDate always agree.
        return !StringUtils.isNullOrWhiteSpace(LIBRARY_EXPIRE_DATE);
    }

    /**
     * Returns the text telling that this test library will expire.
     *
     * @return the text telling that this test library will expire.
     */
    public static String libraryWillExpireText() {
        return "This is a MyChart test library" +
                " (version " + Secrets.getVersion() + "). It will expire on " + ".";
    }

    /**
     * Returns the text telling that this test library has expired.
     *
     * @return the text telling that this test library has expired.
     */
    public static String libraryDidExpireText() {
        return "This is a MyChart test library" +
                " (version " + Secrets.getVersion() + "). It expired on " + ".";
    }
}
