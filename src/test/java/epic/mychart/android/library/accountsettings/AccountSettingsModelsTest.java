/*
 * Checks the model rules under the account settings screens without driving any screen. XML is
 * parsed through XmlUtil into Device, preference, save and add-device reply objects, and the test
 * reads their getters back. The static helpers AccountSettingsActivity.doesCurrentDeviceHasPushOn
 * and CustomFcmListenerService.getOrgId are called directly. The this-device case builds its XML
 * from ThisDevice.id() and MyChartManager.getAppId(), so the list is known to hold this
 * installation.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * The rules account settings rests on: a device's push status and identity as the device list
 * gives them, whether this device has push on, the preference and add-device replies, and the
 * organization a push message names.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsModelsTest
{
    @Test
    public void theDeviceListGivesEachDeviceItsPushStatus()
    {
        // Five devices cover each status form: "1", "0", the word on padded with spaces, "2", and
        // no PNStatus element at all. The first device names itself with Name and the second with
        // DeviceName, and both are expected to come back from getName().
        String xml = "<GetDevicesResponse xmlns=\"urn:Epic-com:MyChartMobile.2015.Services\"><Devices>"
                + "<Device><ID>d1</ID><AppID>app-Android</AppID><Name>Tablet</Name><PNStatus>1</PNStatus><PNToken>t1</PNToken></Device>"
                + "<Device><ID>d2</ID><AppID>app-Android</AppID><DeviceName>Phone</DeviceName><PNStatus>0</PNStatus></Device>"
                + "<Device><ID>d3</ID><PNStatus> on </PNStatus></Device>"
                + "<Device><ID>d4</ID><PNStatus>2</PNStatus></Device>"
                + "<Device><ID>d5</ID></Device>"
                + "</Devices></GetDevicesResponse>";

        // parseList is given the element name Device and returns one object per Device element in
        // the response, five here.
        List<Device> devices = XmlUtil.parseList(xml, "Device", Device.class).getObjectList();

        assertEquals(5, devices.size());
        assertEquals("Tablet", devices.get(0).getName());
        assertEquals("t1", devices.get(0).getPnToken());
        assertEquals(Device.PnStatus.ON, devices.get(0).getPnStatus());
        assertEquals("Phone", devices.get(1).getName());
        assertEquals(Device.PnStatus.OFF, devices.get(1).getPnStatus());
        // The third device's " on " is expected as ON, so both the padding and the word form are
        // accepted beside the number.
        assertEquals(Device.PnStatus.ON, devices.get(2).getPnStatus());
        // Any other value, or none, is off.
        assertEquals(Device.PnStatus.OFF, devices.get(3).getPnStatus());
        assertEquals(Device.PnStatus.OFF, devices.get(4).getPnStatus());
    }

    @Test
    public void aDeviceIsTheSameInstallationByItsDeviceAndAppIds()
    {
        // These two differ in the case of both ids and in their names, yet they must be equal with
        // equal hash codes. Identity therefore compares ID and AppID regardless of case and leaves
        // Name out.
        Device tablet = parse("<Device><ID>D1</ID><AppID>App-Android</AppID><Name>Tablet</Name></Device>");
        Device sameTablet = parse("<Device><ID>d1</ID><AppID>app-android</AppID><Name>Renamed</Name></Device>");
        // Same device id as the tablet but another AppID, so it is a different installation.
        Device otherApp = parse("<Device><ID>d1</ID><AppID>2</AppID></Device>");

        assertEquals(tablet, sameTablet);
        assertEquals(tablet.hashCode(), sameTablet.hashCode());
        assertNotEquals(tablet, otherApp);

        // This device is found in a list by its id and this app's id, and has push on only if
        // the list says so.
        Device thisDevice = parse("<Device><ID>" + ThisDevice.id() + "</ID><AppID>" + MyChartManager.getAppId() + "</AppID><PNStatus>1</PNStatus></Device>");
        Device thisDeviceOff = parse("<Device><ID>" + ThisDevice.id() + "</ID><AppID>" + MyChartManager.getAppId() + "</AppID><PNStatus>0</PNStatus></Device>");
        // Found among other devices, this device with push on gives true.
        assertTrue(AccountSettingsActivity.doesCurrentDeviceHasPushOn(Arrays.asList(tablet, thisDevice)));
        // Here this device appears off and then on, and the answer is false, so a later on entry
        // does not override the earlier off one.
        assertFalse(AccountSettingsActivity.doesCurrentDeviceHasPushOn(Arrays.asList(thisDeviceOff, thisDevice)));
        // A list without this device, or an empty one, gives false.
        assertFalse(AccountSettingsActivity.doesCurrentDeviceHasPushOn(Collections.singletonList(tablet)));
        assertFalse(AccountSettingsActivity.doesCurrentDeviceHasPushOn(Collections.<Device>emptyList()));
    }

    @Test
    public void preferenceRepliesGiveTheContactsAndWhyASaveFailed()
    {
        GetPatientPreferencesResponse prefs = XmlUtil.parseObject(
                "<GetPrefsResponse xmlns=\"urn:Epic-com:MyChartMobile.2016.Services\"><Email> a@example.org </Email><Phone>217-555-0101</Phone></GetPrefsResponse>",
                "GetPrefsResponse", GetPatientPreferencesResponse.class);
        // The padded email is expected to come back trimmed.
        assertEquals("a@example.org", prefs.getEmailAddress());
        assertEquals("217-555-0101", prefs.getPhoneNumber());
        // An empty Email element and a missing Phone element both read as empty strings, not null.
        GetPatientPreferencesResponse none = XmlUtil.parseObject("<GetPrefsResponse><Email/></GetPrefsResponse>", "GetPrefsResponse", GetPatientPreferencesResponse.class);
        assertEquals("", none.getEmailAddress());
        assertEquals("", none.getPhoneNumber());

        SaveNotificationPreferencesResponse saved = save("<Successful>true</Successful><PhoneValid>true</PhoneValid>");
        assertTrue(saved.isSuccessful());
        // When Successful and PhoneValid are both false, the failure is reported with the phone
        // flagged invalid.
        SaveNotificationPreferencesResponse badPhone = save("<Successful>false</Successful><PhoneValid>false</PhoneValid>");
        assertFalse(badPhone.isSuccessful());
        assertFalse(badPhone.isPhoneValid());
        // A refusal that says nothing of the phone is not about the phone.
        SaveNotificationPreferencesResponse refused = save("<Successful>false</Successful>");
        assertFalse(refused.isSuccessful());
        assertTrue(refused.isPhoneValid());
    }

    @Test
    public void addDeviceReplyGivesItsStatusAndToken()
    {
        // Status 1 reads as success and carries the authentication token.
        AddDeviceResponse added = addDevice("<Status>1</Status><AuthenticationToken>tok</AuthenticationToken>");
        assertEquals(AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED, added.getStatus());
        assertEquals("tok", added.getAuthenticationToken());
        // 2 reads as failure, and the status name in lower case reads as success. An unmatched
        // number such as 7 falls to UNKNOWN.
        assertEquals(AddDeviceResponse.Status.ADD_DEVICE_FAILED, addDevice("<Status>2</Status>").getStatus());
        assertEquals(AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED, addDevice("<Status>add_device_succeeded</Status>").getStatus());
        assertEquals(AddDeviceResponse.Status.UNKNOWN, addDevice("<Status>7</Status>").getStatus());
    }

    @Test
    public void aPushNamesItsOrganizationAfterTheLastDash()
    {
        // getOrgId returns what follows the last dash, so abc-def-123 gives 123.
        assertEquals("123", CustomFcmListenerService.getOrgId("abc-def-123"));
        // A leading dash leaves the whole rest as the id.
        assertEquals("LIBRARYCHART", CustomFcmListenerService.getOrgId("-LIBRARYCHART"));
        // No dash gives an empty string. So does a lone space after the dash, so the id is
        // expected trimmed.
        assertEquals("", CustomFcmListenerService.getOrgId("LIBRARYCHART"));
        assertEquals("", CustomFcmListenerService.getOrgId("abc- "));
    }

    /**
     * Parses a single Device element and returns the first and only object.
     */
    private static Device parse(String xml)
    {
        return XmlUtil.parseList(xml, "Device", Device.class).getObjectList().get(0);
    }

    /**
     * Wraps the children in a PreferencesReviewAlertResponse element, the element the save reply
     * is parsed from.
     */
    private static SaveNotificationPreferencesResponse save(String children)
    {
        return XmlUtil.parseObject("<PreferencesReviewAlertResponse>" + children + "</PreferencesReviewAlertResponse>",
                "PreferencesReviewAlertResponse", SaveNotificationPreferencesResponse.class);
    }

    /**
     * Wraps the children in an AddDeviceResponse element and parses it.
     */
    private static AddDeviceResponse addDevice(String children)
    {
        return XmlUtil.parseObject("<AddDeviceResponse>" + children + "</AddDeviceResponse>", "AddDeviceResponse", AddDeviceResponse.class);
    }
}
