package epic.mychart.android.library.preferences;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.PreLoginUtil;

/** The app preferences from the library's login: About, and the custom server that picks the organizations. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentActivityTest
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
    public void aboutShowsTheYearAndACustomServerWithoutAPhoneBookLeavesOnlyTheAppsOrganization()
    {
        _app.menu("Preferences");
        assertTrue(_app.activity() instanceof PreferencesFragmentActivity);
        _app.tap("About");
        // The year is computed at run time, so the check holds in any year.
        assertTrue(_app.texts().contains("Copyright " + Calendar.getInstance().get(Calendar.YEAR) + ". All rights reserved."));
        _app.tap("OK");

        _app.tap("Custom server");
        assertTrue(_app.texts().contains(_app.server.phoneBookUrl()));
        // The default phone book URL shown in the field is replaced by the service URL.
        _app.type("edit", _app.server.serviceUrl()).tap("OK");
        assertFalse(PreLoginUtil.hasValidCustomPhonebook());

        _app.back();
        // Leaving Preferences returns to the login screen the test started from.
        assertTrue(_app.activity() instanceof LoginActivity);
        // Without a phone book there is nothing to choose from.
        assertThrows(AssertionError.class, () -> _app.menu("Organizations"));
    }
}
