/*
 * Calls the generated Share Everywhere web-service API directly, outside any screen. It checks
 * that a valid ticket brings back a six-digit token that expires within the hour and is recorded
 * on the scripted server, and that a stale ticket ends in the error listener.
 */
package com.brivitra.patientengagement.shareeverywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.utilities.Session;

/**
 * A component's call through its generated web-service API and the JSON layer: the request goes
 * to the patient's path with the user's ticket, and the JSON reply is read into the response.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTokenWebServiceTest
{
    private HostDriver _app;
    /**
     * Both listeners add to this one list, so index 0 holds the first call's outcome and index 1
     * the second's, whether a response or an exception.
     */
    private final List<Object> _results = new ArrayList<>();

    @After
    public void stop()
    {
        _app.stop();
    }

    @Test
    public void tokenComesBackReadAndAStaleTicketIsRefused() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1");
        PatientContext patient = ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getPatientAtIndex(0));

        request(patient);
        ShareTokenResponse response = (ShareTokenResponse) _results.get(0);
        assertTrue(response.getShareEverywhereToken().matches("\\d{6}"));
        // Integer division floors the minutes: 59 minutes 50 seconds left gives 59, so a fresh
        // hour-long token falls between 56 and 60.
        long minutesLeft = (response.getExpiration().getTime() - System.currentTimeMillis()) / 60000;
        assertTrue(minutesLeft > 55 && minutesLeft <= 60);
        assertEquals("Dr. Lee", _app.server.state.getAsJsonArray("shareTokens").get(0).getAsJsonObject().get("accessor").getAsString());

        // Clearing the server's tickets makes the session's ticket stale.
        _app.server.tickets.clear();
        request(patient);
        // The exception message starts with the error's name, followed by a colon.
        assertEquals("WebClientUnauthorizedError", ((WebServiceFailedException) _results.get(1)).getMessage().split(":")[0].trim());
    }

    private void request(PatientContext patient)
    {
        GeneratedShareEverywhereWebServiceAPI.getApi().requestShareEverywhereToken(patient, "Dr. Lee")
                .setCompleteListener(_results::add)
                .setErrorListener(_results::add)
                .run();
        // run() starts the call, and idling the looper lets the reply reach a listener before the
        // caller reads _results.
        _app.idle();
    }
}
