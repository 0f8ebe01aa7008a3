/*
 * Checks that completing a due questionnaire on the web screen clears its reminder on the
 * springboard. The test logs in, opens the questionnaire from its tile, answers it through web
 * links and reads the server's questionnaire record. It then checks that the finish-later button
 * goes once the page's JavaScript bridge reports no matching element, and that Done returns to the
 * springboard.
 */
package epic.mychart.android.library.questionnaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebQuestionnairesActivityTest
{
    private HostDriver _app;

    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void answeringTheDueQuestionnaireEndsItsReminder() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").scroll("Questionnaires");
        // The tile text with a count of 1 means one questionnaire is due. The screen text serves
        // as the failure message.
        assertTrue(_app.texts(), _app.texts().contains("Fill out questionnaires\n1\n"));
        _app.tap("Questionnaires");
        assertTrue(_app.activity() instanceof WebQuestionnairesActivity);
        assertTrue(_app.webUrl(), _app.webUrl().contains("/MyChart/inside.asp?mode=Questionnaires&token="));
        assertNotNull(_app.find("wp_webview_finishlater"));

        _app.webLink("Annual health questionnaire").webLink("No");
        // The first questionnaire for patient P1 on the server is the one just answered.
        JsonObject questionnaire = _app.server.state.getAsJsonObject("questionnaires").getAsJsonArray("P1").get(0).getAsJsonObject();
        assertFalse(questionnaire.get("due").getAsBoolean());
        assertEquals("No", questionnaire.get("answer").getAsString());
        Activity screen = _app.activity();
        // The screen already holds RESULT_OK before it closes.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The finished page asks the page whether it has a button to continue later: it has none.
        _app.webLoaded();
        assertNotNull(_app.find("wp_webview_finishlater"));
        // The button survives the load until the bridge replies, and the '0' reply removes it.
        _app.web("javascript:Android.findElement('0')", null);
        assertNull(_app.find("wp_webview_finishlater"));

        _app.webLink("Done");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        _app.scroll("Questionnaires");
        // The count line is gone once the questionnaire is no longer due.
        assertFalse(_app.texts(), _app.texts().contains("Fill out questionnaires\n1\n"));
    }
}
