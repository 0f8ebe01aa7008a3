package epic.mychart.android.library.trackmyhealth;

/**
 * What a flowsheet row or reading measures, as far as the app needs to know: the two parts of a
 * blood pressure, or anything else. Each data type says which signs its numeric values may have.
 */
public enum FlowsheetDataType {
    OTHER(0, Sign.ANY),
    SYSTOLIC(1, Sign.POSITIVE_ONLY),
    DIASTOLIC(2, Sign.POSITIVE_ONLY);

    /**
     * The signs a numeric value of a data type may have.
     */
    public enum Sign {
        ANY,
        POSITIVE_ONLY,
        POSITIVE_OR_ZERO,
        NEGATIVE_ONLY,
        NEGATIVE_OR_ZERO
    }

    private final int _value;
    private final Sign _sign;

    FlowsheetDataType(int value, Sign sign) {
        _value = value;
        _sign = sign;
    }

    /**
     * Gets the data type the server means by the given number.
     *
     * @param value The number sent by the server.
     * @return The matching data type, or {@link #OTHER} for a number the app does not know.
     */
    public static FlowsheetDataType toDataType(int value) {
        for (FlowsheetDataType type : values()) {
            if (type._value == value) {
                return type;
            }
        }
        return OTHER;
    }

    /**
     * Gets the signs a numeric value of this data type may have.
     */
    public Sign getSign() {
        return _sign;
    }
}
