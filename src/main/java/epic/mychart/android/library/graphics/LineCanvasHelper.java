/*
 * Extends the point canvas helper so that, once the base init has run, each y value of every
 * non-null data set is passed to both the raw min and raw max y setters.
 */
package epic.mychart.android.library.graphics;

import android.support.annotation.NonNull;

/**
 * CanvasHelper that allows us to additionally get min/max line y values.
 */
class LineCanvasHelper extends PointCanvasHelper
{
    @Override
    public void init(@NonNull DataSet[] dataSets, int beginIndex, int endIndex, double maxXValue, double unitWidth)
    {
        // Delegates with all four paddings set to zero.
        init(dataSets, beginIndex, endIndex, maxXValue, unitWidth, 0, 0, 0, 0);
    }

    @Override
    public void init(@NonNull DataSet[] dataSets, int beginIndex, int endIndex, double maxXValue, double unitWidth, double paddingLeft, double paddingRight, double paddingTop, double paddingBottom)
    {
        super.init(dataSets, beginIndex, endIndex, maxXValue, unitWidth, paddingLeft, paddingRight, paddingTop, paddingBottom);
        // setupY reads getDataSets(), so it must run after the base init.
        setupY();
    }

    void setMaxY(double maxY)
    {
        setRawMaxY(maxY);
    }
    void setMinY(double minY)
    {
        setRawMinY(minY);
    }

    private void setupY()
    {
        // With no data sets array, the y bounds stay as the base init left them.
        if(getDataSets() == null) return;

        for(DataSet dataSet : getDataSets())
        {
            if(dataSet != null)
            {
                // Look through data points and set min/max Y values from them.
                for (DataPoint dataPoint : dataSet.getDataPoints())
                {
                    double pointValue = dataPoint.getY();
                    // Each point value goes to both raw setters in turn.
                    setRawMinY(pointValue);
                    setRawMaxY(pointValue);
                }
            }
        }
    }
}
