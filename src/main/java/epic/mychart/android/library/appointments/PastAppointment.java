/*
 * Holds a past appointment together with its after visit summary, read from XML or passed between
 * components in a Parcel. parse walks the response, handing the Appointment element to the base
 * class and filling the summary lists and fields from their own elements. The Parcel constructor
 * and writeToParcel carry the same data, base class first. The summary lists are final and are
 * only ever added to, so repeated elements accumulate. getAvsOrder turns the stored section order
 * into the array the screens iterate, falling back to every section when none was sent.
 */
package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A past appointment with its after visit summary: the PDFs of the summary, or its sections
 * (reasons for visit, diagnoses, medications, vitals, patient instructions and follow-up) in the
 * order the organization shows them.
 *
 * The response holds an {@code Appointment} element with the appointment itself, next to the
 * summary elements.
 */
public class PastAppointment extends Appointment
{
    /**
     * The sections of an after visit summary.
     */
    public enum SectionType
    {
        ReasonForVisit,
        Diagnosis,
        Medications,
        Vitals,
        PatientInstructions,
        FollowUp;

        /**
         * @param value A section name, in any letter case.
         * @return The matching section, or null.
         */
        static SectionType getEnum(String value)
        {
            // Matching trims the value and ignores case, so " vitals " gives Vitals; a null value
            // is compared as an empty string, which matches no name.
            for (SectionType type : values())
            {
                if (type.name().equalsIgnoreCase(value == null ? "" : value.trim()))
                {
                    return type;
                }
            }
            // Null rather than a default lets parse drop section names it does not know.
            return null;
        }
    }

    //region Members
    private final ArrayList<String> _reasonsForVisit = new ArrayList<>();
    private final ArrayList<String> _diagnoses = new ArrayList<>();
    private final ArrayList<Medication> _medications = new ArrayList<>();
    /**
     * Starts as an empty instance so getVitals has something to return when the response has no
     * Vitals element; parse fills this same object.
     */
    private Vitals _vitals = new Vitals();
    private String _followUpInstructions = "";
    private final ArrayList<AvsPdf> _avsPdfs = new ArrayList<>();
    /**
     * Empty until the server sends an order; getAvsOrder then gives every section in the default
     * order.
     */
    private final ArrayList<SectionType> _avsOrder = new ArrayList<>();
    //endregion

    public PastAppointment()
    {
        super();
    }

    //region Parcelable
    public PastAppointment(Parcel source)
    {
        super(source);
        // Each read must follow writeToParcel's order exactly, since a Parcel carries no field
        // names.
        source.readStringList(_reasonsForVisit);
        source.readStringList(_diagnoses);
        source.readTypedList(_medications, Medication.CREATOR);
        _vitals = source.readParcelable(Vitals.class.getClassLoader());
        _followUpInstructions = source.readString();
        source.readTypedList(_avsPdfs, AvsPdf.CREATOR);
        for (String section : source.createStringArrayList())
        {
            // valueOf works here because writeToParcel stores each section by name(); a name with
            // no matching constant would throw IllegalArgumentException.
            _avsOrder.add(SectionType.valueOf(section));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The appointment comes first, then the summary in the order the Parcel constructor
        // reads it.
        super.writeToParcel(dest, flags);
        dest.writeStringList(_reasonsForVisit);
        dest.writeStringList(_diagnoses);
        dest.writeTypedList(_medications);
        dest.writeParcelable(_vitals, flags);
        dest.writeString(_followUpInstructions);
        dest.writeTypedList(_avsPdfs);
        // Sections travel as their names and are turned back with valueOf by the Parcel
        // constructor.
        ArrayList<String> order = new ArrayList<>(_avsOrder.size());
        for (SectionType section : _avsOrder)
        {
            order.add(section.name());
        }
        dest.writeStringList(order);
    }

    public static final Parcelable.Creator<PastAppointment> CREATOR = new Parcelable.Creator<PastAppointment>()
    {
        @Override
        public PastAppointment createFromParcel(Parcel source)
        {
            return new PastAppointment(source);
        }

        @Override
        public PastAppointment[] newArray(int size)
        {
            return new PastAppointment[size];
        }
    };
    //endregion

    //region XmlParsing
    @Override
    public void parse(XmlPullParser parser, String endingTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endingTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)))
                {
                    case "appointment":
                        // The base class reads the nested Appointment element, given its own end
                        // tag, and the loop then carries on with the summary elements.
                        super.parse(parser, "Appointment");
                        break;
                    case "reasonsforvisit":
                        XmlUtil.parseStringArray(parser, parser.next(), _reasonsForVisit, "ReasonsForVisit");
                        break;
                    case "diagnoses":
                        XmlUtil.parseStringArray(parser, parser.next(), _diagnoses, "Diagnoses");
                        break;
                    case "medications":
                        // addAll appends, so two Medications elements would give one combined
                        // list.
                        _medications.addAll(XmlUtil.parseList(parser, "Medication", "Medications", Medication.class).getObjectList());
                        break;
                    case "vitals":
                        // Parses into the existing Vitals object rather than a new one.
                        _vitals.parse(parser, "Vitals");
                        break;
                    case "followupinstructions":
                        _followUpInstructions = parser.nextText();
                        break;
                    case "avspdfs":
                        _avsPdfs.addAll(XmlUtil.parseList(parser, "AvsPdf", "AvsPdfs", AvsPdf.class).getObjectList());
                        break;
                    case "avsorder":
                        // Names are gathered first and mapped afterwards, so a name that getEnum
                        // does not recognize is skipped and duplicates are kept: "Vitals",
                        // "bogus", "Vitals" stores Vitals twice.
                        ArrayList<String> order = new ArrayList<>();
                        XmlUtil.parseStringArray(parser, parser.next(), order, "AvsOrder");
                        for (String name : order)
                        {
                            SectionType section = SectionType.getEnum(name);
                            if (section != null)
                            {
                                _avsOrder.add(section);
                            }
                        }
                        break;
                }
            }
            eventType = parser.next();
        }
    }
    //endregion

    //region Getters
    public List<AvsPdf> getAvsPdfs()
    {
        // Like the other list getters below, returns the stored list itself, not a copy, so a
        // caller's changes alter this appointment.
        return _avsPdfs;
    }

    /**
     * @return The sections of the summary in the order to show them.
     */
    public SectionType[] getAvsOrder()
    {
        if (_avsOrder.isEmpty())
        {
            // values() returns a fresh array each call, in declaration order from ReasonForVisit
            // through FollowUp.
            return SectionType.values();
        }
        // A new array, so callers cannot change the stored order through it.
        return _avsOrder.toArray(new SectionType[_avsOrder.size()]);
    }

    public List<String> getReasonsForVisit()
    {
        return _reasonsForVisit;
    }

    public List<String> getDiagnoses()
    {
        return _diagnoses;
    }

    public List<Medication> getMedications()
    {
        return _medications;
    }

    public Vitals getVitals()
    {
        return _vitals;
    }

    public String getFollowUpInstructions()
    {
        return _followUpInstructions;
    }
    //endregion
}
