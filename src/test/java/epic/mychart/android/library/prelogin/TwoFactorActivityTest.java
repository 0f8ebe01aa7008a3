/*
 * Checks two-factor login: after the password, the app asks where to send a code, and the server
 * records each message it sends in its outbox. sentCode reads the newest outbox entry, checks its
 * recipient and returns the code from its text. One test enters a wrong code and then the right
 * one. The other marks the device as trusted and logs in again without the code step.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Carol's account asks for a code sent to her e-mail or phone before it lets her in. */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorActivityTest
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

    /** The code in the last message the server sent. */
    private String sentCode(String to)
    {
        JsonArray outbox = _app.server.state.getAsJsonArray("outbox");
        // The newest message is the last one. On an empty outbox, size() - 1 is -1 and the get
        // fails.
        JsonObject last = outbox.get(outbox.size() - 1).getAsJsonObject();
        assertEquals(to, last.get("to").getAsString());
        String text = last.get("text").getAsString();
        // The code is taken as the last 6 characters, so the message text must end with it.
        return text.substring(text.length() - 6);
    }

    @Test
    public void aWrongCodeIsRefusedAndTheRightOneLetsCarolIn()
    {
        _app.login("carol", "carol-pw1");
        assertTrue(_app.activity() instanceof TwoFactorActivity);
        assertTrue(_app.texts().contains("Where should we send your verification code?"));

        _app.tap("wp_TwoFactor_Email");
        String code = sentCode("carol@example.org");
        // This picks a code that cannot match: 111111 if the sent one is 000000, otherwise 000000.
        _app.type("wp_TwoFactor_CodeInput", code.equals("000000") ? "111111" : "000000").tap("wp_TwoFactor_Submit");
        assertTrue(_app.texts().contains("The verification code is incorrect."));
        assertTrue(_app.activity() instanceof TwoFactorActivity);

        _app.tap("OK").type("wp_TwoFactor_CodeInput", code).tap("wp_TwoFactor_Submit");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        assertEquals("Carol Chen", _app.activity().getTitle().toString());
    }

    @Test
    public void aTrustedDeviceIsNotAskedAgain()
    {
        _app.login("carol", "carol-pw1").tap("wp_TwoFactor_Phone");
        // Ticking the checkbox before submitting marks this device as trusted.
        _app.type("wp_TwoFactor_CodeInput", sentCode("555-0103")).tap("wp_TwoFactor_CheckBox").tap("wp_TwoFactor_Submit");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);

        _app.menu("Log Out").login("carol", "carol-pw1");
        assertTrue(_app.activity() instanceof CustomSpringboardActivity);
        // The last request has no twofactor path, so the second login skipped the code step.
        assertFalse(_app.server.requests.get(_app.server.requests.size() - 1).contains("twofactor"));
    }
}
