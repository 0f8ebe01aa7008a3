package epic.mychart.android.library.accountsettings;

import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * Activity class used to handle notifications triggered by tapping a push notification
 */
public class NotificationActivity extends MyChartActivity {
    /**
     * Keys for intent
     */
    public static final String FROM = "epic.mychart.android.library.device.notificationactivity#from";

    /**
     * Cached push-notification values are static, so they carry over from one instance to the next
     * until resetOrgIdAndTicklerType clears them.
     */
    private static Tickler sTicklerType;
    private static String sOrgId;
    private static boolean sUpdateBadgeNumber;

    /** Returns whether or not to update the badge number */
    public static boolean isUpdateBadgeNumber() {
        return sUpdateBadgeNumber;
    }

    /** Sets whether or not to update the badge number */
    public static void setUpdateBadgeNumber(boolean updateBadgeNumber) {
        sUpdateBadgeNumber = updateBadgeNumber;
    }

    /** Returns the orgId of the server that sent the push notification */
    public static String getOrgId() {
        return sOrgId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPushNotification(getIntent());

        //We can only verify the push notification if the user is currently logged in
        if(GenericUtil.isLoggedIn()) {
            verifyPushNotification(true);
        } else {
            // Without a login nothing is verified here; the cached org id and tickler type stay
            // set and this flag records that a notification arrived.
            PostLoginMyChartActivity.sPnArriveBeforeLogin = true;
        }

        close();
    }

    private static void setupPushNotification(Intent intent) {
        //Cache any orgid and ticklertype info passed to us
        String from = intent.getStringExtra(FROM);
        // Only intents marked as coming from push notifications fill the cache; any other launch
        // clears it.
        if (from != null && from.equals("PushNotifications")) {
            sOrgId = intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#orgid");
            // A missing tickler type extra is passed on as -1.
            sTicklerType = Tickler.toWPTickler(intent.getIntExtra("epic.mychart.android.library.utilities.NotificationUtil#ticklertype", -1));
        } else {
            resetOrgIdAndTicklerType();
        }

        // Published even when null, so a launch that did not come from a notification also clears
        // the login screen's cached org id.
        LoginActivity.sCacheOrgIdForPushNotification = sOrgId;
    }

    public static void verifyPushNotification(boolean updateBadgeNumber) {
        //Only act if a push notification has been cached
        if(sOrgId != null && sTicklerType != null) {
            String orgId = CustomStrings.getOrgId();
            // Matches the exact org id or a current id that extends it with a dash: cached "A1"
            // matches "A1" and "A1-2" but not "A12".
            if(sOrgId.equals(orgId) || orgId.startsWith(sOrgId + "-")) {
                //The notification belongs to the current org, so clear the cached orgid
                LoginActivity.sCacheOrgIdForPushNotification = null;
                if (updateBadgeNumber) {
                    sUpdateBadgeNumber = true;
                }
            } else {
                //The org id does not match the current server, so flag it and keep the orgid cached
                PostLoginMyChartActivity.sPushNotificationWrongOrg = true;
                LoginActivity.sCacheOrgIdForPushNotification = sOrgId;
            }
        }
        // Runs on every path, so a cached notification is consumed by one verification whether or
        // not it matched.
        resetOrgIdAndTicklerType();
    }

    private static void resetOrgIdAndTicklerType() {
        //Reset the orgid and ticklertype
        sOrgId = null;
        sTicklerType = null;
    }

    @Override
    protected void setupBasicLayout() {
        // Purposely left blank as we do not need a user interface for this activity
    }

    @Override
    protected boolean isDataReady() {
        return false;
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object desc) {
        return false;
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected void unpackInstanceState(Bundle desc) {

    }

    @Override
    protected void packInstanceState(Bundle desc) {

    }

    @Override
    protected void doLoad() {

    }

    @Override
    protected void displayData() {

    }

    private void close() {
        // When this is the only activity in its task, the app's launch screen is started first so
        // finishing does not leave the user with nothing open.
        if(isTaskRoot()) {
            Intent launchIntent = MyChartManager.getLaunchIntent(this);
            startActivity(launchIntent);
        }

        finish();
    }
}
