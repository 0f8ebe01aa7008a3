/*
 * Checks that the Now component is registered with the component provider yet returns nothing
 * while its flag is off. Bob logs in, dismisses a prompt on Home and switches to Casey, whose page
 * must show her name with no hospital-stay wording. Then the registered API is asked directly for
 * Casey's activities and fragment. Finally the server's request log must hold no Now context call.
 */
package com.brivitra.patientengagement.mychartnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.utilities.Session;

/** The Now component is registered but kept off by its own flag: it answers with nothing and asks the server nothing. */
@RunWith(RobolectricTestRunner.class)
public class MyChartNowTest
{
    private HostDriver _app;

    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void nowIsRegisteredAndAnswersNothingWhileItsFlagIsOff() throws Exception
    {
        _app = HostDriver.start();
        // Casey, whom Bob looks after, is in hospital: the server has a Now encounter for her.
        _app.login("bob", "bob-pw1").tap("Home").tap("Not Now").back().tap("Casey Baker");
        // The simple name is compared because the page class is not imported here.
        assertEquals("MainActivity", _app.activity().getClass().getSimpleName());
        String page = _app.texts();
        assertTrue(page, page.contains("Casey Baker\n"));
        assertFalse(page, page.contains("Hospital Stay") || page.contains("During"));

        IMyChartNowComponentAPI now = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        assertTrue(now instanceof MyChartNowComponentAPI);
        // Casey is the session's patient at index 1; Bob himself is at 0.
        PatientContext casey = ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getPatientAtIndex(1));
        List<List<String>> answers = new ArrayList<>();
        // Answers are collected in a list to count callbacks: exactly one, with a null value.
        now.getMyChartNowActivities(casey, answers::add);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertNull(now.getMyChartNowFragment(casey));
        // Idling first lets any queued work run before the request log is read.
        _app.idle();
        assertFalse(_app.server.requests.toString(), _app.server.requests.toString().contains("Now/GetCurrentContext"));
    }
}
