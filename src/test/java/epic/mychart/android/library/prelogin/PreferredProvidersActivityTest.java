/*
 * Checks the organization list reached from the login screen's menu. Setup opens the login from
 * the launcher and waits out the splash. The first test searches, adds an organization, checks
 * that it is saved in the stored preference list, and checks that the request link opens a page in
 * a WebView. The second test checks that, in edit mode, the app's own organization cannot be
 * removed.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.brivitra.librarychart.HostDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.Storage;

/** Choosing organizations from the phone book, from the library's login. */
@RunWith(RobolectricTestRunner.class)
public class PreferredProvidersActivityTest
{
    private HostDriver _app;

    @Before
    public void start() throws Exception
    {
        _app = HostDriver.start();
        _app.tap("prelogin_organizations_button").waitFor(1500);
    }

    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void anOrganizationFoundBySearchJoinsTheLoginAndTellUsOpensTheRequestPage()
    {
        _app.menu("Organizations");
        assertTrue(_app.activity() instanceof PreferredProvidersActivity);
        assertTrue(_app.texts().contains("My organizations"));
        assertTrue(_app.texts().contains("LibraryChart Health"));

        // Typing switches the list to search results, which hide the organizations already chosen.
        _app.type("wp_preferredproviders_search", "river");
        assertTrue(_app.texts().contains("Search results"));
        assertTrue(_app.texts().contains("Riverbend Clinics"));
        assertTrue(!_app.texts().contains("LibraryChart Health"));
        _app.tap("Riverbend Clinics");
        assertTrue(_app.activity() instanceof LoginActivity);
        assertEquals("Riverbend Health", _app.activity().getTitle().toString());
        // The stored preference holds two IDs, each ending in ^: the app's own first and the added
        // one second.
        assertEquals("LIBRARYCHART^RIVERBEND^", Storage.getApplicationString("Preference_Webservers", ""));

        _app.menu("Organizations").tap("wp_preferredproviders_tellus");
        assertTrue(_app.activity() instanceof TellUsActivity);
        WebView page = _app.shown(WebView.class);
        // The request page loads from a fixed external address and not from the driver's server.
        assertEquals("https://provider-request.example/mychart/web/en-US/ProviderRequest", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theBrandedOrganizationCannotBeRemoved()
    {
        _app.menu("Organizations").type("wp_preferredproviders_search", "river").tap("Riverbend Clinics");
        _app.menu("Organizations").menu("Edit");
        // The first row is the app's own organization, the second Riverbend: the first shows no delete button to tap.
        assertTrue(assertThrows(AssertionError.class, () -> _app.tapIn("LibraryChart Health", "WebServerListItem_Delete")).getMessage().startsWith("Not tappable"));
        // Both the list and the stored preference keep both entries after the failed tap.
        assertTrue(_app.texts().contains("LibraryChart Health"));
        assertEquals("LIBRARYCHART^RIVERBEND^", Storage.getApplicationString("Preference_Webservers", ""));
    }
}
