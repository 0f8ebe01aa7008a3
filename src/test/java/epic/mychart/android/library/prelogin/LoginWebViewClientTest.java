/*
 * Checks single sign-on for an organization whose login is a web page shown in a WebView. Setup
 * opens the login, searches the organizations for "river" and picks the result, which loads that
 * organization's login page. The test submits a wrong login and then a right one to the SAML page,
 * and checks the error dialog and the final token login.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Riverbend logs its patients in on its own web page, which hands the app a one-time token. */
@RunWith(RobolectricTestRunner.class)
public class LoginWebViewClientTest
{
    private HostDriver _app;

    @Before
    public void start() throws Exception
    {
        _app = HostDriver.start();
        _app.tap("prelogin_organizations_button").waitFor(1500)
                .menu("Organizations").type("wp_preferredproviders_search", "river").tap("Riverbend Clinics");
    }

    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void aWrongPasswordShowsTheSingleSignOnErrorAndTheRightOneLogsInWithTheToken() throws Exception
    {
        String base = _app.server.baseUrl();
        WebView page = _app.shown(WebView.class);
        // The base URL comes from the running server, so expected addresses are built from it and
        // not fixed.
        assertEquals(base + "/MyChart/Authentication/Login", shadowOf(page).getLastLoadedUrl());

        // Each attempt first loads the SAML page without a body, then submits the form fields to
        // it.
        _app.web(base + "/MyChart/Authentication/SAML/Login", null);
        _app.web(base + "/MyChart/Authentication/SAML/Login", "username=bob&password=wrong");
        assertTrue(_app.texts().contains("Single sign-on failed. Please try again. (error code 4)"));
        assertTrue(_app.activity() instanceof LoginActivity);

        // The error dialog has to be dismissed before the page is loaded again.
        _app.tap("OK").web(base + "/MyChart/Authentication/SAML/Login", null);
        _app.web(base + "/MyChart/Authentication/SAML/Login", "username=bob&password=bob-pw1");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        assertEquals("Bob Baker", _app.activity().getTitle().toString());
        // The successful login reaches the server's token authenticate endpoint.
        assertTrue(_app.server.requests.contains("POST /MyChart_2016/token/authenticate"));
    }
}
