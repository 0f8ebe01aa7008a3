package epic.mychart.android.library.trackmyhealth;

import android.support.annotation.NonNull;

/**
 * Two readings taken together and shown as one, such as the systolic and diastolic values of a
 * blood pressure. The first reading is this object itself; the second is kept beside it.
 */
public class FlowsheetTwoReadings extends FlowsheetReading {
    private final FlowsheetReading _second;

    /**
     * @param first  The reading shown first (e.g. systolic).
     * @param second The reading shown second (e.g. diastolic).
     */
    FlowsheetTwoReadings(@NonNull FlowsheetReading first, @NonNull FlowsheetReading second) {
        super(first);
        _second = second;
    }

    /**
     * Determines if the second reading is editable.
     */
    boolean isEditable2() {
        return _second.isEditable();
    }

    /**
     * Determines if the second reading is abnormal.
     */
    boolean isAbnormal2() {
        return _second.isAbnormal();
    }

    /**
     * Gets the numeric value of the second reading.
     */
    double getNumericValue2() {
        return _second.getNumericValue();
    }

    /**
     * Gets the value of the second reading, as {@link #getReadingValue(boolean, int)} does for the
     * first.
     */
    String getReadingValue2(boolean formatted, int numDecimals) {
        return _second.getReadingValue(formatted, numDecimals);
    }
}
