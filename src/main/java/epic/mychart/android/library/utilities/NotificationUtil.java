package epic.mychart.android.library.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.ResumeAppActivity;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * A class used for all things notification related.
 */
public class NotificationUtil {
    //region Member Variables

    //Notifications for Google Fit can just be sent with this ID (no need to create unique ID). It will allow to
    //overwrite previous notifications and not congest the notification drawer
    public static final int NOTIFICATION_ID_GOOGLE_FIT_REAUTHENTICATION = 50000;

    /**
     * Anything that stores or reads values under these keys must use these exact strings. Changing
     * them leaves values stored under the old strings unread.
     */
    public static final String PUSH_NOTIFICATIONS_TICKLER_TYPE = "epic.mychart.android.library.utilities.NotificationUtil#ticklertype";
    public static final String PUSH_NOTIFICATIONS_SOURCE = "PushNotifications";
    public static final String PUSH_NOTIFICATIONS_ORG_ID = "epic.mychart.android.library.utilities.NotificationUtil#orgid";

    /**
     * Once a channel exists on a device, code cannot change its importance or sound. Edits to the
     * settings in the channel getters reach only devices that create the channel fresh, and a new
     * ID creates a separate channel.
     */
    private static final String NOTIFICATION_GENERAL_CHANNEL_ID = "wp_general_notification_channel";
    private static final String NOTIFICATION_VIDYO_CHANNEL_ID = "wp_vidyo_notification_channel";
    private static final String NOTIFICATION_TODO_CHANNEL_ID = "wp_todo_notification_channel";
    private static final String NOTIFICATION_GEOFENCE_CHANNEL_ID = "wp_build_geofence_notification_channel";

    //endregion

    //region Constructor

    private NotificationUtil() {
        // hiding constructor since this should never be instantiated (only used as a static class)
    }

    //endregion

    //region Post Notifications

    /**
     * Method gets notification based on passed in values and then sends the notification
     *
     * @param context         The context calling for this
     * @param subject         The subject for the notification
     * @param description     The description for the notification
     * @param notificationId  The ID for the notification
     * @param ticklerMsgId    Tickler Message ID
     * @param ticklerMsgType  Tickler Message type
     * @param notificationsId The PendingIntent flags for the notification's content intent
     */
    public static void postGeneralNotification(Context context, String subject, String description, int notificationId, Integer ticklerMsgId, String ticklerMsgType,
                                               int notificationsId) {

        // On API 26 and later the channel's own sound governs, so this URI only takes effect on
        // older versions.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent notificationIntent = IntentUtil.getNotificationIntent(context, ticklerMsgId, ticklerMsgType);
        // The last int parameter is used as PendingIntent flags, not as an ID. A repeated
        // notificationId replaces the notification already showing with that ID.
        postLocalNotification(context, notificationIntent, subject, description, alarmSound, true, notificationId, notificationsId, false, getGeneralNotificationChannelId(context));
    }

    /**
     * Posts an ongoing notification for Vidyo calls.
     *
     * @param context The context calling this
     */
    public static void postOngoingVidyoVisitNotification(Context context) {
        Intent notificationIntent = IntentUtil.getVidyoNotificationIntent(context);
        String title = MyChartManager.getApplicationName(context);
        String description = context.getResources().getString(R.string.wp_videovisit_backgroundmsg);
        String channelId = getVidyoNotificationChannelId(context);
        // The sound is null, and the low-importance channel keeps it silent as well. The fixed ID
        // means a repeated call replaces the one call notification instead of adding another, and
        // ongoing keeps it from being swiped away.
        postLocalNotification(context, notificationIntent, title, description, null, true, R.id.wp_VideoCallNotification, PendingIntent.FLAG_CANCEL_CURRENT, true, channelId);
    }

    /**
     * Method gets notification based on passed in values and then sends the notification
     *
     * @param context         The context calling for this
     * @param subject         The subject for the notification
     * @param description     The description for the notification
     * @param notificationId  The ID for the notification
     * @param ticklerMsgId    Tickler Message ID
     * @param ticklerMsgType  Tickler Message type
     * @param notificationsId The PendingIntent flags for the notification's content intent
     */
    public static void postToDoNotification(Context context, String subject, String description, int notificationId, Integer ticklerMsgId, String ticklerMsgType,
                                            int notificationsId) {

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent notificationIntent = IntentUtil.getNotificationIntent(context, ticklerMsgId, ticklerMsgType);
        // This matches the general notification except for the channel, so users can mute to-do
        // notifications separately.
        postLocalNotification(context, notificationIntent, subject, description, alarmSound, true, notificationId, notificationsId, false, getToDoNotificationChannelId(context));
    }

    /**
     * Displays a notification saying that their Google Fit account needs to be reauthenticated
     *
     * @param context The context calling for this
     */
    public static void postGoogleFitAuthFailureNotification(Context context) {
        Intent intent = new Intent(context, ResumeAppActivity.class);
        String title = MyChartManager.getApplicationName(context);

        String message = context.getString(R.string.wp_google_fit_reauthentication_message);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The fixed ID replaces any earlier reauthentication notice rather than stacking a new
        // one, and FLAG_CANCEL_CURRENT replaces its pending intent.
        postLocalNotification(context, intent, title, message, alarmSound, true, NOTIFICATION_ID_GOOGLE_FIT_REAUTHENTICATION, PendingIntent.FLAG_CANCEL_CURRENT, false, getGeneralNotificationChannelId(context));
    }

    /**
     * Method to create notification for pending geofence registration.
     *
     * @param context the application context.
     * @return Notification
     */
    public static Notification getBuildGeofenceNotification(@NonNull Context context) {
        // Notification channel should not exist prior to Android API 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Returns null below API 26 and when the manager is unavailable, so callers must
            // handle a null notification.
            return null;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }

        // The channel is created only once; later calls skip this block. Edits to the importance
        // or badge below do not reach devices that already have the channel.
        if (notificationManager.getNotificationChannel(NOTIFICATION_GEOFENCE_CHANNEL_ID) == null) {
            String name = context.getString(R.string.wp_geofence_notification_category_name);
            // IMPORTANCE_MIN keeps this notice silent and shows it only in the shade, not the
            // status bar.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_GEOFENCE_CHANNEL_ID, name, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        String title = MyChartManager.getApplicationName(context);
        String message = context.getString(R.string.wp_geofence_set_up_title);
        // This only builds the notification; the caller is responsible for posting or attaching
        // it. It is ongoing, so the user cannot swipe it away.
        return new NotificationCompat.Builder(context, NOTIFICATION_GEOFENCE_CHANNEL_ID)
                .setOngoing(true)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.branding_notification_icon)
                .setTicker(message)
                .build();
    }

    //endregion

    //region Helper Methods

    /**
     * This method will post a local notification. This can be used for multiple local notification calls
     *
     * @param context              The context calling this
     * @param notificationIntent   The notification intent, which is the intent to go to when notification is clicked on
     * @param title                The title for the notification
     * @param message              The message for the notification
     * @param sound                The notifications sound (i.e. the ring tone)
     * @param autoCancel           true = autocancels the notification (i.e. deletes it when clicked), false = doesn't
     * @param notificationId       The ID for the notification to show. Reusing an ID overrides previous notifications
     * @param notificationsId      The PendingIntent flags ("FLAG_ONE_SHOT", "FLAG_NO_CREATE", "FLAG_CANCEL_CURRENT", "FLAG_UPDATE_CURRENT")
     *                             for the content intent
     * @param isOngoingNotification Set to true if notification is ongoing
     * @param channelId            The channel ID for the notification
     */
    private static void postLocalNotification(Context context, Intent notificationIntent, String title, String message, Uri sound, boolean autoCancel, int notificationId, int notificationsId, boolean isOngoingNotification, String channelId) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.branding_notification_icon);
        builder.setSound(sound);
        builder.setContentTitle(title);
        builder.setContentText(message);
        // BigTextStyle repeats the message so long text can expand instead of being cut to one
        // line.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        // autoCancel removes the notification on tap, but an ongoing notification still cannot be
        // swiped away.
        builder.setAutoCancel(autoCancel);
        builder.setOngoing(isOngoingNotification);
        // All content intents use request code 0, and Android treats PendingIntents with equal
        // intents (extras ignored) and the same request code as one. The flags passed in decide
        // whether an earlier notification's intent is reused, updated or cancelled. With
        // FLAG_CANCEL_CURRENT, an earlier notification holding a matching intent loses its tap
        // action.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, notificationsId);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();

        // Get an instance of the Notification manager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Issue the notification
        if (notificationManager != null) {
            // Posting with an ID already showing replaces that notification. If the manager is
            // unavailable, the notification is silently dropped.
            notificationManager.notify(notificationId, notification);
        }

    }

    /**
     * Method gets the general notification channel. Will create it if it is not found.
     *
     * @param context - The context calling this
     * @return notification channel id.
     */
    private static String getGeneralNotificationChannelId(@NonNull Context context) {
        // Notification channel should not exist prior to Android API 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26 the compat builder ignores the channel ID, so this return value has no
            // effect on older versions.
            return "";
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return "";
        }

        if (notificationManager.getNotificationChannel(NOTIFICATION_GENERAL_CHANNEL_ID) == null) {
            String name = context.getString(R.string.wp_general_notification_category_name);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_GENERAL_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            // VISIBILITY_PRIVATE hides the message text on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return NOTIFICATION_GENERAL_CHANNEL_ID;
    }

    /**
     * Method gets the vidyo notification channel. Will create it if it is not found.
     *
     * @param context - The context calling this
     * @return notification channel id.
     */
    private static String getVidyoNotificationChannelId(@NonNull Context context) {
        // Notification channel should not exist prior to Android API 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return "";
        }

        if (notificationManager.getNotificationChannel(NOTIFICATION_VIDYO_CHANNEL_ID) == null) {
            String name = context.getString(R.string.wp_videovisit_notification_category_name);
            // IMPORTANCE_LOW makes the channel silent, matching the null sound passed for video
            // visit notifications.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_VIDYO_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return NOTIFICATION_VIDYO_CHANNEL_ID;
    }

    /**
     * Method gets the todo notification channel. Will create it if it is not found.
     *
     * @param context - The context calling this
     * @return notification channel id.
     */
    private static String getToDoNotificationChannelId(@NonNull Context context) {
        // Notification channel should not exist prior to Android API 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return "";
        }

        if (notificationManager.getNotificationChannel(NOTIFICATION_TODO_CHANNEL_ID) == null) {
            String name = context.getString(R.string.wp_todo_notification_category_name);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_TODO_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return NOTIFICATION_TODO_CHANNEL_ID;
    }
    //endregion
}
