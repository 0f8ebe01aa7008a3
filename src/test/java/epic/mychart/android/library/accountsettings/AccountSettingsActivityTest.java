/*
 * Drives the account settings screen as bob through the host driver. It checks the device list,
 * the push switch and device removal, both on screen and in bob's devices array on the driver's
 * server. Each test starts a fresh driver and stops it afterwards. pushSwitch finds the switch by
 * its view id name, and remove clicks a named row's remove button and lets the driver settle.
 * serverDevice looks up a device by id and gives null once the device is gone.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.brivitra.librarychart.HostDriver;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.accountsettings.WPAPIAccountSettings;
import epic.mychart.android.library.utilities.ThisDevice;

/** Job 1: account settings lists the user's devices, turns push on and off for this one, removes one or all. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest
{
    private HostDriver _driver;

    @Before
    public void setUp() throws Exception
    {
        _driver = HostDriver.start();
    }

    @After
    public void tearDown()
    {
        _driver.stop();
    }

    @Test
    public void listsTheDevicesAndTurnsPushOnAndOffForThisOne() throws Exception
    {
        // Before login, no account settings intent can be made.
        assertNull(WPAPIAccountSettings.makeAccountSettingsIntent(_driver.activity()));
        // The alert asking to turn push on opens account settings.
        _driver.login("bob", "bob-pw1").tap("alertFrame")
                .tap("interface epic.mychart.android.library.api.alerts.IWPAlert - Turn on push notifications to find out right away when you have new information.");

        assertTrue(_driver.activity() instanceof AccountSettingsActivity);
        String texts = _driver.texts();
        assertTrue(texts, texts.contains("My Devices") && texts.contains("Bob's Tablet") && texts.contains("Work Phone"));
        // Until push is turned on, this device is not among the listed devices, so no This Device
        // section shows.
        assertFalse(texts, texts.contains("This Device"));
        assertFalse(pushSwitch().isChecked());

        // Turning push on saves this device with its push token; it now shows as this device.
        _driver.tap("Push Notifications");
        assertTrue(pushSwitch().isChecked());
        JsonObject saved = serverDevice(ThisDevice.id());
        assertNotNull(saved);
        assertEquals(1, saved.get("pnStatus").getAsInt());
        // The saved token must equal the one Firebase returns for the sender and scope used here.
        assertEquals(FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM"), saved.get("pnToken").getAsString());
        texts = _driver.texts();
        assertTrue(texts, texts.contains("This Device") && texts.contains("My Other Devices"));

        _driver.tap("Push Notifications");
        assertFalse(pushSwitch().isChecked());
        assertEquals(0, serverDevice(ThisDevice.id()).get("pnStatus").getAsInt());

        // In again: the list comes from the server, with push off for this device.
        _driver.back().menu("Account Settings");
        // Reopening rebuilds the list from the server, which now holds this device with pnStatus
        // 0.
        assertTrue(_driver.texts().contains("This Device"));
        assertFalse(pushSwitch().isChecked());
    }

    @Test
    public void pushTurnedOnWhileThereWasNoTokenCanBeTurnedOffAgain()
    {
        _driver.login("bob", "bob-pw1").menu("Account Settings");
        // No token could be had at login, so turning push on registers this device first.
        ThisDevice.getInstance().setPnToken(null);
        _driver.tap("Push Notifications");
        // In the server's device records, pnStatus 1 is on and 0 is off.
        assertEquals(1, serverDevice(ThisDevice.id()).get("pnStatus").getAsInt());

        _driver.tap("Push Notifications");
        assertFalse(pushSwitch().isChecked());
        assertEquals(0, serverDevice(ThisDevice.id()).get("pnStatus").getAsInt());
    }

    @Test
    public void removesADeviceAndThenAllLogins()
    {
        _driver.login("bob", "bob-pw1").menu("Account Settings");
        remove("Work Phone");
        assertTrue(_driver.texts().contains("Remove Work Phone?"));
        _driver.tap("Yes");
        assertFalse(_driver.texts().contains("Work Phone"));
        // The first id belongs to Work Phone and is gone; the other id is still on the server.
        assertNull(serverDevice("b2d4f6a8-0c1e-4a3b-8d5f-7e9a1b3c5d7f"));
        assertNotNull(serverDevice("a7c1e0d2-5b1f-4d8e-9c3a-1f2e3d4c5b6a"));

        // The tablet was removed elsewhere meanwhile: the server refuses and the row stays.
        _driver.server.user("bob").getAsJsonArray("devices").remove(0);
        remove("Bob's Tablet");
        _driver.tap("Yes");
        // The refusal keeps the row and shows an error dialog that OK dismisses.
        assertTrue(_driver.texts().contains("The device could not be removed."));
        _driver.tap("OK");

        _driver.tap("Push Notifications").tap("Remove All Logins");
        _driver.tap("Remove All");
        // After Remove All, bob has no devices on the server and the locally stored push status is
        // OFF, which is why the switch shows off.
        assertEquals(0, _driver.server.user("bob").getAsJsonArray("devices").size());
        assertFalse(_driver.texts().contains("This Device"));
        assertFalse(pushSwitch().isChecked());
        assertEquals(Device.PnStatus.OFF, Device.getPnStatusFromStorage());
    }

    private CompoundButton pushSwitch()
    {
        return (CompoundButton) _driver.find("wp_push_check");
    }

    /** Taps the remove button of the device row with this name. */
    private void remove(String name)
    {
        // Relies on the name label and the remove button sharing the same parent row.
        ViewGroup row = (ViewGroup) _driver.find(name).getParent();
        View button = row.findViewById(R.id.wp_RemoveDeviceButton);
        button.performClick();
        // Lets the click's work finish before the test looks for the confirmation dialog.
        _driver.idle();
    }

    private JsonObject serverDevice(String id)
    {
        for (JsonElement device : _driver.server.user("bob").getAsJsonArray("devices"))
        {
            if (device.getAsJsonObject().get("id").getAsString().equals(id))
            {
                return device.getAsJsonObject();
            }
        }
        // Null means no device with this id remains in bob's list.
        return null;
    }
}
