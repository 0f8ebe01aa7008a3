package epic.mychart.android.library.graphics;

import android.support.annotation.NonNull;

/**
 * Contains information for drawing onto a physical Canvas for {@link BarGraphView}.
 */

final class BarCanvasHelper extends CanvasHelper {
    /**
     * The raw data used to create this graph.
     */
    private BarData _barData;

    /**
     * Whether we allow negative Y values. This determines how the Y range inclusion works.
     */
    private boolean _negativeAllowed;

    /**
     * Same as the full init with all four logical paddings set to zero.
     */
    public void init(@NonNull BarData data, int physicalWidth, int physicalHeight, double logicalWidth,
                     double logicalHeight) {
        init(data, physicalWidth, physicalHeight, logicalWidth, logicalHeight, 0d, 0d, 0d, 0d);
    }

    public void init(@NonNull BarData data, int physicalWidth, int physicalHeight, double logicalWidth,
                     double logicalHeight, double logicalPaddingLeft, double logicalPaddingRight,
                     double logicalPaddingTop, double logicalPaddingBottom) {
        super.init(physicalWidth, physicalHeight, logicalWidth, logicalHeight, logicalPaddingLeft, logicalPaddingRight,
                logicalPaddingTop, logicalPaddingBottom);
        _barData = data;
        setupY();
    }

    boolean isNegativeAllowed() {
        return _negativeAllowed;
    }

    void setNegativeAllowed(boolean allowed) {
        _negativeAllowed = allowed;
    }

    /**
     * Feeds every data value into the Y range. Any value below zero turns on negative mode. The
     * flag is only ever set to true, so it stays on for later init calls on the same helper.
     */
    private void setupY() {
        for (int i = 0; i < _barData.size(); i++) {
            double yVal = _barData.getRawValue(i);

            setRawMinY(yVal);
            setRawMaxY(yVal);

            if (yVal < 0) {
                setNegativeAllowed(true);
            }
        }

        // With no negative values, a minimum above zero is pulled down to 0 so bars rise from the
        // zero base line.
        if (!isNegativeAllowed() && getRawMinY() > 0) {
            setRawMinY(0);
        }
    }

    void setMaxY(double maxY) {
        setRawMaxY(maxY);
    }

    //If we do not allow negative, two parameters are conflict, MinY must not function.
    void setMinY(double minY) {
        // A negative minimum is dropped here unless negative mode is on.
        if (!isNegativeAllowed() && minY < 0) { return; }

        setRawMinY(minY);
    }
}
