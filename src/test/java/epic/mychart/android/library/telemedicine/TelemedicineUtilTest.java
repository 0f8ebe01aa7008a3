/*
 * Each test logs in on a fresh host, opens a future appointment by its CSN through the
 * appointments API intent, and taps the visit button. Teardown stops the host and turns the
 * video-library flag back off. That flag is a static field, so without the reset it would carry
 * into later tests. The tests check which screen opens, and they check whether the in-app video
 * flow was started, through the server's recorded requests and appointment state.
 */
package epic.mychart.android.library.telemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.appointments.WPAPIAppointments;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Video visits: a visit run by a linked vendor opens its room through the organization's link; an
 * in-app visit needs the native video library, says so where it is missing, and otherwise tells
 * the server the patient joined and hung up.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemedicineUtilTest
{
    private HostDriver _app;

    @Before
    public void setUp() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1");
    }

    @After
    public void tearDown() throws Exception
    {
        _app.stop();
        // Resetting here rather than at the end of the one test that sets it keeps the flag false
        // even when that test fails midway.
        videoLibrary(false);
    }

    @Test
    public void aLinkedVendorVisitOpensItsRoom()
    {
        open("1009");
        _app.tap("Begin Video Visit");
        assertEquals("TitledWebViewActivity", _app.activity().getClass().getSimpleName());
        String url = shadowOf((WebView) _app.activity().findViewById(R.id.WebView_WebView)).getLastLoadedUrl();
        // Only the end of the address is checked, so the test does not depend on the host's base
        // address.
        assertTrue(url, url.endsWith("/MyChart/visitroom.html?CSN=1009&DAT=64009"));
        // A vendor visit must not start the in-app video session on the server.
        assertFalse(_app.server.requests.toString().contains("Telemedicine/Initialize"));
    }

    @Test
    public void withoutTheVideoLibraryTheVisitCannotStart()
    {
        // Camera and microphone are present and the library flag is not set true, so the library
        // is the one missing piece.
        _app.feature(PackageManager.FEATURE_CAMERA_FRONT).feature(PackageManager.FEATURE_MICROPHONE);
        open("1003");
        _app.tap("Video Not Supported");
        assertTrue(_app.texts().contains("Video visits are not supported on this device."));
        assertFalse(_app.server.requests.toString().contains("Telemedicine/Initialize"));
    }

    @Test
    public void theVisitJoinsAndHangsUp() throws Exception
    {
        // A device that has the native video library.
        videoLibrary(true);
        // With the library, the hardware and the permissions all in place, the tap is expected to
        // open the in-app video screen rather than the not-supported message.
        _app.feature(PackageManager.FEATURE_CAMERA_FRONT).feature(PackageManager.FEATURE_MICROPHONE)
                .grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("1003");
        _app.tap("Begin Video Visit");
        assertEquals("VidyoVisitActivity", _app.activity().getClass().getSimpleName());
        assertTrue(_app.texts().contains("Video Visit"));
        // The server's appointment state already records the join once the video screen is open.
        assertEquals("joined", visit("1003").get("videoStatus").getAsString());

        _app.tap("End Visit");
        assertEquals("FutureAppointmentActivity", _app.activity().getClass().getSimpleName());
        assertEquals("hungup", visit("1003").get("videoStatus").getAsString());
    }

    private static void videoLibrary(boolean present) throws Exception
    {
        // Reflection reaches the private flag; setBoolean with a null target works only because
        // the field is static.
        Field supported = MyChartManager.class.getDeclaredField("sVideoSupported");
        supported.setAccessible(true);
        supported.setBoolean(null, present);
    }

    private void open(String csn)
    {
        _app.activity().startActivity(WPAPIAppointments.makeFutureAppointmentIntent(_app.activity(), csn));
        // Idling lets the new screen and any dialog it raises settle before the dialog check
        // below.
        _app.idle();
        // The first screen after login asks once about checking in on arrival.
        if (_app.showingDialog() != null)
        {
            _app.tap("Don't Allow");
        }
    }

    private JsonObject visit(String csn)
    {
        // Scans P1's appointments for the matching CSN. A null result means the visit is not in
        // the server's state, and the caller's get on it would then throw.
        for (JsonElement visit : _app.server.state.getAsJsonObject("appointments").getAsJsonArray("P1"))
        {
            if (csn.equals(visit.getAsJsonObject().get("csn").getAsString()))
            {
                return visit.getAsJsonObject();
            }
        }
        return null;
    }
}
