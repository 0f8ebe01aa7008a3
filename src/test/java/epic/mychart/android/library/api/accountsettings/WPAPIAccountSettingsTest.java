package epic.mychart.android.library.api.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.ThisDevice;

/**
 * The host's push switch: turning push on registers this device's token with the server and
 * sets the flags the library reads; the choice holds over the next login's registration.
 */
@RunWith(RobolectricTestRunner.class)
public class WPAPIAccountSettingsTest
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
    public void theHostSwitchRegistersThisDeviceAndTheChoiceOutlivesALogin()
    {
        _driver.login("alice", "alice-pw1");
        // The login's registration gets a token, but saves no device that push is off for and the
        // server does not know.
        assertTrue(ThisDevice.getInstance().getPnToken() != null);
        assertFalse(_driver.server.requests.toString().contains("auth/device/save"));

        _driver.tap("toggle_push_notifications");
        assertTrue(_driver.texts().contains("Push notifications are off."));
        _driver.tap("Turn On");
        assertEquals("Push notifications are on.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, thisDevice().get("pnStatus").getAsInt());
        assertEquals(ThisDevice.getInstance().getPnToken(), thisDevice().get("pnToken").getAsString());
        assertEquals(Device.PnStatus.ON, Device.getPnStatusFromStorage());
        assertTrue(Storage.getApplicationBoolean("WPSentTokenToServer"));

        _driver.tap("toggle_push_notifications").tap("Turn Off");
        assertEquals("Push notifications are off.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, thisDevice().get("pnStatus").getAsInt());

        // The next login registers again, the saved device with push still off.
        _driver.menu("Log Out").login("alice", "alice-pw1");
        assertTrue(_driver.server.requests.get(_driver.server.requests.size() - 1).endsWith("auth/device/save"));
        assertEquals(0, thisDevice().get("pnStatus").getAsInt());
        _driver.tap("toggle_push_notifications");
        assertTrue(_driver.texts().contains("Push notifications are off."));
    }

    @Test
    public void aRegistrationTheServerRefusesLeavesPushOff()
    {
        _driver.login("alice", "alice-pw1");
        // The session ended on the server: the device save is refused.
        _driver.server.tickets.clear();
        _driver.tap("toggle_push_notifications").tap("Turn On");
        assertEquals("The push notification setting could not be changed.", ShadowToast.getTextOfLatestToast());
        assertFalse(Storage.getApplicationBoolean("WPSentTokenToServer"));
        assertEquals(Device.PnStatus.OFF, ThisDevice.getInstance().getPnStatus());
        assertEquals(null, thisDevice());
    }

    /** This device as the server keeps it for alice, or null. */
    private JsonObject thisDevice()
    {
        JsonObject alice = _driver.server.user("alice");
        for (JsonElement device : alice.has("devices") ? alice.getAsJsonArray("devices") : new JsonArray())
        {
            if (device.getAsJsonObject().get("id").getAsString().equals(ThisDevice.id()))
            {
                return device.getAsJsonObject();
            }
        }
        return null;
    }
}
