/*
 * Checks that logging in and tapping the Premium Billing tile opens a web screen whose URL is in
 * PremiumBilling mode. The driver is started inside the test and stopped in stop.
 */
package epic.mychart.android.library.premiumbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPremiumBillingActivityTest
{
    private HostDriver _app;

    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void premiumBillingPageOpensWithLoginToken() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").tap("Premium Billing");
        assertEquals("WebPremiumBillingActivity", _app.activity().getClass().getSimpleName());
        assertEquals("Premium Billing", _app.activity().getTitle().toString());
        // The URL is also the failure message. String.valueOf turns a null URL into "null", so
        // contains fails as an assertion and not with a NullPointerException.
        assertTrue(_app.webUrl(), String.valueOf(_app.webUrl()).contains("mode=PremiumBilling"));
    }
}
