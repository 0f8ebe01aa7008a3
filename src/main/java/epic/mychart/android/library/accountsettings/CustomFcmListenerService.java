package epic.mychart.android.library.accountsettings;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service will receive incoming push messages and send notifications in the notification tray.
 */
public class CustomFcmListenerService extends FirebaseMessagingService {

    public static String RECEIVED_FIREBASE_TOKEN = "CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN";
    public static String RECEIVED_COMPANION_NOTIFICATION = "CustomFcmListenerService.RECEIVED_COMPANION_NOTIFICATION";

    // Stores a running counter of generated notification IDs.
    private static int sNextNotificationId;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token goes to RegistrationIntentService under the RECEIVED_FIREBASE_TOKEN extra.
        Intent i = new Intent(this, RegistrationIntentService.class);
        i.putExtra(RECEIVED_FIREBASE_TOKEN, token);
        RegistrationIntentService.enqueueWork(this, i);
    }

    /**
     * Returns the text after the last '-', so "abc-def-123" gives "123". With no '-', or only
     * whitespace after it, the result is "".
     */
    static String getOrgId(String customerId) {
        int seperationIndex = customerId.lastIndexOf('-');
        String orgId = "";
        if(seperationIndex >= 0) {
            orgId = customerId.substring(seperationIndex + 1);
            if(StringUtils.isNullOrWhiteSpace(orgId)) {
                orgId = "";
            }
        }
        return orgId;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message != null && message.getData() != null) {
            processRemoteMessage(message.getData());
        }
    }

    public void processRemoteMessage(Map<String, String> data) {
        if (data == null) {
            return;
        }

        String payloadJsonString = data.get("payload");
        if(StringUtils.isNullOrWhiteSpace(payloadJsonString)) {
            return;
        }

        try {
            JSONObject payloadObj = getJsonObjectPayload(payloadJsonString);

            // isNull is true for both a missing key and a JSON null, so alert and customerID are
            // both required.
            if(payloadObj.isNull("alert") || payloadObj.isNull("customerID")) {
                return;
            }

            /* Use the message title from the payload if provided - if not, use the application name */
            String message = payloadObj.getString("alert");
            String orgId = getOrgId(payloadObj.getString("customerID"));
            String title;
            if(payloadObj.isNull("messageTitle")) {
                String applicationName = MyChartManager.getApplicationName(this);
                if (StringUtil.isNullOrEmpty(applicationName)) {
                    // When there is no messageTitle and no application name, the message is
                    // dropped without a notification.
                    return;
                } else {
                    title = applicationName;
                }
            } else {
                title = payloadObj.getString("messageTitle");
            }

            // Each message takes a new ID within the process, so notifications don't replace one
            // another.
            int notificationId = sNextNotificationId++;

            Integer ticklerTypeId = null;
            if(!payloadObj.isNull("ticklerType")) {
                // A non-numeric ticklerType is logged and treated as absent, and the notification
                // is still posted.
                try {
                    ticklerTypeId = Integer.valueOf(payloadObj.getString("ticklerType"));
                } catch (NumberFormatException numberFormatException) {
                    Log.e("TicklerTypeException", numberFormatException.toString());
                    ticklerTypeId = null;
                }
            }

            /*
                If the source is either "CareCompanion", or starts with "VirtualCare", we treat the message as *special*
                and broadcast it locally.
                If it's been specifically labeled a CareCompanion message, or it contains #Tasks string, then surface it as a TODO.
                Otherwise present it as a normal message.
             */
            String source = "";
            if(!payloadObj.isNull("notificationSource")) {
                source = payloadObj.getString("notificationSource");
            }

            boolean isCareCompaniomMsg = StringUtil.equalIgnoreCase(source, "CareCompanion");
            // Only the part before the first '#' is compared, so "VirtualCare#Tasks" matches. An
            // empty source gives an empty prefix.
            String sourcePrefix = source.split("#")[0];

            if(StringUtil.equalIgnoreCase(sourcePrefix,"VirtualCare") || isCareCompaniomMsg) { // Message is intended for VirtualCare
                // This broadcast goes out for every VirtualCare or CareCompanion message before a
                // notification is chosen, including those that end up posted as normal
                // notifications.
                Intent intent = new Intent(RECEIVED_COMPANION_NOTIFICATION);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                // This checks the full source, not the prefix. CareCompanion messages always
                // become to-do notifications, and VirtualCare ones only when the source also holds
                // "#" and "Tasks".
                if (StringUtil.contains(source, "#", "Tasks", false) || (isCareCompaniomMsg)) {
                    sendToDoNotification(title, message, notificationId, ticklerTypeId, orgId);
                    return;
                }
            }
            sendNotification(title, message, notificationId, ticklerTypeId, orgId);
        } catch (JSONException e) {
            Log.e("JSONException", e.toString());
        } catch (Exception e) {
            Log.e("PayloadException", e.toString());
        }
    }

    JSONObject getJsonObjectPayload(String payload) throws JSONException {
        return new JSONObject(payload);
    }

    /**
     * Post a notification
     * @param title - The notification title displayed to the user
     * @param message - The notification text displayed to the user
     * @param ticklerTypeId - The ID of the tickler type, if this message has one. Otherwise, null.
     * @param orgId - The Org ID parsed from the customer ID, or empty if none.
     */
    void sendNotification(String title, String message, int notificationId, Integer ticklerTypeId, String orgId) {
        NotificationUtil.postGeneralNotification(this, title, message, notificationId, ticklerTypeId, orgId, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Post a to do notification for a VirtualCare or CareCompanion message
     * @param title - The notification title displayed to the user
     * @param message - The notification text displayed to the user
     * @param notificationId - The ID of the notification
     * @param ticklerTypeId - The ID of the tickler type, if this message has one. Otherwise, null.
     * @param orgId - The Org ID parsed from the customer ID, or empty if none.
     */
    void sendToDoNotification(String title, String message, int notificationId, Integer ticklerTypeId, String orgId) {
        NotificationUtil.postToDoNotification(this, title, message, notificationId, ticklerTypeId, orgId, PendingIntent.FLAG_ONE_SHOT);
    }
}
