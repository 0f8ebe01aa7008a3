package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A surgical case for a patient. Each surgical case can contain surgical procedures and questionnaires.
 */
public class SurgicalCase implements IParcelable
{
    private String _csn = "";
    private String _name = "";
    private Date _date;
    private String _patientInstructions = "";
    private List<SurgicalProcedure> _procedures = new ArrayList<>();
    private List<Questionnaire> _questionnaires = new ArrayList<>();
    private String _timeZone = "";

    public SurgicalCase() {}

    public static final Parcelable.Creator<SurgicalCase> CREATOR = new Parcelable.Creator<SurgicalCase>()
    {
        @Override
        public SurgicalCase createFromParcel(Parcel in)
        {
            return new SurgicalCase(in);
        }

        @Override
        public SurgicalCase[] newArray(int size)
        {
            return new SurgicalCase[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: csn, name, date string, time
     * zone, instructions, procedures, questionnaires. Reordering either side shifts every later
     * field.
     */
    public SurgicalCase(Parcel in)
    {
        _csn = in.readString();
        _name = in.readString();
        // The date is carried as a SERVER_DATE string, so it survives a round trip only to that
        // format's precision.
        _date = DateUtil.stringToDate(in.readString(), DateUtil.DateFormatType.SERVER_DATE);
        _timeZone = in.readString();
        _patientInstructions = in.readString();
        // readTypedList fills the lists already created by the field initializers.
        in.readTypedList(_procedures, SurgicalProcedure.CREATOR);
        in.readTypedList(_questionnaires, Questionnaire.CREATOR);
    }

    /**
     * Parses the surgical case.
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
        // Step past the current start tag so the loop only sees this element's content.
        int event = parser.next();

        while (XmlUtil.checkParseLoop(parser, event, endName))
        {
            if (event == XmlPullParser.START_TAG)
            {
                // Lowercasing with Locale.US makes tag matching case-insensitive and independent
                // of the device locale.
                String elementName = XmlUtil.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US);
                switch (elementName)
                {
                    case "csn":
                        _csn = parser.nextText();
                        break;
                    case "name":
                        _name = parser.nextText();
                        break;
                    case "dateiso":
                        _date = DateUtil.stringToDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                        break;
                    case "patientinstructions":
                        _patientInstructions = parser.nextText();
                        break;
                    case "procedures":
                        // parseList reads the whole Procedures element. Its result replaces the
                        // list rather than appending, so a repeated element keeps only the last
                        // one.
                        _procedures = XmlUtil.parseList(parser, "Procedure", "Procedures", SurgicalProcedure.class).getObjectList();
                        break;
                    case "questionnaires":
                        // Replaces the list in the same way as procedures.
                        _questionnaires = XmlUtil.parseList(parser, "Questionnaire", "Questionnaires", Questionnaire.class).getObjectList();
                        break;
                    case "timezone":
                        _timeZone = parser.nextText();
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
        dest.writeString(_csn);
        dest.writeString(_name);
        // Written with the same SERVER_DATE format that the Parcel constructor parses with.
        dest.writeString(DateUtil.dateToString(null, _date, DateUtil.DateFormatType.SERVER_DATE));
        dest.writeString(_timeZone);
        dest.writeString(_patientInstructions);
        dest.writeTypedList(_procedures);
        dest.writeTypedList(_questionnaires);
    }

    /**
     * Get the csn (contact serial number) of the surgical case.
     *
     * @return the csn.
     */
    public String getCsn()
    {
        return _csn;
    }

    /**
     * Get the name of the surgical case.
     *
     * @return the name.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Get the date of the surgical case.
     *
     * @return The date.
     */
    public Date getDate()
    {
        return _date;
    }

    /**
     * Get the patient instructions for the surgical case.
     *
     * @return The instructions.
     */
    public String getPatientInstructions()
    {
        return _patientInstructions;
    }

    /**
     * Get the surgical procedures for the surgical case.
     *
     * @return The surgical procedures.
     */
    public List<SurgicalProcedure> getProcedures()
    {
        return _procedures;
    }

    /**
     * Get the questionnaires for the surgical case.
     *
     * @return The questionnaires.
     */
    public List<Questionnaire> getQuestionnaires()
    {
        return _questionnaires;
    }

    /**
     * Get the time zone of the surgical case.
     *
     * @return The time zone.
     */
    public String getTimeZone()
    {
        return _timeZone;
    }
}
