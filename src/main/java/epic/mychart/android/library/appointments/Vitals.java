/*
 * Holds one visit's vital signs as text, filled either from XML by parse or from a Parcel. The
 * Parcel constructor and writeToParcel must use the same field order. hasData and numOfVitals read
 * the same six fields to say whether anything can be shown and how many values there are; the
 * temperature source is stored but neither method counts it.
 */
package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Vitals implements IParcelable
{
    /**
     * Every field starts as an empty string, so hasData and numOfVitals can call isEmpty on values
     * that parse never set.
     */
    private String _bloodPressure = "";
    private String _height = "";
    private String _pulse = "";
    private String _respiration = "";
    private String _temperature = "";
    private String _temperatureSource = "";
    private String _weight = "";

    public Vitals()
    {

    }

    public static final Parcelable.Creator<Vitals> CREATOR = new Parcelable.Creator<Vitals>()
    {
        @Override
        public Vitals createFromParcel(Parcel in)
        {
            return new Vitals(in);
        }

        @Override
        public Vitals[] newArray(int size)
        {
            return new Vitals[size];
        }
    };

    /**
     * Reads the seven strings in exactly the order writeToParcel writes them. Reordering either
     * side would put values into the wrong fields.
     */
    public Vitals(Parcel in)
    {
        _bloodPressure = in.readString();
        _height = in.readString();
        _pulse = in.readString();
        _respiration = in.readString();
        _temperature = in.readString();
        _temperatureSource = in.readString();
        _weight = in.readString();
    }

    public void setBloodPressure(String bloodPressure)
    {
        this._bloodPressure = bloodPressure;
    }

    public String getBloodPressure()
    {
        return _bloodPressure;
    }

    public void setHeight(String height)
    {
        this._height = height;
    }

    public String getHeight()
    {
        return _height;
    }

    public void setPulse(String pulse)
    {
        this._pulse = pulse;
    }

    public String getPulse()
    {
        return _pulse;
    }

    public void setRespiration(String respiration)
    {
        this._respiration = respiration;
    }

    public String getRespiration()
    {
        return _respiration;
    }

    public void setTemperature(String temperature)
    {
        this._temperature = temperature;
    }

    public String getTemperature()
    {
        return _temperature;
    }

    public void setTemperatureSource(String temperatureSource)
    {
        this._temperatureSource = temperatureSource;
    }

    public void setWeight(String weight)
    {
        this._weight = weight;
    }

    public String getWeight()
    {
        return _weight;
    }

    /**
     * Returns true if any of blood pressure, height, pulse, respiration, temperature or weight is
     * non-empty. A temperature source alone does not count as data.
     */
    public boolean hasData()
    {
        return !_bloodPressure.isEmpty() || !_height.isEmpty() || !_pulse.isEmpty() || !_respiration.isEmpty()
                || !_temperature.isEmpty() || !_weight.isEmpty();
    }

    /**
     * Counts the non-empty values among the same six fields that hasData checks, so the result
     * ranges from 0 to 6. For example, blood pressure "120/80" and pulse "72" with everything else
     * empty gives 2.
     */
    public int numOfVitals()
    {
        int num = 0;

        if (!_bloodPressure.isEmpty())
        {
            ++num;
        }
        if (!_height.isEmpty())
        {
            ++num;
        }
        if (!_pulse.isEmpty())
        {
            ++num;
        }
        if (!_respiration.isEmpty())
        {
            ++num;
        }
        if (!_temperature.isEmpty())
        {
            ++num;
        }

        if (!_weight.isEmpty())
        {
            ++num;
        }

        return num;
    }

    /**
     * Reads events until checkParseLoop reports the end tag named by endName. Element names are
     * matched case-insensitively, and the "Resp" element fills respiration. Any unrecognized
     * element is skipped, and its child text is not stored.
     */
    @Override
    public void parse(XmlPullParser parser, String endName) throws XmlPullParserException, IOException
    {
        int event = parser.next();
        while (XmlUtil.checkParseLoop(parser, event, endName))
        {
            if (event == XmlPullParser.START_TAG)
            {
                String elementName = XmlUtil.getElementNameWithoutNamespace(parser);
                if (elementName.equalsIgnoreCase("BloodPressure"))
                {
                    // nextText reads the element's text content and leaves the parser on its end
                    // tag, so the following parser.next() moves on to the next sibling.
                    setBloodPressure(parser.nextText());
                }
                else if (elementName.equalsIgnoreCase("Height"))
                {
                    setHeight(parser.nextText());
                }
                else if (elementName.equalsIgnoreCase("Pulse"))
                {
                    setPulse(parser.nextText());
                }
                else if (elementName.equalsIgnoreCase("Resp"))
                {
                    setRespiration(parser.nextText());
                }
                else if (elementName.equalsIgnoreCase("Temperature"))
                {
                    setTemperature(parser.nextText());
                }
                else if (elementName.equalsIgnoreCase("TemperatureSource"))
                {
                    setTemperatureSource(parser.nextText());
                }
                else if (elementName.equalsIgnoreCase("Weight"))
                {
                    setWeight(parser.nextText());
                }
            }

            event = parser.next();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes the same field order that the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_bloodPressure);
        dest.writeString(_height);
        dest.writeString(_pulse);
        dest.writeString(_respiration);
        dest.writeString(_temperature);
        dest.writeString(_temperatureSource);
        dest.writeString(_weight);
    }
}
