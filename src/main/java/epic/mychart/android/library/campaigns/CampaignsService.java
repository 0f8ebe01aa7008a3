package epic.mychart.android.library.campaigns;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static calls to the campaigns services: the patient's campaign cards, a campaign's details, and
 * reporting what the patient did with a card.
 */
public final class CampaignsService {

    private CampaignsService() {}

    /**
     * What the patient did with a campaign card, by the value the audit service takes.
     */
    public enum CampaignAuditAction {
        VIEW(1),
        INFOLINKCLICK(2),
        ACTIONLINKCLICK(3);

        private final int _value;

        CampaignAuditAction(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    public interface IOnLoadCampaignsListener {
        void onLoadCampaignsCompleted(List<CampaignCard> campaigns);

        void onLoadCampaignsFailed();
    }

    public interface IOnLoadCampaignDetailsListener {
        void onLoadCampaignDetailsCompleted(String campaignDetailHtml);

        void onLoadCampaignDetailsFailed();
    }

    /**
     * Whether the server has the campaigns services.
     */
    public static boolean isCampaignsServerAvailable() {
        return Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.CAMPAIGNS);
    }

    /**
     * Loads the campaign cards of the patient at the given index.
     */
    public static void getCampaigns(int patientIndex, final IOnLoadCampaignsListener listener) {
        CustomAsyncTask<ObjectList<CampaignCard>> task = new CustomAsyncTask<>(new IAsyncListener<ObjectList<CampaignCard>>() {
            @Override
            public void onTaskCompleted(ObjectList<CampaignCard> result) {
                if (listener != null) {
                    listener.onLoadCampaignsCompleted(result == null ? new ArrayList<CampaignCard>() : result.getObjectList());
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                if (listener != null) {
                    listener.onLoadCampaignsFailed();
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        task.getList("campaigns", null, CampaignCard.class, "Campaign", patientIndex);
    }

    /**
     * Loads the HTML describing a campaign of the current patient.
     */
    public static void getCampaignDetail(String campaignID, final IOnLoadCampaignDetailsListener listener) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                String html = XmlUtil.getFirstInstanceOfTag(result, "Html");
                if (listener != null) {
                    if (html == null || html.isEmpty()) {
                        listener.onLoadCampaignDetailsFailed();
                    } else {
                        listener.onLoadCampaignDetailsCompleted(html);
                    }
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                if (listener != null) {
                    listener.onLoadCampaignDetailsFailed();
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        task.get("campaigns/detail", Session.getPatientIndex(), new String[]{campaignID});
    }

    /**
     * Tells the server what the current patient did with a campaign. The result is not awaited.
     */
    public static void auditCampaigns(String campaignID, CampaignAuditAction action) {
        try {
            CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);
            serializer.startDocument();
            serializer.startTag("AuditCampaignRequest");
            serializer.writeTag("CampaignID", campaignID);
            serializer.writeTag("Action", Integer.toString(action.getValue()));
            serializer.endTag("AuditCampaignRequest");
            serializer.endDocument();
            postWithoutResult("campaigns/audit", serializer.toString());
        } catch (IOException e) {
            // An audit that cannot be built is dropped; the card works the same without it.
        }
    }

    /**
     * Tells the server the current patient dismissed a campaign, so it is not shown again. The
     * result is not awaited.
     */
    public static void dismissCampaign(String campaignID) {
        try {
            CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2017_Service);
            serializer.startDocument();
            serializer.startTag("DismissCampaignRequest");
            serializer.writeTag("CampaignID", campaignID);
            serializer.endTag("DismissCampaignRequest");
            serializer.endDocument();
            postWithoutResult("campaigns/dismiss", serializer.toString());
        } catch (IOException e) {
            // The card is already gone from the screen; the server shows it again next time.
        }
    }

    private static void postWithoutResult(String service, String body) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        task.post(service, body, Session.getPatientIndex());
    }
}
