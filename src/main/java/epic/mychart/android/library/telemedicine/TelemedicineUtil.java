/*
 * Static helpers for telemedicine service calls. Each builds an XML body with CustomXmlSerializer
 * in the MyChart_2013_Service namespace. The initialize and set-connection-status helpers post
 * that body as a CustomAsyncTask, without a progress dialog, for Session.getPatientIndex(), and
 * return the task; streaming-status XML is only returned as a string. Every builder adds
 * IsExternal and OrgID only when the visit is external and an org id is given. The class also
 * launches a contextual FDI for an appointment and reads the session's XORG_TELEHEALTH feature
 * flag.
 */
package epic.mychart.android.library.telemedicine;

import android.app.Activity;

import epic.mychart.android.library.appointments.Appointment;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FdiContextItem;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

public final class TelemedicineUtil
{
    /**
     * The private constructor means the class is used only through its static members.
     */
    private TelemedicineUtil()
    {
    }

    /**
     * Posts a TelemedicineInitialize body that carries the DAT, plus the external tags when they
     * apply. The listener receives the response as a String.
     */
    public static CustomAsyncTask<String> initVideoRequest(MyChartActivity context, IAsyncListener<String> listener, String dat, boolean isExternal, String sourceOrgId)
    {
        CustomAsyncTask<String> asyncTask = new CustomAsyncTask<>(context, listener);
        asyncTask.setShowDialog(false);
        asyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);
        String postString = "";

        try
        {
            CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2013_Service);
            serializer.startDocument();
            serializer.startTag("TelemedicineInitialize");
            serializer.writeTag("Dat", dat);
            // Both tags are left out unless the visit is external and sourceOrgId is non-null. For
            // example, isExternal true with a null org id produces a body with only Dat.
            if (isExternal && sourceOrgId != null)
            {
                serializer.writeTag("IsExternal", Boolean.toString(isExternal));
                serializer.writeTag("OrgID", sourceOrgId);
            }

            serializer.endTag("TelemedicineInitialize");
            serializer.endDocument();

            postString = serializer.toString();
        }
        catch (Exception e)
        {
            CallInformation callInformation = new CallInformation();
            callInformation.setException(e);
            context.handleFailedTask(callInformation, false);
        }

        // Posted to Telemedicine/Initialize for the session's current patient index.
        asyncTask.post("Telemedicine/Initialize", postString, Session.getPatientIndex());

        return asyncTask;
    }

    // This will execute the FDI.
    public static void ExecuteFDI(Appointment appointment, Activity activity)
    {
        // Create the FDI Context properties
        List<FdiContextItem> fdiContextItems = new ArrayList<>(2);
        // Both context items take "1" as their first argument; one carries the appointment's CSN
        // and the other its DAT.
        FdiContextItem idContext = new FdiContextItem("1", "CSN", appointment.getCsn());
        FdiContextItem datContext = new FdiContextItem("1", "DAT", appointment.getDat());
        fdiContextItems.add(idContext);
        fdiContextItems.add(datContext);

        // A CONTEXTUAL_FDI feature whose id is the appointment's FDI number as a string.
        // generateAndLaunchFDIIntent takes the two context items and the appointment itself.
        CustomFeature feature = new CustomFeature();
        feature.setFdiId(Integer.toString(appointment.getFdiID()));
        feature.setType(CustomFeature.WPFeatureType.CONTEXTUAL_FDI);

        feature.generateAndLaunchFDIIntent(activity, fdiContextItems, appointment);
    }

    /**
     * Both wrappers differ only in the status they pass: Hangup sends code 2 and Joined sends code
     * 1.
     */
    public static CustomAsyncTask<String> sendHangupRequest(MyChartActivity context, String videoVisitKey, String dat, IAsyncListener<String> listener, boolean isExternal, String sourceOrgId)
    {
        return sendSetConnectionStatus(context, videoVisitKey, dat, ConnectionStatus.Hangup, listener, isExternal, sourceOrgId);
    }

    public static CustomAsyncTask<String> sendJoinedRequest(MyChartActivity context, String videoVisitKey, String dat, IAsyncListener<String> listener, boolean isExternal, String sourceOrgId)
    {
        return sendSetConnectionStatus(context, videoVisitKey, dat, ConnectionStatus.Joined, listener, isExternal, sourceOrgId);
    }

    /**
     * Shared builder for join and hangup, posted to Telemedicine/SetConnectionStatus. The body
     * always includes OperatingSystem with the fixed text "4"; the external tags follow the same
     * rule as the initialize request.
     */
    private static CustomAsyncTask<String> sendSetConnectionStatus(MyChartActivity context, String videoVisitKey, String dat, ConnectionStatus status, IAsyncListener<String> listener, boolean isExternal, String sourceOrgId)
    {
        String postString = "";
        CustomAsyncTask<String> asyncTask = new CustomAsyncTask<>(context, listener);
        asyncTask.setShowDialog(false);
        asyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);

        try
        {
            CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2013_Service);
            serializer.startDocument();
            serializer.startTag("TelemedicineSetConnectionStatus");
            serializer.writeTag("Dat", dat);
            serializer.writeTag("VideoVisitKey", videoVisitKey);
            // String concatenation turns the code into text; for example, Hangup becomes "2".
            serializer.writeTag("ConnectionStatus", "" + status.getValue());
            serializer.writeTag("OperatingSystem", "4");
            if (isExternal && sourceOrgId != null)
            {
                serializer.writeTag("IsExternal", Boolean.toString(isExternal));
                serializer.writeTag("OrgID", sourceOrgId);
            }
            serializer.endTag("TelemedicineSetConnectionStatus");
            serializer.endDocument();

            postString = serializer.toString();
        }
        catch (Exception e)
        {
            CallInformation callInformation = new CallInformation();
            callInformation.setException(e);
            context.handleFailedTask(callInformation, false);
        }

        asyncTask.post("Telemedicine/SetConnectionStatus", postString, Session.getPatientIndex());

        return asyncTask;
    }

    /**
     * Passes a null activity, so a serialization error is not reported and the result is "".
     */
    public static String streamingStatusXML(String dat, String videoVisitKey, String streamingStatus, boolean isExternal, String sourceOrgId) {
        return streamingStatusXML(dat, videoVisitKey, streamingStatus, null, isExternal, sourceOrgId);
    }

    /**
     * Only builds and returns the SetStreamingStatus XML; nothing is posted here. streamingStatus
     * is written exactly as given.
     */
    public static String streamingStatusXML(String dat, String videoVisitKey, String streamingStatus, MyChartActivity context, boolean isExternal, String sourceOrgId)
    {
        String serializerOutput = "";

        try
        {
            CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2013_Service);
            serializer.startDocument();
            serializer.startTag("SetStreamingStatus");
            serializer.writeTag("Dat", dat);
            serializer.writeTag("VideoVisitKey", videoVisitKey);
            serializer.writeTag("StreamingStatus", streamingStatus);
            if (isExternal && sourceOrgId != null)
            {
                serializer.writeTag("IsExternal", Boolean.toString(isExternal));
                serializer.writeTag("OrgID", sourceOrgId);
            }
            serializer.endTag("SetStreamingStatus");
            serializer.endDocument();

            serializerOutput = serializer.toString();
        }
        catch (Exception e)
        {
            // context is null when the call comes through the shorter overload.
            if (context != null)
            {
                CallInformation callInformation = new CallInformation();
                callInformation.setException(e);
                context.handleFailedTask(callInformation, false);
            }
        }

        return serializerOutput;
    }

    /**
     * Reads the 2018 feature flag XORG_TELEHEALTH from Session; SymptomCheckerWebViewActivity
     * sends this value to its page.
     */
    public static boolean isXorgFeatureAvailable() {
        return Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.XORG_TELEHEALTH);
    }

    /**
     * Codes written in SetConnectionStatus requests. getEnum maps 1 and 2 back, and maps any other
     * number or non-numeric text, such as "abc", to Unknown.
     */
    public enum ConnectionStatus
    {
        Unknown(-1),
        Joined(1),
        Hangup(2);

        private final int value;

        ConnectionStatus(int value)
        {
            this.value = value;
        }

        public static ConnectionStatus getEnum(String value)
        {
            try
            {
                return getEnum(Integer.valueOf(value));
            }
            catch (NumberFormatException nfe)
            {
                return Unknown;
            }
        }

        public static ConnectionStatus getEnum(int value)
        {
            switch (value)
            {
                case 1:
                    return Joined;
                case 2:
                    return Hangup;
                default:
                    return Unknown;
            }
        }

        /**
         * Gets the value sent for this ConnectionStatus when setting the connection
         * @return the numeric value of this status
         */
        public int getValue()
        {
            return value;
        }
    }
}
