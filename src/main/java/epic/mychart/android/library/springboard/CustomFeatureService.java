/*
 * Static helpers that fetch springboard content from the MyChart server through CustomAsyncTask
 * and pass parsed results to caller-supplied listeners. getCustomFeatures and getCustomLinks send
 * GET requests with the platform and current language, then parse "Feature" or "Link" elements
 * into CustomFeature lists. getExtensibleLinkTask builds an XML request body and POSTs it for a
 * given patient, then parses a GetExtensibleLinkResponse. Each success or failure call is skipped
 * when its callback is null. A serialization error reaches the failure method synchronously,
 * before the task is returned.
 */
package epic.mychart.android.library.springboard;

import android.os.AsyncTask;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.appointments.Appointment;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.List;

public final class CustomFeatureService {
    private CustomFeatureService() { }

    /**
     * Package-private result callback for getCustomFeatures, so only springboard code can request
     * features this way.
     */
    interface IOnGetFeatures {
        void onGetFeatures(ObjectList<CustomFeature> features);
        void onFailGetFeatures(CallInformation information);
    }

    public interface IOnGetCustomLinks
    {
        void onGetCustomLinks(ObjectList<CustomFeature> customLinks);
        void onFailGetCustomLinks(CallInformation callInformation);
    }

    static void getCustomFeatures(final IOnGetFeatures callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>(){
            @Override
            public void onTaskCompleted(String response) {
                ObjectList<CustomFeature> features = XmlUtil.parseList(response, "Feature", CustomFeature.class);

                // Walks from the end so that removing an item does not shift indices still to be
                // visited; with three items, removing index 2 leaves indices 1 and 0 unchanged.
                // Only features that pass isValidFeature reach the callback.
                for (int i = features.getObjectList().size() -1; i >= 0; i--) {
                    if (!features.getObjectList().get(i).isValidFeature()) {
                        features.getObjectList().remove(i);
                    }
                }

                if (callback != null) {
                    callback.onGetFeatures(features);
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                if (callback != null) {
                    callback.onFailGetFeatures(callInformation);
                }
            }
        });

        // A null or empty language string is replaced with "default", so the locale argument sent
        // with the request is never empty.
        String locale = LocaleUtil.getLanguageString();
        if (StringUtil.isNullOrEmpty(locale)) {
            locale = "default";
        }
        // Each request uses its own service namespace: 2014 for features, 2017 for links, and 2016
        // for extensible links.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        task.get("customFeatures", -1, new String[]{"Android", locale});
    }

    public static void getCustomLinks(final IOnGetCustomLinks upcomingCallback)
    {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(
                new IAsyncListener<String>()
                {
                    @Override
                    public void onTaskCompleted(String response)
                    {
                        // Unlike getCustomFeatures, links are not filtered through isValidFeature,
                        // so every parsed "Link" entry reaches the callback.
                        ObjectList<CustomFeature> customLinks = XmlUtil.parseList(response, "Link", CustomFeature.class);

                        if (upcomingCallback != null)
                        {
                            upcomingCallback.onGetCustomLinks(customLinks);
                        }
                    }

                    @Override
                    public void onTaskFailed(CallInformation callInformation)
                    {
                        if (upcomingCallback != null)
                        {
                            upcomingCallback.onFailGetCustomLinks(callInformation);
                        }
                    }
                });

        String locale = LocaleUtil.getLanguageString();

        if(StringUtil.isNullOrEmpty(locale))
        {
            locale = "default";
        }

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        task.get("customLinks", -1, new String[]{"Android", locale});
    }

    /**
     * Passes null context items and no appointment, so the request carries an empty
     * ContextDictionary and no external-organization tags.
     */
    static void getExtensibleLink(String fdiId, IOnGetExtensibleLink callback) {
        getExtensibleLink(fdiId, callback, null, null);
    }

    static void getExtensibleLink(String fdiId, IOnGetExtensibleLink callback,
                                  List<FdiContextItem> contextItems, Appointment appointment) {
        // Targets the session's current patient and discards the returned task, so these callers
        // cannot cancel the request.
        getExtensibleLinkTask(Session.getCurrentPatient(), fdiId, contextItems, callback, appointment);
    }

    /**
     * Returns the task so the caller can keep or cancel it. The request runs for the patient index
     * that Session resolves for the patient passed in.
     */
    public static AsyncTask getExtensibleLinkTask(IWPPatient patient, String fdiId, List<FdiContextItem> contextItems, final IOnGetExtensibleLink callback, final Appointment appointment){
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(final String response) {
                // The response is parsed only when a callback exists to receive it.
                if (callback != null) {
                    GetExtensibleLinkResponse linkResponse = XmlUtil.parseObject(response,
                            "GetExtensibleLinkResponse", GetExtensibleLinkResponse.class);

                    callback.onGetExtensibleLink(linkResponse);
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                if (callback != null) {
                    callback.onFailGetExtensibleLink(callInformation);
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);

        // The body is serialized before post is called. If serialization throws IOException, no
        // request is sent, the failure callback runs on the calling thread, and the unstarted task
        // is still returned.
        try {
            task.post("Extensibility/GetExtensibleLink", xmlForGetExtensibleLink(fdiId, contextItems, appointment),
                    Session.getPatientIndex(patient));
        } catch (IOException e) {
            if (callback != null) {
                callback.onFailGetExtensibleLink(new CallInformation(e));
            }
        }

        return task;
    }

    /**
     * Builds the GetExtensibleLinkRequest XML document in the 2016 namespace. Tags are written in
     * a fixed order: ID fields, then the context dictionary, then the optional
     * external-organization fields.
     */
    private static String xmlForGetExtensibleLink(String fdiId, List<FdiContextItem> contextItems, Appointment appointment) throws IOException {
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2016_Service);
        serializer.startDocument();
        serializer.startTag("GetExtensibleLinkRequest");

        serializer.writeTag("fdiID", fdiId);
        serializer.writeTag("fdiIDType", "");
        serializer.writeTag("serverUniqueID", "");

        // ContextDictionary is always written, empty when contextItems is null or has no entries,
        // and gets one ContextItem with Type, Name and Value per item.
        serializer.startTag("ContextDictionary");
        if (contextItems != null) {
            for (FdiContextItem contextItem : contextItems) {
                serializer.startTag("ContextItem");

                serializer.writeTag("Type", contextItem.getType());
                serializer.writeTag("Name", contextItem.getName());
                serializer.writeTag("Value", contextItem.getValue());

                serializer.endTag("ContextItem");
            }
        }
        serializer.endTag("ContextDictionary");

        // IsExternal and OrgID are written only for an external appointment that has an
        // organization ID. This check expects getOrganizationInfo() to be non-null for external
        // appointments.
        if (appointment != null && appointment.isExternal() && appointment.getOrganizationInfo().getOrganizationID() != null) {
            serializer.writeTag("IsExternal", "true");
            serializer.writeTag("OrgID", appointment.getOrganizationInfo().getOrganizationID());
        }

        serializer.endTag("GetExtensibleLinkRequest");
        serializer.endDocument();
        return serializer.toString();
    }

    public interface IOnGetExtensibleLink {
        void onGetExtensibleLink(final GetExtensibleLinkResponse response);
        void onFailGetExtensibleLink(CallInformation callInformation);
    }
}
