package epic.mychart.android.library.graphics;

/**
 * Class for storing the raw value and the associated formatted/user-friendly version of that raw value.
 */
public final class GraphText {
    private double _rawValue;
    private String _displayText;

    /**
     * Constructor for creating a new GraphText with the given double.
     * @param rawValue the raw value
     */
    public GraphText(double rawValue) {
        // The display text comes from GraphicsUtil.shortenDouble on the same value.
        this(rawValue, GraphicsUtil.shortenDouble(rawValue));
    }

    /**
     * Constructor for creating a new GraphText with the given values.
     * @param rawValue the raw value
     * @param displayText the corresponding value, as displayed to the user
     */
    public GraphText(double rawValue, String displayText) {
        _rawValue = rawValue;
        // The text is stored as given here, without the blank-to-empty and trim handling of
        // setDisplayText.
        _displayText = displayText;
    }

    /**
     * Returns the raw value of this text point, as a double
     * @return the raw value of this text point
     */
    public double getRawValue() {
        return _rawValue;
    }

    /**
     * Sets the raw value for this graph text object.
     * @param rawValue the raw value
     */
    public void setRawValue(double rawValue) {
        _rawValue = rawValue;
    }

    /**
     * Returns the user-facing representation of this graph text point
     * @return the user-facing representation of this graph text point
     */
    public String getDisplayText() {
        return _displayText;
    }

    /**
     * Sets the corresponding display text for this graph text point.
     * @param displayText the corresponding display text
     */
    public void setDisplayText(String displayText) {
        // Null or whitespace-only text becomes ""; any other text is trimmed.
        if (GraphicsUtil.isNullOrWhiteSpace(displayText)) {
            _displayText = "";
        } else {
            _displayText = displayText.trim();
        }
    }

    /**
     * Returns whether the value of this graph text is equal to the value of the given object.
     * @param o the given object
     * @return whether the value of this graph text is equal to the value of the given object
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GraphText)) {
            return false;
        }
        GraphText otherText = (GraphText)o;
        // Only the raw values are compared, through GraphicsUtil.isEqual; the display text plays
        // no part.
        return GraphicsUtil.isEqual(getRawValue(), otherText.getRawValue());
    }

    @Override
    public int hashCode() {
        // The hash comes from the exact raw value's bits.
        return Double.valueOf(_rawValue).hashCode();
    }
}
