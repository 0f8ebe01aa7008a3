package epic.mychart.android.library.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The geofence debug screen, from the app preferences once logged in: the watched places, a
 * place added by hand, the inside-a-fence check and deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class AllGeofencesDebugActivityTest
{
    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
        _app = HostDriver.start();
    }

    @After
    public void tearDown()
    {
        _app.stop();
    }

    @Test
    public void listsTheWatchedPlacesAndAddsOneWhereTheDeviceIs()
    {
        // The device is somewhere else than the clinic.
        AppointmentArrivalTest.turnOn(_app).location(40.0, -89.0);
        _app.tap("Appointments").menu("Preferences").tap("Geofence Testing");
        assertTrue(_app.activity() instanceof AllGeofencesDebugActivity);
        String list = _app.texts();
        assertTrue(list, list.contains("LIBRARYCHART|7101") && list.contains("39.799") && list.contains("-89.644"));

        // It is in no fence; a fence added where it is, open from five minutes ago, holds it.
        _app.menu("Inside fence?");
        assertTrue(_app.screen().contains("toast: You are not inside a valid Geofence"));
        _app.tap("wp_fragment_all_geofences_actionButton").tap("Use current location").type("wp_fragment_add_geofence_time", "-5").tap("Add");
        list = _app.texts();
        assertTrue(list, list.contains("LIBRARYCHART\n") && list.contains("40.0") && list.contains("-89.0"));
        _app.menu("Inside fence?");
        assertTrue(_app.screen().contains("toast: You are inside a valid Geofence"));

        // The watched visit is still the one found by its organization.
        assertEquals("7101", GeofenceStore.getInstance().getFenceFromOrgId(_app.activity(), "LIBRARYCHART").getId().split("\\|")[1]);

        _app.menu("Delete all").tap("Yes");
        list = _app.texts();
        assertTrue(list, list.contains("No geofences are monitored.") && !list.contains("LIBRARYCHART"));
    }

    @Test
    public void isNotOfferedBeforeLogin()
    {
        _app.tap("prelogin_organizations_button").waitFor(1500).menu("Preferences");
        assertTrue(_app.texts().contains("Custom server"));
        assertFalse(_app.texts().contains("Geofence Testing"));
    }
}
