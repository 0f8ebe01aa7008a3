package epic.mychart.android.library.healthadvisories;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The service layer for the health advisories (health reminders) of the current patient.
 */
public final class HealthAdvisoryService {

    /**
     * Private constructor; all methods are static.
     */
    private HealthAdvisoryService() {
    }

    /**
     * Listener for loading the health advisories.
     */
    public interface IWPOnHealthAdvisoriesLoadListener {
        void onHealthAdvisoriesLoaded(List<HealthAdvisory> advisories);

        void onHealthAdvisoriesFailed(CallInformation callInformation);
    }

    /**
     * Listener for marking a health advisory complete.
     */
    public interface IWPOnHealthAdvisoryMarkCompleteListener {
        void onHealthAdvisoryMarkedComplete();

        void onHealthAdvisoryMarkCompleteFailed(CallInformation callInformation);
    }

    /**
     * Loads the health advisories of the current patient (GET healthAdvisories, a list of
     * HealthAdvisory elements).
     *
     * @return the running task, so the caller can cancel it
     */
    public static CustomAsyncTask<?> loadHealthAdvisories(final IWPOnHealthAdvisoriesLoadListener listener) {
        CustomAsyncTask<ObjectList<HealthAdvisory>> task = new CustomAsyncTask<>(new IAsyncListener<ObjectList<HealthAdvisory>>() {
            @Override
            public void onTaskCompleted(ObjectList<HealthAdvisory> advisories) {
                if (listener != null) {
                    listener.onHealthAdvisoriesLoaded(advisories.getObjectList());
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                if (listener != null) {
                    listener.onHealthAdvisoriesFailed(callInformation);
                }
            }
        });
        task.getList("healthAdvisories", null, HealthAdvisory.class, "HealthAdvisory");
        return task;
    }

    /**
     * Tells the organization that the patient had the topic of a health advisory done on the given
     * date (POST healthAdvisories/markComplete). The update waits for review, so the advisory is
     * pending afterwards.
     *
     * @return the running task, or null if the request could not be written
     */
    public static CustomAsyncTask<?> markHealthAdvisoryComplete(String topicId, Date completedDate, final IWPOnHealthAdvisoryMarkCompleteListener listener) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                if (listener == null) {
                    return;
                }
                if (Boolean.parseBoolean(XmlUtil.getFirstInstanceOfTag(result, "Success"))) {
                    listener.onHealthAdvisoryMarkedComplete();
                } else {
                    listener.onHealthAdvisoryMarkCompleteFailed(null);
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                if (listener != null) {
                    listener.onHealthAdvisoryMarkCompleteFailed(callInformation);
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        try {
            task.post("healthAdvisories/markComplete", xmlForMarkComplete(topicId, completedDate), Session.getPatientIndex());
        } catch (IOException e) {
            return null;
        }
        return task;
    }

    private static String xmlForMarkComplete(String topicId, Date completedDate) throws IOException {
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);
        serializer.startDocument();
        serializer.startTag("MarkHealthAdvisoryCompleteRequest");
        serializer.writeTag("TopicId", topicId);
        serializer.writeTag("CompletedDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(completedDate));
        serializer.endTag("MarkHealthAdvisoryCompleteRequest");
        serializer.endDocument();
        return serializer.toString();
    }
}
