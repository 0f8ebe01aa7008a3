package epic.mychart.android.library.graphics;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class to hold the data and related metadata used for creating graph visuals.
 */
public class DataSet extends GraphData {
    private final List<DataPoint> _dataPoints = new ArrayList<>();

    /**
     * Private constructor; used by the DataSet.Builder class to construct the DataSet.
     * @param name The dataset's name
     * @param dataPoints The dataset's initial list of data points.
     */
    private DataSet(@NonNull String name, @NonNull List<DataPoint> dataPoints) {
        super(name);
        // Copies the elements. Later changes to the caller's list do not reach this set, and
        // additions here do not reach the caller's list.
        _dataPoints.clear();
        _dataPoints.addAll(dataPoints);
    }

    /**
     * Returns true if the array is null or holds no non-empty data set.
     */
    public static boolean isDataSetsEmpty(DataSet[] dataSets) {
        // A null array, null elements, and sets with no points all count as empty.
        if (dataSets == null) {
            return true;
        }
        for (DataSet set : dataSets) {
            if (set != null && !set.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the data points this data set holds, represented by an unmodifiable list.
     */
    List<DataPoint> getDataPoints() {
        // This is a read-only view, not a copy, so it shows points added later through
        // addDataPoint.
        return Collections.unmodifiableList(_dataPoints);
    }

    /**
     * Adds a new data point to the end of the list of data points used by this data set.
     * @param point The new data point
     */
    public void addDataPoint(@NonNull DataPoint point) {
        _dataPoints.add(point);
    }

    /**
     * Returns the number of data points held in this data set
     * @return The number of data points held in this data set
     */
    @Override
    public int size() {
        return _dataPoints.size();
    }

    /**
     * Wraps a single DataSet instance. build returns that same instance every time, and setters
     * called after build change the already-built set.
     */
    public static class Builder {
        private final DataSet _dataSet;

        public Builder(@NonNull String name) {
            this(name, new ArrayList<>());
        }

        public Builder(@NonNull String name, @NonNull List<DataPoint> dataPoints) {
            _dataSet = new DataSet(name, dataPoints);
        }

        public DataSet.Builder setNumeric(boolean numeric) {
            _dataSet.setNumeric(numeric);
            return this;
        }

        /**
         * GraphData.setUnit also marks the set numeric. Calling setNumeric(false) before this call
         * has no lasting effect.
         */
        public DataSet.Builder setUnit(@NonNull String unit) {
            _dataSet.setUnit(unit);
            return this;
        }

        public DataSet.Builder setWarningMaxY(double value) {
            _dataSet.setWarningMaxY(value);
            return this;
        }

        public DataSet.Builder setWarningMinY(double value) {
            _dataSet.setWarningMinY(value);
            return this;
        }

        public DataSet build() {
            return _dataSet;
        }
    }
}
