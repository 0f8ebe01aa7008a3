package epic.mychart.android.library.graphics;

import android.support.annotation.NonNull;

import java.util.Arrays;

/**
 * The data object representing data used to create bars in BarGraphView.
 */
public class BarData extends GraphData {
    /**
     * The data points used to create the graph: raw values for the bars and display texts for the x axis.
     */
    private GraphText[] _data = new GraphText[0];

    /**
     * Each value gets an empty display text, so graphs built this way draw no x-axis labels.
     */
    private BarData(@NonNull String unitString, @NonNull double[] yValues) {
        super(unitString);

        GraphText[] tempVals = new GraphText[yValues.length];
        for (int i = 0; i < yValues.length; i++) {
            tempVals[i] = new GraphText(yValues[i], "");
        }
        setNumeric(true);
        _data = Arrays.copyOf(tempVals, tempVals.length);
    }

    private BarData(@NonNull String unitString, @NonNull GraphText[] data) {
        super(unitString);
        setNumeric(true);
        // Only the array is copied. The GraphText objects are shared, so setRawValue or
        // setDisplayText through one BarData also changes every copy made from it.
        _data = Arrays.copyOf(data, data.length);
    }

    /**
     * Makes a copy of the given data object.
     */
    //This deep copy is still not a "deep" one, the GraphText may be a problem.
    BarData(@NonNull BarData data) {
        this(data.getName(), data._data);
    }

    /**
     * @return The number of data points in this data set.
     */
    @Override
    public int size() {
        return _data.length;
    }

    @Override
    public boolean isEmpty() {
        // True when every value is zero within GraphicsUtil.isZero, and also when there are no
        // data points at all.
        for (GraphText graphText : _data) {
            if (!GraphicsUtil.isZero(graphText.getRawValue())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Bounds are exclusive, so a value equal to a warning bound is normal. An unset bound never
     * marks a value abnormal.
     */
    public boolean isAbnormal(double yValue) {
        if (isWarningMaxYSet() && yValue > getWarningMaxY()) {
            return true;
        }
        if (isWarningMinYSet() && yValue < getWarningMinY()) {
            return true;
        }

        return false;
    }

    /**
     * Gets the numeric data point at the given index.
     */
    public double getRawValue(int i) {
        // Out-of-range indexes clamp to the ends: with 3 points, -2 reads index 0 and 7 reads
        // index 2. An empty data set throws ArrayIndexOutOfBoundsException. The other indexed
        // accessors below clamp the same way.
        if (i <= 0) {
            return _data[0].getRawValue();
        } else if (i >= size() - 1) {
            return _data[size() - 1].getRawValue();
        } else {
            return _data[i].getRawValue();
        }
    }

    public String getDisplayText(int i) {
        if (i <= 0) {
            return _data[0].getDisplayText();
        } else if (i >= size() - 1) {
            return _data[size() - 1].getDisplayText();
        } else {
            return _data[i].getDisplayText();
        }
    }

    public void setRawValue(int i, double newValue) {
        if (i <= 0) {
            _data[0].setRawValue(newValue);
        } else if (i >= size() - 1) {
            _data[size() - 1].setRawValue(newValue);
        } else {
            _data[i].setRawValue(newValue);
        }
    }

    public void setDisplayText(int i, String newText) {
        if (i <= 0) {
            _data[0].setDisplayText(newText);
        } else if (i >= size() - 1) {
            _data[size() - 1].setDisplayText(newText);
        } else {
            _data[i].setDisplayText(newText);
        }
    }

    /**
     * Builder class to build BarData objects.
     */
    public static class Builder {

        private final BarData _barData;

        /**
         * Constructs a Builder instance with a name and y data.
         */
        public Builder(@NonNull String unitString, @NonNull double[] yValues) {
            _barData = new BarData(unitString, yValues);
        }

        public Builder(@NonNull String unitString, @NonNull GraphText[] data) {
            _barData = new BarData(unitString, data);
        }

        /**
         * Sets the unit for the data.
         */
        public Builder setUnit(@NonNull String unit) {
            _barData.setUnit(unit);
            return this;
        }

        /**
         * Sets the warning range max y
         *
         * @param value top bound of the abnormal range.
         */
        public Builder setWarningMaxY(double value) {
            _barData.setWarningMaxY(value);
            return this;
        }

        /**
         * Sets the warning range min y
         *
         * @param value bottom bound of the abnormal range
         */
        public Builder setWarningMinY(double value) {
            _barData.setWarningMinY(value);
            return this;
        }

        /**
         * Finishes building the BarData instance.
         */
        public BarData build() {
            // Returns the same instance every time, so builder setters called after build still
            // change the returned object.
            return _barData;
        }
    }
}
