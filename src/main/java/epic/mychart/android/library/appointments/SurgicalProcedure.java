package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A surgical procedure for a patient. A surgical procedure contains a name and the providers.
 * This class only gets the primary provider of the procedure if the procedure has at least
 * one provider.
 */
public class SurgicalProcedure implements IParcelable
{
    private List<Provider> _providers = new ArrayList<>();
    private String _name = "";

    public SurgicalProcedure() {}

    public static final Parcelable.Creator<SurgicalProcedure> CREATOR = new Parcelable.Creator<SurgicalProcedure>()
    {
        @Override
        public SurgicalProcedure createFromParcel(Parcel in)
        {
            return new SurgicalProcedure(in);
        }

        @Override
        public SurgicalProcedure[] newArray(int size)
        {
            return new SurgicalProcedure[size];
        }
    };

    /**
     * Must mirror writeToParcel, which writes the providers and then the name.
     */
    public SurgicalProcedure(Parcel in)
    {
        in.readTypedList(_providers, Provider.CREATOR);
        _name = in.readString();
    }

    /**
     * Parses the surgical procedure.
     *
     * @param parser The xml parser.
     * @param endName The xml tag name to look for to know that the end of the element has been reached.
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void parse(XmlPullParser parser, String endName) throws XmlPullParserException, IOException
    {
        int event = parser.next();

        while (XmlUtil.checkParseLoop(parser, event, endName))
        {
            if (event == XmlPullParser.START_TAG)
            {
                // Lowercasing with Locale.US gives case-insensitive matching that does not vary
                // with the device locale.
                String elementName = XmlUtil.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US);
                switch (elementName)
                {
                    case "providers":
                        // Replaces any earlier list. Provider order is kept, and getPrimarySurgeon
                        // depends on that order.
                        _providers = XmlUtil.parseList(parser, "Provider", "Providers", Provider.class).getObjectList();
                        break;
                    case "name":
                        _name = parser.nextText();
                        break;
                    default:
                        break;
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

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The providers and then the name are parceled; the Parcel constructor reads exactly this.
        dest.writeTypedList(_providers);
        dest.writeString(_name);
    }

    /**
     * Get the primary surgeon of the surgical procedure (first surgeon in the providers list). Returns
     * null if no providers.
     *
     * @return The surgeon, null if no providers.
     */
    @Nullable
    public Provider getPrimarySurgeon()
    {
        // The first provider is treated as the primary surgeon. An empty list returns null, as
        // @Nullable declares.
        return _providers.size() > 0 ? _providers.get(0) : null;
    }

    /**
     * Get the name of the surgical procedure.
     *
     * @return The name.
     */
    public String getName()
    {
        return _name;
    }
}
