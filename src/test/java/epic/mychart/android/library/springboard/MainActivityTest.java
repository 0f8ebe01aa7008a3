package epic.mychart.android.library.springboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.utilities.Session;

/** The library's own home screen: the feature grid with the org's custom features, its badges and the patient bar. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private HostDriver app;

    @Before
    public void start() throws Exception
    {
        app = HostDriver.start();
        // Only the records below make alerts.
        for (String area : new String[] {"results", "billing", "todo"})
        {
            app.server.state.remove(area);
        }
        app.server.state.add("messages", JsonParser.parseString("{\"P1\": [{\"id\": \"M1\", \"unread\": true}],"
                + " \"P2\": [{\"id\": \"M2\", \"unread\": true}, {\"id\": \"M3\", \"unread\": true}], \"P3\": [{\"id\": \"M4\", \"unread\": true}]}"));
    }

    @After
    public void stop()
    {
        app.stop();
    }

    /** Logs in and opens the library's home screen from the host's, past its first prompts. */
    private void openSpringboard(String user, String password)
    {
        app.login(user, password).tap("Home");
        assertTrue(app.activity() instanceof MainActivity);
        // The offer to set up a quicker login, then the alerts.
        app.tap("Not Now").back();
    }

    /** The tiles' captions under the view, in order, with their badges as "caption(badge)". */
    private static List<String> tiles(View view)
    {
        List<String> tiles = new ArrayList<>();
        if (view.getId() == R.id.MainMenuButton_Text)
        {
            View badge = ((View) view.getParent()).findViewById(R.id.MainMenuButton_Badge);
            String caption = ((TextView) view).getText().toString();
            tiles.add(badge != null && badge.getVisibility() == View.VISIBLE ? caption + "(" + ((TextView) badge).getText() + ")" : caption);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                tiles.addAll(tiles(((ViewGroup) view).getChildAt(i)));
            }
        }
        return tiles;
    }

    private static boolean hasExtra(Intent intent, String value)
    {
        Bundle extras = intent.getExtras();
        for (String key : extras.keySet())
        {
            if (String.valueOf(extras.get(key)).contains(value))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void gridShowsCustomFeaturesFirstAndOpensThem()
    {
        openSpringboard("alice", "alice-pw1");

        // The org renames Messages and hides Insurance; Research Studies needs a security point Alice lacks.
        // Her new financial assistance letter marks Billing.
        assertEquals(Arrays.asList("Inbox(1)", "Health Library", "Partner Portal", "Visit Notes", "Pharmacy App",
                "Test Results", "Appointments", "Medications", "To Do", "On My Way", "Health Summary", "Billing(!)",
                "Premium Billing", "Estimates", "Letters(1)", "Questionnaires(1)", "Track My Health", "Share Everywhere",
                "Quick Schedule", "E-Visit", "Symptom Checker"), tiles(app.activity().findViewById(R.id.wp_patient_view_pager)));

        app.tap("Health Library");
        assertTrue(app.activity() instanceof TitledWebViewActivity);
        assertTrue(hasExtra(app.activity().getIntent(), app.server.baseUrl() + "/library/index.html"));
        app.back();

        app.tap("Partner Portal");
        assertTrue(app.activity() instanceof TitledWebViewActivity);
        assertTrue(hasExtra(app.activity().getIntent(), app.server.baseUrl() + "/partner/portal.html"));
        app.back();

        app.tap("Visit Notes");
        assertTrue(app.activity() instanceof CustomWebModeJumpActivity);
        assertTrue(app.webUrl(), app.webUrl().matches(".*[?&]mode=custommode&.*&mode=visitnotes(&.*)?"));
        app.back();

        // No app store on this device for an app that is not installed.
        app.tap("Pharmacy App");
        assertTrue(app.screen().contains("toast: No app on this device can open this."));
    }

    @Test
    public void patientBarSwitchesPatientAndShowsEachOnesAlerts()
    {
        // Casey has a message and two bills due: the bills count once on the bar.
        app.server.state.add("billing", JsonParser.parseString("{\"P3\": [{\"id\": \"A1\", \"amountDue\": \"25.00\"}, {\"id\": \"A2\", \"amountDue\": \"10.00\", \"isOverdue\": true}]}"));
        openSpringboard("bob", "bob-pw1");

        assertEquals("Bob Baker", ((TextView) app.find("wp_main_current_patient_name")).getText().toString());
        List<String> bar = new ArrayList<>();
        for (View item : children(app.activity().findViewById(R.id.wp_main_bar)))
        {
            TextView badge = item.findViewById(R.id.wp_fragment_main_bar_item_notification);
            bar.add(((TextView) item.findViewById(R.id.wp_fragment_main_bar_item_text)).getText() + "(" + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "") + ")");
        }
        // Bob: two messages, and the prompts for push notifications and the new feature.
        assertEquals(Arrays.asList("Me(4)", "Casey Baker(2)"), bar);

        app.tap("Casey Baker");
        assertEquals("Casey Baker", ((TextView) app.find("wp_main_current_patient_name")).getText().toString());
        assertEquals(1, Session.getPatientIndex());
        // Casey's page: the bills due show a mark on Billing.
        assertTrue(tiles(app.activity().findViewById(R.id.wp_patient_view_pager)).contains("Billing(!)"));
    }

    private static List<View> children(View view)
    {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        {
            children.add(((ViewGroup) view).getChildAt(i));
        }
        return children;
    }
}
