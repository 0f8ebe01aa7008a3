package epic.mychart.android.library.graphics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Base abstract class for holding the data and related metadata used for creating graph visuals.
 */
abstract class GraphData {
    /**
     * Separate set flags are kept for the warning bounds because an unset double reads as 0, which
     * is also a valid bound.
     */
    private final String _name;
    private String _unit;
    private boolean _numeric;
    private double _warningMaxY;
    private boolean _warningMaxYSet;
    private double _warningMinY;
    private boolean _warningMinYSet;

    /**
     * Base constructor for subclasses.
     * @param name the name of the data set
     */
    GraphData(@NonNull String name) {
        _name = name;
    }

    /**
     * Returns the name of the related data.
     * @return the name of the related data
     */
    public String getName() {
        return _name;
    }

    /**
     * Sets the unit of the data set.
     * @param unit The data's unit
     */
    protected void setUnit(@NonNull String unit) {
        // Giving a unit implies numeric data. A later setNumeric(false) can still override it.
        _unit = unit;
        _numeric = true;
    }

    /**
     * Returns the unit of the data set.
     * @return The data's unit
     */
    @Nullable
    public String getUnit() {
        return _unit;
    }

    /**
     * Sets whether the data for this data set is numeric or not.
     * @param numeric Indicates whether this data contains numeric data
     */
    protected void setNumeric(boolean numeric) {
        // Order matters. setUnit, setWarningMaxY and setWarningMinY each force this back to true.
        _numeric = numeric;
    }

    /**
     * Returns whether the data for this data set is numeric or not
     * @return whether or not the data set contains numeric data
     */
    public boolean isNumeric() {
        return _numeric;
    }

    /**
     * Sets the warning max y value for this data set.
     * @param max the warning max y value for this data set
     */
    void setWarningMaxY(double max) {
        _warningMaxY = max;
        _warningMaxYSet = true;
        // A warning bound only makes sense for numeric y values, so setting one marks the data
        // numeric.
        _numeric = true;
    }

    /**
     * Returns the warning max y value for this data set.
     * @return the warning max y value for this data set
     */
    double getWarningMaxY() {
        return _warningMaxY;
    }

    /**
     * Reports whether the warning max y value has been set in this data set.
     * @return true if a warning max y value has been set; false otherwise
     */
    boolean isWarningMaxYSet() {
        return _warningMaxYSet;
    }

    /**
     * Sets the warning min y value for this data set.
     * @param min the warning min y value for this data set
     */
    void setWarningMinY(double min) {
        _warningMinY = min;
        _warningMinYSet = true;
        _numeric = true;
    }

    /**
     * Returns the warning min y value for this data set.
     * @return the warning min y value for this data set
     */
    double getWarningMinY() {
        return _warningMinY;
    }

    /**
     * Reports whether the warning min y value has been set in this data set.
     * @return true if a warning min y value has been set; false otherwise
     */
    boolean isWarningMinYSet() {
        return _warningMinYSet;
    }

    /**
     * Convenience method for determining if the data set is empty.
     * @return true if the data set is empty; false otherwise
     */
    public boolean isEmpty() {
        // Relies on the subclass's size, so it is accurate only once that subclass's storage is
        // initialised.
        return size() == 0;
    }

    /**
     * Abstract method for getting the number of items in this data set.
     * @return the number of items in this data set
     */
    public abstract int size();
}
