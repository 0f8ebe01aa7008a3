/*
 * Drives the linked-accounts web flows through HostDriver: account settings opening the manage
 * page with a login token, its help, linking an account with the update broadcast, the first
 * connection started from its alert, and the settings entry hidden without its security point.
 * setUp starts a fresh driver before each test and tearDown stops it. Tests log in themselves, so
 * one can edit server state such as security points first. The server's JSON state is read back to
 * confirm the token's patient and which organizations ended up linked.
 */
package epic.mychart.android.library.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.alerts.AlertUtil;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;

/**
 * Job 5: linked accounts, as the organization's web pages opened with a login token: managed from
 * account settings, with the onboarding screen as their help, and connected the first time from
 * the alert about them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCommunityManageMyAccountsActivityTest
{
    /**
     * tap finds the alert by this text, which is the alert interface's name followed by the alert
     * message.
     */
    private static final String ALERT = "interface epic.mychart.android.library.api.alerts.IWPNewFeatureAlert"
            + " - You can now see your health information from other organizations here. Tap to learn more.";

    private HostDriver _driver;
    /**
     * Counts the broadcasts received; only the receiver registered in the first test increments
     * it.
     */
    private int _updates;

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
    public void linkedAccountsOpenWithALoginTokenAndTheirHelpIsTheOnboarding() throws Exception
    {
        _driver.login("alice", "alice-pw1").menu("Account Settings");
        assertTrue(_driver.texts().contains("Link your accounts from other organizations"));
        _driver.tap("Manage My Accounts");

        assertTrue(_driver.activity() instanceof WebCommunityManageMyAccountsActivity);
        assertEquals("Linked Accounts", _driver.activity().getTitle().toString());
        // The token in the page URL is a key into the server's webTokens, whose patient must be
        // P1, the logged-in user's patient.
        Uri page = Uri.parse(_driver.webUrl());
        assertEquals("communitymanage", page.getQueryParameter("mode"));
        JsonObject token = _driver.server.state.getAsJsonObject("webTokens").getAsJsonObject(page.getQueryParameter("token"));
        assertEquals("P1", token.get("patient").getAsString());

        // Help opens the onboarding screen, and back returns to the web page.
        _driver.menu("Help");
        assertTrue(_driver.activity() instanceof CommunityOnboardingActivity);
        String texts = _driver.texts();
        assertTrue(texts, texts.contains("See your records from other organizations in one place"));
        assertTrue(texts, texts.contains("Test Results") && texts.contains("Care Team"));
        _driver.back();
        assertTrue(_driver.activity() instanceof WebCommunityManageMyAccountsActivity);

        // Unlinking and linking change the server's list; done, the app hears of the change.
        _driver.webLink("Link your Lakeside Medical Group account");
        // P1's linked organizations are kept as a JSON array, and toString compares its exact
        // contents.
        assertEquals("[\"LAKESIDE\"]", _driver.server.state.getAsJsonObject("account").getAsJsonObject("linked").get("P1").toString());
        // The receiver is registered after linking but before Done, so the count shows the
        // broadcast sent on Done.
        LocalBroadcastManager.getInstance(_driver.activity()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                _updates++;
            }
        }, new IntentFilter(CommunityUtil.COMMUNITY_CONNECTION_UPDATE));
        _driver.webLink("Done");
        assertEquals(1, _updates);
    }

    @Test
    public void theFirstConnectionStartsFromItsAlertAndEndsOnTheOnboarding() throws Exception
    {
        // Tapping alertFrame opens the alerts, then the alert is tapped by its text.
        _driver.login("alice", "alice-pw1").tap("alertFrame").tap(ALERT);
        assertTrue(_driver.activity() instanceof WebCommunityInitialConnectionActivity);
        assertEquals("communityinitial", Uri.parse(_driver.webUrl()).getQueryParameter("mode"));

        _driver.webLink("Link your Riverbend Clinics account");
        assertEquals("[\"RIVERBEND\"]", _driver.server.state.getAsJsonObject("account").getAsJsonObject("linked").get("P1").toString());
        // Linking from the initial flow ends on the onboarding screen with the updated message and
        // sets the session's consent status to active.
        assertTrue(_driver.activity() instanceof CommunityOnboardingActivity);
        String texts = _driver.texts();
        assertTrue(texts, texts.contains("Your linked accounts were updated") && texts.contains("You can manage your linked accounts in Account Settings."));
        assertEquals(CommunityUtil.CommunityConsentStatus.CommunityActive, Session.getCommunityConsentStatus());

        // Connected, the alert about linking accounts is no longer made.
        assertFalse(AlertUtil.shouldAddNewFeatureAlert(IWPNewFeatureAlert.WPNewFeatureKey.NewFeatureKeyHappyTogether));
    }

    @Test
    public void withoutTheSecurityPointAccountSettingsOffersNoLinkedAccounts()
    {
        // The point is removed before login so the session starts without it; remove matches the
        // element by JsonPrimitive equality.
        _driver.server.state.getAsJsonObject("org").getAsJsonArray("securityPoints").remove(new JsonPrimitive("MANAGEEXTERNALACCOUNTS"));
        _driver.login("alice", "alice-pw1").menu("Account Settings");
        assertTrue(_driver.activity() instanceof AccountSettingsActivity);
        assertFalse(_driver.texts().contains("Manage My Accounts"));
    }
}
