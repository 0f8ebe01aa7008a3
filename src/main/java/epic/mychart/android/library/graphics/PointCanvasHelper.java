/*
 * Sets up canvas scaling for a group of data series and feeds their x values into the parent's raw
 * x range. init hands the sizes and padding to the parent, stores the data sets, then passes each
 * point's x to the parent's raw min and max setters; setMinX and setMaxX let callers override
 * those ends afterward.
 */
package epic.mychart.android.library.graphics;

import android.support.annotation.NonNull;

/**
 * Class containing the methods to draw points onto a canvas. The measurements
 * needs to be taken in account before it can be accessed.
 *
 */
class PointCanvasHelper extends CanvasHelper {
    private DataSet[] _dataSets;

    /**
     * Initializes the chart with the points and sizing constants. <br>
     */
    public void init(@NonNull final DataSet[] dataSets, final int deviceWidth, final int deviceHeight,
            final double logicalWidth, final double logicalHeight) {
        // Uses zero padding on all four sides.
        init(dataSets, deviceWidth, deviceHeight, logicalWidth, logicalHeight, 0, 0, 0, 0);
    }

    public void init(@NonNull final DataSet[] dataSets, final int deviceWidth,
            final int deviceHeight, final double logicalWidth, final double logicalHeight,
            final double logicalPaddingLeft, final double logicalPaddingRight,
            final double logicalPaddingTop, final double logicalPaddingBottom) {
        super.init(deviceWidth, deviceHeight, logicalWidth, logicalHeight, logicalPaddingLeft,
                logicalPaddingRight, logicalPaddingTop, logicalPaddingBottom);
        _dataSets = dataSets;
        // Must follow the _dataSets assignment, since setupX reads that field.
        setupX();
    }

    DataSet[] getDataSets() {
        return _dataSets;
    }

    void setMaxX(double rawMaxX) {
        setRawMaxX(rawMaxX);
    }

    void setMinX(double rawMinX) {
        setRawMinX(rawMinX);
    }

    /**
     * Null data sets and null entries are skipped; with no points the parent's x range is left
     * untouched.
     */
    private void setupX() {
        if (_dataSets == null) {
            return;
        }

        for (DataSet dataSet : _dataSets) {
            if (dataSet == null) {
                continue;
            }
            for (DataPoint dataPoint : dataSet.getDataPoints()) {
                double rawX = dataPoint.getX();
                // Each x goes to both setters, so every point is a candidate for both ends of the
                // range.
                setRawMinX(rawX);
                setRawMaxX(rawX);
            }
        }
    }
}
