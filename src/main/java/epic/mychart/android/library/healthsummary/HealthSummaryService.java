package epic.mychart.android.library.healthsummary;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.WebServiceResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.List;

/**
 * The general service layer for all services involving the Health Summary page. This service
 * interacts with the ClinicalInfo group.
 */
public final class HealthSummaryService
{
    /**
     * Private constructor to override the public, default constructor.
     * <p>
     * There is no reason to instantiate this class, as all methods are static.
     */
    private HealthSummaryService() { }

    /**
     * Interface for the listener listening for immunization get calls.
     */
    public interface IOnLoadImmunizations
    {
        /**
         * Unlike the other two listeners, this one has no failed-organization list, because
         * immunizations load only through getList.
         */
        void onLoaded(List<Immunization> immunizations);

        void onNotLoaded(CallInformation callInformation);
    }

    /**
     * Interface for the listener listening for getting health issues.
     */
    public interface IOnLoadHealthIssues
    {
        /**
         * failedOrganizations is null when the list came from the getList path.
         */
        void onLoaded(List<HealthIssue> healthIssues, List<OrganizationInfo> failedOrganizations);

        void onNotLoaded(CallInformation callInformation);
    }

    /**
     * Interface for the listener listening for allergies get calls.
     */
    public interface IOnLoadAllergies
    {
        /**
         * failedOrganizations is null when the list came from the getList path.
         */
        void onLoaded(List<Allergy> allergies, List<OrganizationInfo> failedOrganizations);
        void onNotLoaded(CallInformation callInformation);
    }

    /**
     * Allows the user to load the allergies they may have. Please instantiate the listener to know
     * whether the allergies have been successfully loaded and what to do afterwards.
     */
    public static void loadAllergies(final IOnLoadAllergies callback)
    {
        // We load all allergies through a normal getList if the 2017 features isn't available,
        // or we are on an older server.
        // If the fixed features are available, we must call GetAllergies and extract the allergies from there.
        // We do this because we use this call to gather allergies from external sources, which isn't
        // available through getList.
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED))
        {
            //create a new CustomAsyncTask using a IAsyncListener (call back)
            CustomAsyncTask task = new CustomAsyncTask<>(new IAsyncListener<WebServiceResponse>()
            {
                @Override
                public void onTaskCompleted(final WebServiceResponse webServicesResponse)
                {
                    // The body is parsed as the GetAllergiesResponse element. Failed organizations
                    // come from the outer WebServiceResponse, not from the parsed body.
                    GetAllergiesResponse response = XmlUtil.parseObject(webServicesResponse.getData(), "GetAllergiesResponse", GetAllergiesResponse.class);
                    // A null callback is allowed: the request still runs and its result is
                    // dropped.
                    if(callback != null)
                    {
                        callback.onLoaded(response.getAllergies(), webServicesResponse.getFailedOrgs());
                    }
                }

                @Override
                public void onTaskFailed(final CallInformation result)
                {
                    if(callback != null)
                    {
                        callback.onNotLoaded(result);
                    }
                }
            });

            // Same namespace as the serializer in xmlForGetAllergies, so the request tags and the
            // task agree.
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
            //build the request xml and post it.
            try
            {
                // The listener above takes a WebServiceResponse, so the task type is set to match
                // before posting.
                task.setTaskType(WebServiceResponse.class);
                // Asks for allergies from external organizations but not patient-entered ones, for
                // the session's current patient index.
                task.post("ClinicalInfo/allergies", xmlForGetAllergies(Boolean.valueOf(false), Boolean.valueOf(true)), Session.getPatientIndex());
            }
            catch(IOException e)
            {
                //Still need to catch it because it's a checked exception; nothing is posted in that case.
            }
        }
        else
        {
            //Create a new CustomAsyncTask using an IAsyncListener (to be used as a CallBack
            CustomAsyncTask<ObjectList<Allergy>> task = new CustomAsyncTask<>(new IAsyncListener<ObjectList<Allergy>>()
            {
                @Override
                public void onTaskCompleted(final ObjectList<Allergy> allergyObjectList)
                {
                    if (callback != null) {
                        // The getList path has no per-organization failure data, so null is passed
                        // for failed organizations.
                        callback.onLoaded(allergyObjectList.getObjectList(), null);
                    }
                }

                @Override
                public void onTaskFailed(final CallInformation result)
                {
                    if (callback != null) {
                        callback.onNotLoaded(result);
                    }
                }
            });

            //Get the list of allergies with the other parameters
            task.getList("allergies", null, Allergy.class, "Allergy");
        }
    }

    /**
     * Returns the xml to get allergies
     * @param addPatientEntered - Boolean for whether we asking for patient entered allergies or not
     * @param showExternal - Boolean for whether we are asking for external org allergies or not
     * @return the xml we used to ask for allergies
     * @throws IOException
     */
    private static String xmlForGetAllergies (Boolean addPatientEntered, Boolean showExternal) throws IOException
    {
        // Builds a GetAllergiesRequest with each flag written as the text of Boolean.toString. For
        // example, (false, true) gives addPatientEntered "false" and showExternal "true".
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2016_Service);
        serializer.startDocument();
        serializer.startTag("GetAllergiesRequest");

        serializer.writeTag("addPatientEntered", addPatientEntered.toString());
        serializer.writeTag("showExternal", showExternal.toString());

        serializer.endTag("GetAllergiesRequest");
        serializer.endDocument();
        return serializer.toString();
    }

    /**
     * Allows the user to load the immunizations they may have. Please instantiate the listener to know
     * whether the immunizations have been successfully loaded and what to do afterwards.
     */
    public static void loadImmunizations(final IOnLoadImmunizations callback)
    {
        //Create a new CustomAsyncTask using an IAsyncListener (to be used as a CallBack
        CustomAsyncTask<ObjectList<Immunization>>  task = new CustomAsyncTask<>(new IAsyncListener<ObjectList<Immunization>>()
        {
            @Override
            public void onTaskCompleted(final ObjectList<Immunization> immunizationObjectList)
            {
                if(callback != null)
                {
                    // Only the list is passed; there is no H2G branch for immunizations.
                    callback.onLoaded(immunizationObjectList.getObjectList());
                }
            }

            @Override
            public void onTaskFailed(final CallInformation result)
            {
                if(callback != null)
                {
                    callback.onNotLoaded(result);
                }
            }
        });

        //Get the list of immunizations with the other parameters
        task.getList("immunizations", null, Immunization.class, "Immunization");
    }

    /**
     * Allows the user to load the HealthIssues they may have. Please instantiate the listener to know
     * whether the HealthIssues have been successfully loaded and what to do afterwards.
     */
    public static void loadHealthIssues(final IOnLoadHealthIssues callback)
    {
        // We load all HealthIssues through a normal getList if the 2017 features isn't available
        // or we are on an older server
        // If the fixed features are available, we must call GetHealthIssues and extract the health issues from there
        // We do this because we use this call to gather health issues from external sources, which
        // isn't available through getList
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED))
        {
            //create a new CustomAsyncTask using a IAsyncListener (call back)
            CustomAsyncTask task = new CustomAsyncTask<>(new IAsyncListener<WebServiceResponse>()
            {
                @Override
                public void onTaskCompleted(final WebServiceResponse webServicesResponse)
                {
                    // The body is parsed as the GetCurrentHealthIssuesResponse element. Failed
                    // organizations come from the outer WebServiceResponse.
                    GetCurrentHealthIssuesResponse response = XmlUtil.parseObject(webServicesResponse.getData(), "GetCurrentHealthIssuesResponse", GetCurrentHealthIssuesResponse.class);
                    // A null callback is allowed: the request still runs and its result is
                    // dropped.
                    if(callback != null)
                    {
                        callback.onLoaded(response.getHealthIssues(), webServicesResponse.getFailedOrgs());
                    }
                }

                @Override
                public void onTaskFailed(final CallInformation result)
                {
                    if(callback != null)
                    {
                        callback.onNotLoaded(result);
                    }
                }
            });

            // Same namespace as the serializer in xmlForGetHealthIssues.
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
            //build the request xml and post it.
            try
            {
                task.setTaskType(WebServiceResponse.class);
                // Same flags as the allergies request: external data on, patient-entered data off.
                task.post("ClinicalInfo/currentHealthIssues", xmlForGetHealthIssues(Boolean.valueOf(false), Boolean.valueOf(true)), Session.getPatientIndex());
            }
            catch(IOException e)
            {
                //Still need to catch it because it's a checked exception; nothing is posted in that case.
            }
        }
        else
        {
            //Create a new CustomAsyncTask using an IAsyncListener (to be used as a CallBack
            CustomAsyncTask<ObjectList<HealthIssue>> task = new CustomAsyncTask<>(new IAsyncListener<ObjectList<HealthIssue>>()
            {
                @Override
                public void onTaskCompleted(final ObjectList<HealthIssue> healthIssueObjectList)
                {
                    if (callback != null)
                    {
                        // The getList path has no per-organization failure data, so null is passed
                        // for failed organizations.
                        callback.onLoaded(healthIssueObjectList.getObjectList(), null);
                    }
                }

                @Override
                public void onTaskFailed(final CallInformation result)
                {
                    if (callback != null) {
                        callback.onNotLoaded(result);
                    }
                }
            });

            //Get the list of health issues with the other parameters
            task.getList("currentHealthIssues", null, HealthIssue.class, "CurrentHealthIssue");
        }
    }

    /**
     * Returns the xml to get HealthIssues
     * @param addPatientEntered - Boolean for whether we asking for patient entered health issues or not
     * @param showExternal - Boolean for whether we are asking for external org health issues or not
     * @return the xml we used to ask for health issues
     * @throws IOException
     */
    private static String xmlForGetHealthIssues(Boolean addPatientEntered, Boolean showExternal) throws IOException
    {
        // Builds a GetCurrentHealthIssuesRequest with the flags as "true" or "false" text. The tag
        // name must match the response element parsed in loadHealthIssues.
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2016_Service);
        serializer.startDocument();
        serializer.startTag("GetCurrentHealthIssuesRequest");

        serializer.writeTag("addPatientEntered", addPatientEntered.toString());
        serializer.writeTag("showExternal", showExternal.toString());

        serializer.endTag("GetCurrentHealthIssuesRequest");
        serializer.endDocument();
        return serializer.toString();
    }
}
