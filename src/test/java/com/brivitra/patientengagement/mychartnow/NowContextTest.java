/*
 * Calls the Now component's context request directly, since its flag keeps the app from making it.
 * Each request passes the results list's add as both callbacks, so answers and failures land in
 * call order at indexes 0 to 3. Those are Casey's encounter, the cached repeat, Bob's empty answer
 * and, with the server's tickets cleared, a failure from a fresh instance. The test checks the
 * encounter's fields, its feature names and short description, and that no activity descriptor
 * passes its security.
 */
package com.brivitra.patientengagement.mychartnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.utilities.Session;

/**
 * The Now component's context call, which its flag keeps from running in the app: what the server's
 * answer is read into, which activities it lets through, and its minute-long cache.
 */
@RunWith(RobolectricTestRunner.class)
public class NowContextTest
{
    private HostDriver _app;
    private final List<Object> _results = new ArrayList<>();

    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void theEncounterIsReadAndNoActivityPassesItsSecurity() throws Exception
    {
        _app = HostDriver.start();
        _app.login("bob", "bob-pw1");
        MyChartNowComponentAPI now = new MyChartNowComponentAPI();
        PatientContext casey = patient(1);

        request(now, casey);
        NowEncounter encounter = ((NowInfo) _results.get(0)).getEncounter();
        assertEquals(NowContextID.Inpatient, encounter.getNowContextID());
        assertEquals("NOW-3001", encounter.getIdentifier());
        assertEquals("LibraryChart Hospital", encounter.getLocationName());
        assertEquals("[Pneumonia]", encounter.getEncounterReasons().toString());
        assertEquals(MyChartNowFeatureType.Medications, encounter.getFeatures().get(0).getActivity());
        assertEquals("My Medicines", encounter.getFeatures().get(0).getName(RuntimeEnvironment.getApplication()));
        // A feature without a name takes its activity's.
        assertEquals("Care Team", encounter.getFeatures().get(1).getName(RuntimeEnvironment.getApplication()));
        assertEquals("Casey Baker's Hospital Stay", encounter.getShortDescription(RuntimeEnvironment.getApplication(), casey));
        // An empty list means none of the encounter's activities passes the security check for
        // Casey.
        assertTrue(now.getActivityDescriptors((NowInfo) _results.get(0), casey).isEmpty());

        // Asked again within the minute: the same answer, without a call.
        int calls = _app.server.requests.size();
        request(now, casey);
        assertEquals(calls, _app.server.requests.size());
        assertEquals(_results.get(0), _results.get(1));

        // Bob himself is in no encounter.
        request(now, patient(0));
        assertNull(((NowInfo) _results.get(2)).getEncounter());

        _app.server.tickets.clear();
        // A fresh instance skips the first one's cached answer, so the call reaches the server,
        // which now fails without tickets.
        request(new MyChartNowComponentAPI(), casey);
        assertTrue(_results.get(3) instanceof WebServiceFailedException);
    }

    /**
     * Context for the session patient at this index: 0 is Bob, 1 is Casey, whom he looks after.
     */
    private static PatientContext patient(int index)
    {
        return ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getPatientAtIndex(index));
    }

    /**
     * Starts one context request and idles the driver so its callback has run before the caller
     * reads the results.
     */
    private void request(MyChartNowComponentAPI now, PatientContext patient)
    {
        now.getMyChartNowContext(patient, _results::add, _results::add);
        _app.idle();
    }
}
