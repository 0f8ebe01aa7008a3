/*
 * Exercises the host's home screen after login, against a driver whose server state each test may
 * edit first. Setup removes the results, billing and to-do areas and marks the first message of P3
 * unread, so message counts alone feed the badges. One test removes the LABS security point and
 * checks the feature list, the per-item badges, the total count and switching to a proxied
 * patient. The other walks the options for screenshots, language, push notifications and logout.
 */
package com.brivitra.librarychart.customspringboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.PreLoginMainActivity;
import com.brivitra.librarychart.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;
import epic.mychart.android.library.messages.MessagesActivity;

/** The host app's home screen: the features the access checks allow, their badges, the drawer and the options. */
@RunWith(RobolectricTestRunner.class)
public class CustomSpringboardActivityTest
{
    private HostDriver app;

    @Before
    public void start() throws Exception
    {
        app = HostDriver.start();
        // Only messages make alerts here.
        for (String area : new String[] {"results", "billing", "todo"})
        {
            app.server.state.remove(area);
        }
        // Bob has one unread message (the seed's), and so has Casey, whom he looks after.
        app.server.state.getAsJsonObject("messages").getAsJsonArray("P3").get(0).getAsJsonObject().addProperty("unread", true);
    }

    @After
    public void stop()
    {
        app.stop();
    }

    /** The text of the badge on the menu item with this header, or null when it shows none. */
    public static String badge(HostDriver app, String header)
    {
        View row = (View) app.find(header).getParent().getParent();
        View frame = row.findViewById(R.id.alertFrame);
        return frame.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.tvAlertCount)).getText().toString() : null;
    }

    @Test
    public void listsTheAllowedFeaturesWithTheirBadgesAndSwitchesPatient()
    {
        JsonArray points = app.server.state.getAsJsonObject("org").getAsJsonArray("securityPoints");
        // JsonParser builds a JSON string primitive, so remove matches the array element by value.
        points.remove(JsonParser.parseString("\"LABS\""));
        app.login("bob", "bob-pw1");

        assertTrue(app.activity() instanceof CustomSpringboardActivity);
        assertEquals("Bob Baker", app.activity().getTitle().toString());
        assertNull("no results without the LABS security point", app.find("Test Results"));
        assertEquals("1", badge(app, "Messages"));
        assertNull(badge(app, "Appointments"));
        // The message, and the app's own prompts to turn on push notifications and to see the new feature.
        assertEquals("3", ((TextView) app.find("tvAlertCount")).getText().toString());

        app.tap("Messages");
        assertTrue(app.activity() instanceof MessagesActivity);
        app.back();

        // Choosing a name from home switches the current patient; the title and counts that follow
        // are Casey's.
        app.home().tap("Casey Baker");
        assertEquals("Casey Baker", app.activity().getTitle().toString());
        assertEquals("1", badge(app, "Messages"));
        // Casey's total is 1, her unread message alone, where Bob's 3 also counted the app's two
        // prompts.
        assertEquals("1", ((TextView) app.find("tvAlertCount")).getText().toString());
    }

    @Test
    public void optionsToggleScreenshotsAndLanguageAndLogOut() throws Exception
    {
        app.login("alice", "alice-pw1");

        app.menu("Toggle Screenshots");
        // One tap must leave the library-wide flag on and announce it in a toast.
        assertTrue(WPAPIMyChartLibrary.isScreenshotEnabled());
        assertTrue(app.screen().contains("toast: Screenshots are now allowed"));

        // The first tap sets an Arabic (UAE) override and leaves the springboard showing; the
        // second clears the override back to null.
        app.tap("toggle_language");
        assertTrue(app.activity() instanceof CustomSpringboardActivity);
        assertEquals(new Locale("ar", "AE"), WPAPIMyChartLibrary.getMyChartLibrary().getLanguageLocaleOverride());
        app.tap("toggle_language");
        assertNull(WPAPIMyChartLibrary.getMyChartLibrary().getLanguageLocaleOverride());

        // The push notification screen must report them off; back then returns to the springboard.
        app.tap("toggle_push_notifications");
        assertTrue(app.texts(), app.texts().contains("Push notifications are off."));
        app.back();

        app.menu("Log Out");
        assertTrue(app.activity() instanceof PreLoginMainActivity);
        // The last request the server recorded must be the logout call; the full list is the
        // failure message.
        assertTrue(app.server.requests.toString(), app.server.requests.get(app.server.requests.size() - 1).endsWith("/logout"));
    }
}
