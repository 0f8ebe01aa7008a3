/*
 * Tests the organization's account pages, opened from the launcher. Sign-up, password recovery and
 * username recovery each load a page in a WebView. Posting the form to that page's URL on the fake
 * server completes each flow. loadedUrl reads the last URL the WebView's shadow recorded, and each
 * test gets a fresh HostDriver.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.PreLoginMainActivity;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing up and recovering an account on the organization's web pages, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagementWebViewActivityTest
{
    private HostDriver _app;

    @Before
    public void start() throws Exception
    {
        _app = HostDriver.start();
    }

    @After
    public void stop()
    {
        _app.stop();
    }

    private String loadedUrl()
    {
        // The view with id WebView_WebView is the page, and its shadow keeps the last URL passed
        // to loadUrl.
        return shadowOf((WebView) _app.find("WebView_WebView")).getLastLoadedUrl();
    }

    @Test
    public void aNewAccountSignsUpAndLogsIn() throws Exception
    {
        _app.tap("prelogin_signup_button");
        assertTrue(_app.activity() instanceof AccountManagementWebViewActivity);
        assertEquals("Sign Up", _app.activity().getTitle().toString());
        // The URL is compared literally, so any change to how the path or language suffix is built
        // fails here.
        assertEquals(_app.server.baseUrl() + "/./MyChart/signup?lang=en-", loadedUrl());

        // Leaving halfway is asked first.
        _app.back();
        assertTrue(_app.texts().contains("If you leave now, your sign-up will not be finished."));
        // Stay keeps the activity and page open for the form post that follows.
        _app.tap("Stay");

        // Posts the form body to the page URL, as if the user had submitted the page.
        _app.web(_app.server.baseUrl() + "/MyChart/signup", "username=frank&password=frank-pw1&name=Frank+Fox");
        assertTrue(_app.texts().contains("Sign-Up Complete"));
        _app.tap("OK");
        assertTrue(_app.activity() instanceof PreLoginMainActivity);
        _app.login("frank", "frank-pw1");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        // The title shows the name given at sign-up, tying the login to the new account.
        assertEquals("Frank Fox", _app.activity().getTitle().toString());
    }

    @Test
    public void aPhoneLinkOnTheSignUpPageLeavesItOpen()
    {
        _app.tap("prelogin_signup_button");
        WebView page = (WebView) _app.find("WebView_WebView");
        // The tel link goes straight to the page's WebViewClient; the test only checks that the
        // sign-up screen stays open.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:555-0100");
        assertTrue(_app.activity() instanceof AccountManagementWebViewActivity);
    }

    @Test
    public void aForgottenPasswordIsResetAndAForgottenUsernameIsSent() throws Exception
    {
        _app.tap("prelogin_recover_password_button");
        assertEquals(_app.server.baseUrl() + "/./MyChart/recoverpassword?lang=en-", loadedUrl());
        // The email is URL-encoded, with %40 standing for the @ sign.
        _app.web(_app.server.baseUrl() + "/MyChart/recoverpassword", "username=alice&email=alice%40example.org&password=alice-pw2");
        assertTrue(_app.texts().contains("Recovery Complete"));
        // Logging in with the new password shows the reset was saved.
        _app.tap("OK").login("alice", "alice-pw2");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);

        _app.menu("Log Out").tap("prelogin_recover_username_button");
        assertEquals("Forgot Username", _app.activity().getTitle().toString());
        _app.web(_app.server.baseUrl() + "/MyChart/recoverusername", "email=alice%40example.org");
        assertTrue(_app.activity() instanceof PreLoginMainActivity);
        JsonArray outbox = _app.server.state.getAsJsonArray("outbox");
        // The last outbox entry is the newest message, the one this recovery sent.
        assertEquals("Your username is alice", outbox.get(outbox.size() - 1).getAsJsonObject().get("text").getAsString());
    }
}
