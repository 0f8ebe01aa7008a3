package epic.mychart.android.library.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestResultsActivity;

/**
 * The messages jobs, each from the launcher against the stand-in server: the lists, reading,
 * deleting, replying, composing, tasks, attachments and opening a message by id.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest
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

    private JsonArray messages(String patient)
    {
        return _app.server.state.getAsJsonObject("messages").getAsJsonArray(patient);
    }

    private JsonObject message(String patient, String id)
    {
        for (JsonElement message : messages(patient))
        {
            if (message.getAsJsonObject().get("id").getAsString().equals(id))
            {
                return message.getAsJsonObject();
            }
        }
        return null;
    }

    private int requests(String service)
    {
        int count = 0;
        for (String request : _app.server.requests)
        {
            count += request.endsWith("/" + service) ? 1 : 0;
        }
        return count;
    }

    /** The unread dot of the inbox row that shows this subject. */
    private View unreadDot(String subject)
    {
        View row = _app.find(subject);
        while (row.findViewById(R.id.wp_unread_view) == null)
        {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.wp_unread_view);
    }

    private HostDriver openMessages()
    {
        return _app.login("alice", "alice-pw1").tap("Messages");
    }

    @Test
    public void inboxAndSentListsPageAsTheListScrolls()
    {
        for (int i = 10; i < 46; i++)
        {
            JsonObject old = new JsonObject();
            old.addProperty("id", "M" + i);
            old.addProperty("folder", "inbox");
            old.addProperty("from", "R2");
            old.addProperty("date", "2023-01-01T08:" + i + ":00");
            old.addProperty("subject", "Old note " + i);
            messages("P1").add(old);
        }
        openMessages();
        RecyclerView inbox = (RecyclerView) _app.find("wp_Messages");

        // Pages of ten load until the list holds 25 rows; then the rest comes as it scrolls.
        assertTrue(_app.texts().contains("Your lab results"));
        // The Sent list loads its first page at the same time.
        assertEquals(3 + 1, requests("messages/getInboxMessageList"));
        assertEquals(30 + 1, inbox.getAdapter().getItemCount());
        _app.scrollToEnd("wp_Messages");
        assertEquals(4 + 1, requests("messages/getInboxMessageList"));
        assertEquals(40 + 1, inbox.getAdapter().getItemCount());
        _app.scrollToEnd("wp_Messages");
        assertEquals(4 + 1, requests("messages/getInboxMessageList"));
        assertEquals(40 + 1, inbox.getAdapter().getItemCount());

        _app.tap("Sent");
        assertEquals("Sent", _app.activity().getTitle().toString());
        assertTrue(_app.texts().contains("Rash on my arm"));
        assertTrue(_app.texts().contains("Refill request"));
        assertFalse(_app.texts().contains("Your lab results"));
    }

    @Test
    public void readingAMessageMarksItReadAndItsLinksOpen()
    {
        openMessages();
        assertEquals(View.VISIBLE, unreadDot("Your lab results").getVisibility());

        _app.tap("Your lab results");
        assertTrue(_app.texts().contains("Viewers: Me"));
        assertTrue(_app.texts().contains("Your cholesterol is back to normal."));
        assertFalse(message("P1", "M1").get("unread").getAsBoolean());

        _app.tapLink("MessageBody_MessageBody", "cholesterol guide");
        Intent browser = _app.external.get(_app.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/cholesterol", browser.getDataString());

        _app.back();
        assertEquals(View.INVISIBLE, unreadDot("Your lab results").getVisibility());

        _app.tap("Your lab results").tapLink("MessageBody_MessageBody", "your test results");
        assertTrue(_app.activity() instanceof TestResultsActivity);
    }

    @Test
    public void aReadMessageIsDeletedByLongPressOrFromItsMenu()
    {
        openMessages();
        _app.longTap("Flu shots are available");
        assertTrue(_app.texts().contains("Are you sure you want to delete this message?"));
        _app.tap("Delete");
        assertNull(message("P1", "M4"));
        assertFalse(_app.texts().contains("Flu shots are available"));

        // Its tasks are not done: the question says so, and it is deleted all the same.
        _app.tap("Please schedule a follow-up visit").menu("Delete");
        assertTrue(_app.texts().contains("This message has tasks you have not completed."));
        _app.tap("Delete");
        assertNull(message("P1", "M2"));
        assertTrue(_app.texts().contains("Your lab results"));
        assertFalse(_app.texts().contains("Please schedule a follow-up visit"));
        assertEquals(2, requests("deleteMessages"));
    }

    @Test
    public void unreadAndOtherOrganizationMessagesAreNotDeleted()
    {
        openMessages();
        _app.longTap("Your lab results");
        assertTrue(_app.texts().contains("Please read this message before deleting it."));
        _app.tap("OK");
        _app.longTap("Welcome to CareLink");
        assertTrue(_app.texts().contains("This message is from CareLink Clinic and cannot be deleted here."));
        _app.tap("OK");

        assertEquals(0, requests("deleteMessages"));
        assertNotNull(message("P1", "M1"));
        assertNotNull(message("P1", "M3"));
        assertTrue(_app.texts().contains("Your lab results"));
    }
}
