package epic.mychart.android.library.trackmyhealth;

/**
 * Where a flowsheet reading came from, when it was not entered by hand.
 */
public enum FlowsheetReadingExternalSource {
    UNKNOWN(0),
    GOOGLE_FIT(1);

    private final int _value;

    FlowsheetReadingExternalSource(int value) {
        _value = value;
    }

    /**
     * Gets the source the server means by the given number.
     *
     * @param value The number sent by the server.
     * @return The matching source, or {@link #UNKNOWN} for a number the app does not know.
     */
    public static FlowsheetReadingExternalSource getExternalSource(int value) {
        for (FlowsheetReadingExternalSource source : values()) {
            if (source._value == value) {
                return source;
            }
        }
        return UNKNOWN;
    }

    /**
     * Gets the number the server uses for this source.
     */
    public int getValue() {
        return _value;
    }
}
