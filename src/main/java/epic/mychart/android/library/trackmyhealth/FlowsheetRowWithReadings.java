package epic.mychart.android.library.trackmyhealth;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A flowsheet row together with its readings, oldest first. Kept in the
 * {@link epic.mychart.android.library.utilities.Session} for the row detail screen.
 */
public class FlowsheetRowWithReadings extends FlowsheetRow {
    private final List<FlowsheetReading> _readings = new ArrayList<>();

    /**
     * @param row      The row.
     * @param readings The row's readings, oldest first. The list is copied.
     */
    FlowsheetRowWithReadings(@NonNull FlowsheetRow row, @NonNull List<FlowsheetReading> readings) {
        super(row);
        _readings.addAll(readings);
    }

    /**
     * Gets the row's readings, oldest first.
     */
    List<FlowsheetReading> getReadings() {
        return _readings;
    }
}
