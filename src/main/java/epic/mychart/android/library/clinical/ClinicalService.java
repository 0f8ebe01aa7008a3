package epic.mychart.android.library.clinical;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.sharedmodel.WebServiceResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static calls to the clinical info services for the springboard: the patient's care team and
 * health goals.
 */
public final class ClinicalService {

    private ClinicalService() {}

    public interface IOnGetProviders {
        /**
         * @param failedOrgs The external organizations whose care team members could not be read.
         */
        void onGetCareTeam(List<Provider> providers, List<OrganizationInfo> failedOrgs);

        void onNotGetCareTeam();
    }

    public interface IOnGetGoals {
        /**
         * @param fromCache Always false: goals are read from the server on every call.
         */
        void onGetGoals(List<Goal> goals, boolean fromCache);

        void onNotGetGoals();
    }

    //region Availability

    /**
     * Whether the server has the clinical info services.
     */
    public static boolean isClinicalServerAvailable() {
        return Session.isFeatureAvailable2016(AuthenticateResponse.Available2016Features.CLINICAL_INFO);
    }

    public static boolean isCareTeamFeatureEnabled() {
        return isCareTeamFeatureEnabled(Session.getCurrentPatient());
    }

    /**
     * Whether the patient's care team can be shown: the server has the service and the patient
     * has the care team security point.
     */
    public static boolean isCareTeamFeatureEnabled(PatientAccess patient) {
        return patient != null && isClinicalServerAvailable() && Session.isFeatureEnabled("PROVIDERWIDGETLIST", patient);
    }

    public static boolean isGoalsFeatureEnabled() {
        return isGoalsFeatureEnabled(Session.getCurrentPatient());
    }

    /**
     * Whether the patient's goals can be shown: the server has the service and the patient has
     * the goals security point.
     */
    public static boolean isGoalsFeatureEnabled(PatientAccess patient) {
        return patient != null && isClinicalServerAvailable() && Session.isFeatureEnabled("GOALS", patient);
    }

    //endregion

    //region Care team

    /**
     * Loads the current patient's care team.
     */
    public static void getProviders(final IOnGetProviders callback) {
        getProviders(Session.getPatientIndex(), callback);
    }

    /**
     * Loads the care team of the patient at the given index. With Happy Together on, members from
     * external organizations are included and the organizations that failed are reported.
     */
    public static void getProviders(int patientIndex, final IOnGetProviders callback) {
        CustomAsyncTask<WebServiceResponse> task = new CustomAsyncTask<>(new IAsyncListener<WebServiceResponse>() {
            @Override
            public void onTaskCompleted(WebServiceResponse response) {
                List<Provider> providers = XmlUtil.parseList(response.getData(), "Provider", Provider.class).getObjectList();
                List<OrganizationInfo> failedOrgs = response.getFailedOrgs() == null
                        ? new ArrayList<OrganizationInfo>() : response.getFailedOrgs();
                if (callback != null) {
                    callback.onGetCareTeam(providers, failedOrgs);
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                if (callback != null) {
                    callback.onNotGetCareTeam();
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        task.setTaskType(WebServiceResponse.class);

        try {
            task.post("ClinicalInfo/careTeam", xmlForGetCareTeam(
                    Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)), patientIndex);
        } catch (IOException e) {
            if (callback != null) {
                callback.onNotGetCareTeam();
            }
        }
    }

    private static String xmlForGetCareTeam(boolean showExternal) throws IOException {
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2016_Service);
        serializer.startDocument();
        serializer.startTag("GetCareTeamRequest");
        serializer.writeTag("showExternal", Boolean.toString(showExternal));
        serializer.endTag("GetCareTeamRequest");
        serializer.endDocument();
        return serializer.toString();
    }

    //endregion

    //region Goals

    /**
     * Loads the current patient's goals.
     */
    public static void getGoals(String goalId, final IOnGetGoals callback) {
        getGoals(Session.getPatientIndex(), goalId, callback);
    }

    /**
     * Loads the goals of the patient at the given index.
     *
     * @param goalId The goal to load, or "" for all of them.
     */
    public static void getGoals(int patientIndex, String goalId, final IOnGetGoals callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String response) {
                List<Goal> goals = XmlUtil.parseList(response, "Goal", Goal.class).getObjectList();
                if (callback != null) {
                    callback.onGetGoals(goals, false);
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                if (callback != null) {
                    callback.onNotGetGoals();
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);

        try {
            task.post("ClinicalInfo/goals", xmlForGetGoals(goalId), patientIndex);
        } catch (IOException e) {
            if (callback != null) {
                callback.onNotGetGoals();
            }
        }
    }

    private static String xmlForGetGoals(String goalId) throws IOException {
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2016_Service);
        serializer.startDocument();
        serializer.startTag("GetGoalsRequest");
        serializer.writeTag("GoalID", goalId == null ? "" : goalId);
        serializer.endTag("GetGoalsRequest");
        serializer.endDocument();
        return serializer.toString();
    }

    //endregion
}
