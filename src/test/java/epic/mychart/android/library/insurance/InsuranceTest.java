/*
 * Runs the app against its test server to check the insurance screens. Alice has two coverages and
 * gets a list, while Bob has one and goes straight to its ID card. The last test removes a
 * coverage from the server after the list has loaded, so opening it fails. card() reads the ID
 * card from the HTML last loaded into its WebView.
 */
package epic.mychart.android.library.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brivitra.librarychart.HostDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InsuranceTest
{
    private HostDriver _app;

    @After
    public void tearDown()
    {
        _app.stop();
    }

    private String card()
    {
        // Robolectric's shadow keeps the data passed to loadDataWithBaseURL, so the card's HTML is
        // read without rendering.
        return shadowOf((WebView) _app.find("wp_idCard")).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void coveragesListOpensTheIdCardOfTheOneTapped() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").tap("Insurance");
        assertEquals(InsuranceActivity.class, _app.activity().getClass());
        String list = _app.texts();
        assertTrue(list, list.matches("(?s).*Prairie Health Plan PPO\\s+Member ID: PHP123456789\\s+Bright Smile Dental\\s+Member ID: BSD-778812\\s+.*"));

        _app.tap("Bright Smile Dental");
        assertEquals(CoverageDetailsActivity.class, _app.activity().getClass());
        assertTrue(card(), card().contains("Member ID: BSD-778812"));
        // Phone numbers on the card become tel: links.
        assertTrue(card(), card().contains("href=\"tel:800-555-0123\""));
    }

    @Test
    public void aSingleCoverageOpensItsIdCardAtOnce() throws Exception
    {
        _app = HostDriver.start();
        _app.login("bob", "bob-pw1").tap("Insurance");
        assertEquals(CoverageDetailsActivity.class, _app.activity().getClass());
        assertTrue(card(), card().contains("Member ID: PHP555000111"));
        // Back leaves the insurance screens: the list of one closed itself.
        _app.back();
        assertEquals("CustomSpringboardActivity", _app.activity().getClass().getSimpleName());
    }

    @Test
    public void aCoverageGoneFromTheServerShowsAnError() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").tap("Insurance");
        // The second coverage, C2, is dropped from the server after the list has shown it, so the
        // app still offers it.
        _app.server.state.getAsJsonObject("health").getAsJsonObject("P1").getAsJsonArray("coverages").remove(1);
        _app.tap("Bright Smile Dental");
        // The tap asks the server for C2's ID card, and the failed answer shows a dialog.
        assertTrue(_app.server.requests.get(_app.server.requests.size() - 1).endsWith("insurance/idcard/C2"));
        assertNotNull(_app.showingDialog());
    }
}
