/*
 * Drives the whole app through HostDriver to check how push messages become notifications and what
 * tapping them does. Each test starts a fresh driver in setUp and stops it in tearDown. setUp also
 * registers a local broadcast receiver that counts refresh broadcasts into _refreshes, which the
 * first test reads after each push. Pushes go in as one payload entry holding JSON, and
 * notifications are found through the system NotificationManager by their title.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.PreLoginMainActivity;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Job 4: a push message shows a notification; tapping it goes back to the app, before or after
 * login; a task message for the To Do component also tells it to refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomFcmListenerServiceTest
{
    private HostDriver _driver;
    /**
     * Counts RECEIVED_COMPANION_NOTIFICATION broadcasts. It starts at zero in each test because
     * JUnit makes a new instance for every test method.
     */
    private int _refreshes;

    @Before
    public void setUp() throws Exception
    {
        _driver = HostDriver.start();
        // Registered on the application's LocalBroadcastManager, so only broadcasts sent through
        // that manager with this action are counted.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                _refreshes++;
            }
        }, new IntentFilter(CustomFcmListenerService.RECEIVED_COMPANION_NOTIFICATION));
    }

    @After
    public void tearDown()
    {
        _driver.stop();
    }

    @Test
    public void aPushShowsANotificationAndATaskPushRefreshesToDo()
    {
        _driver.login("alice", "alice-pw1");
        // ticklerType 40 with no notificationSource gives a general-channel notification and no
        // refresh broadcast.
        push("{\"alert\":\"You have a new message.\",\"customerID\":\"LC-LIBRARYCHART\",\"messageTitle\":\"New Message\",\"ticklerType\":\"40\"}");
        Notification shown = notification("New Message");
        assertEquals("You have a new message.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("wp_general_notification_channel", shown.getChannelId());
        assertEquals(0, _refreshes);

        // Tapped while logged in to its organization: the app stays where it was.
        _driver.notification("New Message");
        assertTrue(_driver.activity() instanceof CustomSpringboardActivity);
        // The tap sets the badge-update flag and removes the notification from the tray.
        assertTrue(NotificationActivity.isUpdateBadgeNumber());
        assertEquals(0, notifications().length);

        // Without a title the app's name is the title; a task goes to the To Do channel.
        push("{\"alert\":\"A new task is due.\",\"customerID\":\"LC-LIBRARYCHART\",\"notificationSource\":\"VirtualCare#Tasks\"}");
        assertEquals("wp_todo_notification_channel", notification("LibraryChart").getChannelId());
        // The task source sends the first refresh, taking the count from 0 to 1.
        assertEquals(1, _refreshes);
        // Source VirtualCare without the task suffix stays on the general channel but still sends
        // a refresh, taking the count to 2.
        push("{\"alert\":\"Your visit starts soon.\",\"customerID\":\"LC-LIBRARYCHART\",\"messageTitle\":\"Video Visit\",\"notificationSource\":\"VirtualCare\"}");
        assertEquals("wp_general_notification_channel", notification("Video Visit").getChannelId());
        assertEquals(2, _refreshes);

        // A message without an alert or organization shows nothing.
        push("{\"customerID\":\"LC-LIBRARYCHART\",\"messageTitle\":\"Empty\"}");
        push("{\"alert\":\"No organization\",\"messageTitle\":\"Nowhere\"}");
        // Three notifications were shown and the tap removed one, leaving 2, so neither of the two
        // pushes above added one.
        assertEquals(2, notifications().length);
    }

    @Test
    public void tappedBeforeLoginItWaitsAndFromAnotherOrganizationItOffersToLogOut()
    {
        // Pushed and tapped with nobody logged in, the app opens at the pre-login screen.
        push("{\"alert\":\"You have a new message.\",\"customerID\":\"LC-LIBRARYCHART\",\"messageTitle\":\"New Message\"}");
        _driver.notification("New Message");
        assertTrue(_driver.activity() instanceof PreLoginMainActivity);
        // After login the app reaches the home screen. Account settings then shows no organization
        // prompt, because the push named the organization that was logged in to.
        _driver.login("alice", "alice-pw1");
        assertTrue(_driver.activity() instanceof CustomSpringboardActivity);
        _driver.menu("Account Settings");
        assertFalse(_driver.texts().contains("This notification is for"));

        _driver.back();
        // This customerID names another organization after its last dash.
        push("{\"alert\":\"Your bill is ready.\",\"customerID\":\"RB-RIVERBEND\",\"messageTitle\":\"Riverbend Health\"}");
        _driver.notification("Riverbend Health");
        // A tap for another organization does not set the badge-update flag and leaves the home
        // screen in place. The log-out prompt appears once account settings opens.
        assertFalse(NotificationActivity.isUpdateBadgeNumber());
        assertTrue(_driver.activity() instanceof CustomSpringboardActivity);
        _driver.menu("Account Settings");
        assertTrue(_driver.texts().contains("This notification is for another organization. Log out to view it?"));
    }

    private void push(String payload)
    {
        // HostDriver.push takes the message data as a map, and these pushes put all their fields
        // as JSON under the single key payload.
        _driver.push(Collections.singletonMap("payload", payload));
    }

    private static StatusBarNotification[] notifications()
    {
        return ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    /**
     * Returns the first active notification whose title matches. String.valueOf turns a missing
     * title into the text null instead of throwing, and when nothing matches, the AssertionError
     * names the title.
     */
    private static Notification notification(String title)
    {
        for (StatusBarNotification shown : notifications())
        {
            if (title.equals(String.valueOf(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))))
            {
                return shown.getNotification();
            }
        }
        throw new AssertionError("No notification: " + title);
    }
}
