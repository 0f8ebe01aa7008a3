/*
 * Holds hue, saturation and lightness, which are set only through the constructor. Private setters
 * clamp hue to 0–360 and the other two to 0–100; for example, hue 400 becomes 360 and saturation
 * -5 becomes 0. NaN passes through unchanged.
 */
package epic.mychart.android.library.utilities;

public class HuslColor
{
    private double _hue;
    private double _saturation;
    private double _lightness;

    public HuslColor(double hue, double saturation, double lightness)
    {
        setHue(hue);
        setSaturation(saturation);
        setLightness(lightness);
    }

    public double getHue()
    {
        return _hue;
    }

    public double getSaturation()
    {
        return _saturation;
    }

    public double getLightness()
    {
        return _lightness;
    }

    private void setHue(double value)
    {
        _hue = Math.min(Math.max(value, 0.0), 360.0);
    }

    private void setSaturation(double value)
    {
        _saturation = Math.min(Math.max(value, 0.0), 100.0);
    }

    private void setLightness(double value)
    {
        _lightness = Math.min(Math.max(value, 0.0), 100.0);
    }
}
