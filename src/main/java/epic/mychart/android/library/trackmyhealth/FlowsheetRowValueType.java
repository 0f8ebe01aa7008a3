package epic.mychart.android.library.trackmyhealth;

/**
 * The kind of value a flowsheet row and its readings hold.
 */
public enum FlowsheetRowValueType {
    NUMERIC(1),
    STRING(2),
    CUSTOM_LIST(3);

    private final int _value;

    FlowsheetRowValueType(int value) {
        _value = value;
    }

    /**
     * Gets the value type the server means by the given number.
     *
     * @param value The number sent by the server.
     * @return The matching type. A number the app does not know, such as the -1 of a missing
     * value, gives {@link #STRING}, so the reading is shown as the text it holds.
     */
    public static FlowsheetRowValueType toRowValueType(int value) {
        for (FlowsheetRowValueType type : values()) {
            if (type._value == value) {
                return type;
            }
        }
        return STRING;
    }

    /**
     * Gets the number the server uses for this value type.
     */
    public int getValue() {
        return _value;
    }
}
