package epic.mychart.android.library.appointments;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * What the server says about cancelling an appointment directly: the appointments linked to it,
 * which are cancelled with it, the reasons the patient can choose from, and whether a reason is
 * required and comments are allowed.
 */
public class LinkedAppointments implements IObject
{
    //region Members
    private ObjectList<Appointment> _linkedAppointments;
    private ObjectList<CancelReason> _cancelReasons;
    private boolean _allowComments;
    private boolean _cancelReasonRequired;
    //endregion

    //region XmlParsing
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser)))
                {
                    case "appointments":
                        _linkedAppointments = XmlUtil.parseList(parser, "Appointment", "Appointments", Appointment.class);
                        break;
                    case "cancelreasons":
                        _cancelReasons = XmlUtil.parseList(parser, "CancelReason", "CancelReasons", CancelReason.class);
                        break;
                    case "allowcomments":
                        _allowComments = Boolean.valueOf(parser.nextText());
                        break;
                    case "cancelreasonrequired":
                        _cancelReasonRequired = Boolean.valueOf(parser.nextText());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Builds the body of the 2018 linkedAppointments request.
     *
     * @param dat The DAT of the appointment to cancel.
     * @param organizationInfo The organization of the appointment.
     * @return The request XML.
     * @throws IOException If the XML cannot be written.
     */
    public static String GetLinkedAppointmentsRequestXML(String dat, OrganizationInfo organizationInfo) throws IOException
    {
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2018_Service);

        serializer.startDocument();
        serializer.startTag("GetLinkedAppointmentsRequest");
        serializer.writeTag("Dat", dat);
        serializer.writeTag("IsExternal", Boolean.toString(organizationInfo.isExternal()));
        serializer.writeTag("OrgID", organizationInfo.getOrganizationID());
        serializer.endTag("GetLinkedAppointmentsRequest");
        serializer.endDocument();

        return serializer.toString();
    }
    //endregion

    //region Getters
    /**
     * @return The appointments cancelled together with this one, or null when none were sent.
     */
    public ObjectList<Appointment> getLinkedAppointments()
    {
        return _linkedAppointments;
    }

    /**
     * @return The reasons to choose from, or null when none were sent.
     */
    public ObjectList<CancelReason> getCancelReasons()
    {
        return _cancelReasons;
    }

    public boolean allowComments()
    {
        return _allowComments;
    }

    public boolean isCancelReasonRequired()
    {
        return _cancelReasonRequired;
    }
    //endregion
}
