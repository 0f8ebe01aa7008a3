package epic.mychart.android.library.graphics;

/**
 * Class to hold an x value and a y value.
 */
public class DataPoint {
    /**
     * Non-numeric points store this as their y. Check isNumeric before trusting getY.
     */
    private static final double NON_NUMERIC = 0;

    /**
     * Not final, because the non-numeric constructor overwrites the true set by the delegated
     * constructor.
     */
    private boolean _numeric = true;
    private final double _x;
    private final double _y;
    private final boolean _abnormal;

    /**
     * Constructor to initialize this DataPoint with numeric values.
     * @param x the x value
     * @param y the y value
     * @param abnormal a flag that indicates whether this data point is considered abnormal or not
     */
    public DataPoint(double x, double y, boolean abnormal) {
        _x = x;
        _y = y;
        _abnormal = abnormal;
    }

    /**
     * Constructor to initialize this DataPoint for modules that have non-numeric data and only care about the X value.
     * @param x the x value
     */
    public DataPoint(double x) {
        this(x, false);
    }

    /**
     * Constructor to initialize this DataPoint for modules that have non-numeric data and only care about the X value.
     * @param x the x value
     * @param abnormal a flag that indicates whether this data point is considered abnormal or not
     */
    @SuppressWarnings("WeakerAccess")
    public DataPoint(double x, boolean abnormal) {
        this(x, NON_NUMERIC, abnormal);
        // This must follow the this(...) call. The three-argument constructor leaves the flag at
        // true.
        _numeric = false;
    }

    /**
     * Constructor to initialize this DataPoint with numeric values (not abnormal by default).
     * @param x the x value
     * @param y the y value
     */
    @SuppressWarnings("unused")
    public DataPoint(double x, double y){
        this(x, y, false);
    }

    /**
     * Returns the x value.
     * @return the x value
     */
    public double getX(){
        return _x;
    }

    /**
     * Returns the y value.
     * @return the y value
     */
    public double getY(){
        return _y;
    }

    /**
     * Returns true if the data for this point is numeric
     * @return whether or not the data point contains numeric data
     */
    public boolean isNumeric() {
        return _numeric;
    }

    /**
     * Returns true if this data point is considered abnormal, false otherwise.
     * @return true if the point is abnormal and false otherwise
     */
    public boolean isAbnormal() {
        return _abnormal;
    }

}
