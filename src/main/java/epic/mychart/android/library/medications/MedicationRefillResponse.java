/*
 * Holds the two lists a refill request returns, filled from XML by parse or rebuilt from a Parcel.
 * writeToParcel and the Parcel constructor both handle the refilled list first and the renewal
 * list second, and the two orders must match. Both lists are final, and parse and the Parcel
 * constructor only append to them.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The result of a refill request: the medications sent for refill, and those that need a renewal
 * (an authorization request to the prescriber) because no refills remain.
 */
public class MedicationRefillResponse implements IParcelable
{
    /**
     * The lists are never replaced, so lists returned by the getters stay current.
     */
    private final ArrayList<Medication> _refilledMedications = new ArrayList<>();
    private final ArrayList<Medication> _rarMedications = new ArrayList<>();

    /**
     * Android uses CREATOR to rebuild the object from a Parcel, through the Parcel constructor.
     */
    public static final Parcelable.Creator<MedicationRefillResponse> CREATOR = new Parcelable.Creator<MedicationRefillResponse>()
    {
        @Override
        public MedicationRefillResponse createFromParcel(Parcel in)
        {
            return new MedicationRefillResponse(in);
        }

        @Override
        public MedicationRefillResponse[] newArray(int size)
        {
            return new MedicationRefillResponse[size];
        }
    };

    public MedicationRefillResponse()
    {
    }

    public MedicationRefillResponse(Parcel in)
    {
        // The read order must match writeToParcel; swapping them would put the refilled
        // medications into the renewal list.
        in.readTypedList(_refilledMedications, Medication.CREATOR);
        in.readTypedList(_rarMedications, Medication.CREATOR);
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // The namespace is stripped and the name lowercased, so the case of the server's
                // tag names does not matter.
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)))
                {
                    case "refilledmedications":
                        // addAll appends, so a repeated RefilledMedications element adds its
                        // medications to those already read.
                        _refilledMedications.addAll(XmlUtil.parseList(parser, "Medication", "RefilledMedications", Medication.class).getObjectList());
                        break;
                    case "rarmedications":
                        // Each item is a "Medication" element, and the list ends at the
                        // "RARMedications" end tag.
                        _rarMedications.addAll(XmlUtil.parseList(parser, "Medication", "RARMedications", Medication.class).getObjectList());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeTypedList(_refilledMedications);
        dest.writeTypedList(_rarMedications);
    }

    @Override
    public int describeContents()
    {
        // Zero means the Parcel holds no file descriptors.
        return 0;
    }

    /**
     * @return The medications sent for refill.
     */
    public ArrayList<Medication> getRefilledMedications()
    {
        // This is the live list, not a copy, so changes by the caller change this response.
        return _refilledMedications;
    }

    /**
     * @return The medications sent for renewal.
     */
    public ArrayList<Medication> getRARMedications()
    {
        return _rarMedications;
    }
}
