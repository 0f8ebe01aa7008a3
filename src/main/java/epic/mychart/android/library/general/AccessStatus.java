package epic.mychart.android.library.general;

/**
 * Value denoting whether access is allowed.
 */
public enum AccessStatus {
    /**
     * Can be accessed normally. Nothing is expired.
     */
    ACTIVE,
    /**
     * Can be accessed, with a warning.
     */
    ACTIVEWARN,
    /**
     * Cannot be accessed as it has expired.
     */
    EXPIRED
}
