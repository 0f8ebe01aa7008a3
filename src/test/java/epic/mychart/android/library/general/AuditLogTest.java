/*
 * Checks how audit entries reach the server. Entries are held on the device and sent as a batch
 * when the fifth one arrives, and a logout carries whatever is still held. audited() reads the
 * server's audit array and returns an empty one when the key is absent, so size checks work before
 * anything has been sent. Each test starts its own driver and stops it afterward.
 */
package epic.mychart.android.library.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.GenericUtil;

/** What the user did is audited on the server: in batches, and what is left with the logout. */
@RunWith(RobolectricTestRunner.class)
public class AuditLogTest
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

    private JsonArray audited()
    {
        return _app.server.state.has("audit") ? _app.server.state.getAsJsonArray("audit") : new JsonArray();
    }

    @Test
    public void declinedTermsAreAuditedWithTheLogout()
    {
        // Declining the terms ends the session, and its single audit entry reaches the server with
        // that logout, which is the last request made.
        _app.login("erin", "erin-pw1").tap("TermsConditions_Decline");
        assertEquals(1, audited().size());
        JsonObject entry = audited().get(0).getAsJsonObject();
        assertEquals("erin", entry.get("user").getAsString());
        // The type is stored as the log type's numeric value written as text.
        assertEquals(String.valueOf(AuditLogItem.LogType.TermsandConditions.getValue()), entry.get("type").getAsString());
        assertTrue(entry.get("comment").getAsString().endsWith("Decline"));
        assertTrue(_app.server.requests.get(_app.server.requests.size() - 1).endsWith("/logout"));
    }

    @Test
    public void everyFifthEntrySendsTheBatch()
    {
        _app.login("alice", "alice-pw1");
        for (int i = 1; i <= 4; i++)
        {
            GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.Medication, AuditLogItem.CommandActionType.Get, "medication details " + i));
        }
        // Lets queued work run, so an early send would show up before the assertion.
        _app.idle();
        // Four entries are not enough to send a batch.
        assertFalse(_app.server.requests.stream().anyMatch(r -> r.endsWith("/logAudit")));

        GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.Medication, AuditLogItem.CommandActionType.Get, "medication details 5"));
        _app.idle();
        assertEquals(5, audited().size());
        assertTrue(audited().get(4).getAsJsonObject().get("comment").getAsString().endsWith("medication details 5"));

        // Nothing is left to send with the logout.
        _app.menu("Log Out");
        // The batch emptied the queue, so the logout adds no entries.
        assertEquals(5, audited().size());
    }
}
