/*
 * Runs the messages features end to end through HostDriver. Each test starts the app and logs in
 * through the launcher or an organization's web login. It then taps through the screens and checks
 * the shown texts, the server's JSON state and its request log. The helpers read that state and
 * count requests by service name, so a test can tell whether an action reached the server. Some
 * tests change the state before login to shape what loads, others during a flow to shape the next
 * answer.
 */
package epic.mychart.android.library.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.WPAPIAlerts;
import epic.mychart.android.library.api.messages.WPAPIMessages;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.customviews.PhotoViewerActivity;
import epic.mychart.android.library.customviews.VideoPlayerActivity;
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
        // The patient's message array in the server state, holding inbox and sent messages alike,
        // each marked by its folder field.
        return _app.server.state.getAsJsonObject("messages").getAsJsonArray(patient);
    }

    private JsonObject message(String patient, String id)
    {
        // Linear search by id; it returns null once the message is deleted, which the delete tests
        // rely on.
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
        // Counts logged request paths that end in a slash and the given name; a name with a
        // leading path part narrows the match.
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
        // Climbs from the subject's text view until an ancestor holds the unread dot; that
        // ancestor is the row.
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
        // Adds 36 inbox messages, M10 to M45, each with its own minute in the timestamp.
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
        // Trace: pages of ten give 10, then 20, still under 25, so a third page makes 30 and
        // loading stops. The extra row follows the messages.
        assertEquals(30 + 1, inbox.getAdapter().getItemCount());
        _app.scrollToEnd("wp_Messages");
        // Scrolling to the end fetches one more page, giving 40.
        assertEquals(4 + 1, requests("messages/getInboxMessageList"));
        assertEquals(40 + 1, inbox.getAdapter().getItemCount());
        _app.scrollToEnd("wp_Messages");
        // A second scroll sends no request: the list has reached its end and asks for no more.
        assertEquals(4 + 1, requests("messages/getInboxMessageList"));
        assertEquals(40 + 1, inbox.getAdapter().getItemCount());

        _app.tap("Sent");
        assertEquals("Sent", _app.activity().getTitle().toString());
        assertTrue(_app.texts().contains("Rash on my arm"));
        assertTrue(_app.texts().contains("Refill request"));
        // The Sent list holds only sent messages.
        assertFalse(_app.texts().contains("Your lab results"));
    }

    @Test
    public void readingAMessageMarksItReadAndItsLinksOpen()
    {
        openMessages();
        // M1 starts unread, so its row shows the dot.
        assertEquals(View.VISIBLE, unreadDot("Your lab results").getVisibility());

        _app.tap("Your lab results");
        assertTrue(_app.texts().contains("Viewers: Me"));
        assertTrue(_app.texts().contains("Your cholesterol is back to normal."));
        // Opening the message marks it read on the server.
        assertFalse(message("P1", "M1").get("unread").getAsBoolean());

        _app.tapLink("MessageBody_MessageBody", "cholesterol guide");
        // A web link leaves the app: the last external intent is a view of its URL.
        Intent browser = _app.external.get(_app.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/cholesterol", browser.getDataString());

        _app.back();
        // The dot is made invisible rather than gone, so the row keeps its layout.
        assertEquals(View.INVISIBLE, unreadDot("Your lab results").getVisibility());

        _app.tap("Your lab results").tapLink("MessageBody_MessageBody", "your test results");
        // The in-app link in the same body opens the test results screen instead.
        assertTrue(_app.activity() instanceof TestResultsActivity);
    }

    @Test
    public void aReadMessageIsDeletedByLongPressOrFromItsMenu()
    {
        openMessages();
        // A long press on a read message asks before deleting it.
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
        // Each confirmed delete is one deleteMessages request.
        assertEquals(2, requests("deleteMessages"));
    }

    @Test
    public void aMessageLeftBeforeItsDeleteEndsLeavesTheInbox()
    {
        openMessages().tap("Please schedule a follow-up visit").menu("Delete");
        // Delete is pressed and the message left at once, before the server answers.
        _app.showingDialog().findViewById(android.R.id.button1).performClick();
        _app.activity().onBackPressed();
        // Pending work, including the delete's answer, runs only now, after the message screen has
        // gone.
        _app.idle();
        assertNull(message("P1", "M2"));
        assertTrue(_app.texts().contains("Your lab results"));
        assertFalse(_app.texts().contains("Please schedule a follow-up visit"));
    }

    @Test
    public void aMessageIsDeletedBySwipingItsRow()
    {
        // Row 3 is the Flu shots message, M4.
        openMessages().swipe("wp_Messages", 3);
        assertTrue(_app.texts().contains("Are you sure you want to delete this message?"));
        _app.tap("Delete");
        assertNull(message("P1", "M4"));
        assertFalse(_app.texts().contains("Flu shots are available"));

        // The row after the messages is not one to delete.
        _app.swipe("wp_Messages", 3);
        assertNull(_app.showingDialog());
        // Five messages remain in P1, so nothing else was removed.
        assertEquals(5, messages("P1").size());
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

        // Neither refusal reached the server.
        assertEquals(0, requests("deleteMessages"));
        assertNotNull(message("P1", "M1"));
        assertNotNull(message("P1", "M3"));
        assertTrue(_app.texts().contains("Your lab results"));

        // A sent message is not held back by its recipient not having read it.
        _app.tap("Sent").longTap("Refill request");
        assertTrue(_app.texts().contains("Are you sure you want to delete this message?"));
    }
    @Test
    public void aReplyIsCheckedThenComposedWithTheThreadAndSent()
    {
        openMessages().tap("Your lab results").tap("Reply");
        // Reply asks the server first and opens compose only after that check.
        assertEquals(1, requests("message/checkReply"));
        assertTrue(_app.activity() instanceof ComposeActivity);
        assertEquals("RE: Your lab results", _app.activity().getTitle().toString());
        assertTrue(_app.texts().contains("Rosa Reyes, MD"));
        assertTrue(_app.texts().contains("----- Original Message -----"));

        // Typed above the quoted original, where the caret stands.
        EditText body = (EditText) _app.find("Compose_Message");
        // The caret starts before the quoted original, so the typed text lands above it.
        body.getText().insert(body.getSelectionStart(), "Thank you, doctor.");
        _app.menu("Send");
        assertTrue(_app.texts().contains("Your message has been sent."));
        _app.tap("OK");
        assertTrue(_app.activity() instanceof MessagesActivity);

        // The reply is appended last to P1's messages, in the sent folder and linked to its
        // parent.
        JsonObject reply = messages("P1").get(messages("P1").size() - 1).getAsJsonObject();
        assertEquals("sent", reply.get("folder").getAsString());
        assertEquals("M1", reply.get("parent").getAsString());
        assertEquals("R1", reply.get("to").getAsString());
        assertEquals("RE: Your lab results", reply.get("subject").getAsString());
        assertTrue(reply.get("body").getAsString().startsWith("Thank you, doctor."));
        assertTrue(reply.get("body").getAsString().contains("Your cholesterol is back to normal."));
        // It is also delivered to the original sender's inbox.
        assertEquals(1, _app.server.state.getAsJsonObject("recipientInboxes").getAsJsonArray("R1").size());
    }

    @Test
    public void aNewMessageIsSentAndThenStandsInSent()
    {
        openMessages().tap("wp_message_new");
        assertTrue(_app.activity() instanceof ComposeActivity);
        _app.tap("Compose_ToButton");
        assertTrue(_app.texts().contains("Family Medicine Nurses (list)"));
        _app.tap("Sam Patel, MD");

        // The subject and the body are asked for before anything is sent.
        _app.menu("Send");
        // The checks run in order: subject first, then body.
        assertTrue(_app.texts().contains("Please choose a subject."));
        _app.tap("OK").tap("Compose_SubjectButton").tap("Medication question").menu("Send");
        assertTrue(_app.texts().contains("Please write a message."));
        _app.tap("OK").type("Compose_Message", "   ").menu("Send");
        // A body of blanks gets its own message, different from the one for an empty body.
        assertTrue(_app.texts().contains("Please enter a message."));
        // None of the refused sends reached the server.
        assertEquals(0, requests("SendMessage"));

        _app.tap("OK").type("Compose_Message", "Can I take ibuprofen with my new pills?").menu("Send");
        _app.tap("OK");
        assertTrue(_app.activity() instanceof MessagesActivity);
        _app.tap("Sent");
        assertTrue(_app.texts().contains("Can I take ibuprofen with my new pills?"));

        JsonArray inbox = _app.server.state.getAsJsonObject("recipientInboxes").getAsJsonArray("R2");
        JsonObject sent = inbox.get(0).getAsJsonObject();
        assertEquals("Medication question", sent.get("subject").getAsString());
        assertEquals("P1", sent.get("patient").getAsString());
        // The patient is both the sender and the only viewer.
        assertEquals("P1", sent.get("viewers").getAsString());
    }

    @Test
    public void aNewMessageIsSentWithAPhotoFromTheGallery() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "knee.png");
        // An 8-pixel red PNG stays well within the attachment size limit.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Lets the image picker intent resolve; answer below returns the file as the picked
        // result.
        _app.installApp(Intent.ACTION_GET_CONTENT, "image/*");
        openMessages().tap("wp_message_new").tap("Compose_ToButton").tap("Rosa Reyes, MD PCP")
                .tap("Compose_SubjectButton").tap("Non-urgent medical question")
                .type("Compose_Message", "My knee is swollen, see the photo.")
                .tap("Compose_AttachmentScrollLabel").tap("Choose Photo");
        Intent picker = _app.external.get(_app.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        _app.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(_app.texts().contains("Add a label"));
        // Accepts the offered label, then sends and confirms.
        _app.tap("OK").menu("Send").tap("OK");

        // A message with attachments goes through its own service rather than SendMessage.
        assertEquals(1, requests("sendMessageWithAttachments"));
        JsonObject sent = messages("P1").get(messages("P1").size() - 1).getAsJsonObject();
        JsonObject attachment = sent.getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals("png", attachment.get("ext").getAsString());
        // The label offered is the picked file's name.
        assertTrue(attachment.get("label").getAsString().endsWith(".png"));
        assertTrue(sent.get("body").getAsString().startsWith("My knee is swollen"));
    }
    @Test
    public void aQuestionnaireTaskOpensItsWebPageAndTheMessageReloadsWhenItIsDone()
    {
        // A one-element array, so the anonymous receiver can count broadcasts.
        final int[] invalidated = {0};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                invalidated[0]++;
            }
        }, new IntentFilter(WPAPIAlerts.PATIENT_ALERT_INVALIDATED));
        openMessages().tap("Please schedule a follow-up visit");
        // Opening the unread message invalidates patient alerts once.
        assertEquals(1, invalidated[0]);
        // Scheduling from a message needs message scheduling without mobile scheduling.
        assertTrue(_app.texts().contains("Appointment scheduling (not available)"));
        assertTrue(_app.texts().contains("Answer"));
        _app.tap("Back pain questionnaire");

        assertTrue(_app.activity() instanceof WebMessageTasksActivity);
        assertEquals("Questionnaires", _app.activity().getTitle().toString());
        // The extras name both the message M2 and the task T2.
        assertTrue(_app.activity().getIntent().getExtras().toString().contains("M2"));
        assertTrue(_app.activity().getIntent().getExtras().toString().contains("T2"));
        // A login token is requested for the web page.
        assertEquals(1, requests("GetMyChartLoginToken"));

        // The questionnaire page records the answers and closes with success.
        message("P1", "M2").getAsJsonArray("tasks").get(1).getAsJsonObject().addProperty("done", true);
        // The server state is changed before the activity finishes, so the reload after RESULT_OK
        // already sees the task done.
        _app.activity().setResult(Activity.RESULT_OK);
        _app.activity().finish();
        _app.idle();
        assertTrue(_app.activity() instanceof MessagesActivity);
        // The second detail request is the reload.
        assertEquals(2, requests("messages/messageDetail"));
        assertTrue(_app.texts().contains("Back pain questionnaire"));
        assertFalse(_app.texts().contains("Answer"));
        // The message was read once: its alerts are not invalidated again.
        assertEquals(1, invalidated[0]);
    }

    @Test
    public void aSchedulingTaskOpensWebSchedulingAndIsDoneByBooking() throws Exception
    {
        // Hugo's organization, Riverbend, schedules from messages and has no mobile scheduling.
        _app.tap("prelogin_organizations_button").waitFor(1500).menu("Organizations").type("wp_preferredproviders_search", "river")
                .tap("Riverbend Clinics").webLink("Log in with your organization account");
        // Logs in through the organization's web login form instead of the launcher's own login.
        _app.web("/MyChart/Authentication/SAML/Login", "username=hugo&password=hugo-pw1")
                .tap("Messages").tap("Time for your yearly check-up").tap("Schedule your yearly check-up");

        assertTrue(_app.activity() instanceof WebSchedulingActivity);
        assertTrue(_app.activity().getIntent().getExtras().toString().contains("M9"));
        // The web page opens in the message appointment mode.
        assertTrue(_app.webUrl(), _app.webUrl().contains("mode=MessageAppointmentMake"));

        // A time booked there does the task: back in the message, it no longer offers Schedule.
        _app.webLink("Office Visit");
        // Back twice leaves web scheduling and returns to the message.
        _app.back().back();
        assertTrue(_app.activity() instanceof MessagesActivity);
        assertTrue(_app.texts().contains("Schedule your yearly check-up"));
        // The task stays listed, but its button view is no longer on screen.
        assertFalse(_app.screen(), _app.screen().contains("wp_message_task_button_text"));
    }

    @Test
    public void theAttachmentsOfASentMessageOpenInTheirViewers()
    {
        openMessages().tap("Sent").tap("Rash on my arm");
        // Attachments are not fetched until asked for, and one request loads all three.
        assertTrue(_app.texts().contains("Load 3 attachments"));
        _app.tap("wp_message_body_attachments");
        assertEquals(1, requests("messages/getMessageAttachments"));

        _app.tap("Arm photo");
        assertTrue(_app.activity() instanceof PhotoViewerActivity);
        Drawable photo = ((ImageView) _app.find("wp_photo_viewer_imageview")).getDrawable();
        // The fixture photo is 4 pixels wide, so the viewer shows the decoded attachment.
        assertEquals(4, photo.getIntrinsicWidth());
        _app.back().tap("Arm video");
        assertTrue(_app.activity() instanceof VideoPlayerActivity);
        String path = shadowOf((VideoView) _app.find("wp_video_view")).getVideoPath();
        // The video is written to a non-empty file named after its label.
        assertTrue(path.endsWith("Arm video.mp4"));
        assertTrue(new File(path).length() > 0);
        _app.back().tap("Pharmacy note");
        assertTrue(_app.activity() instanceof PdfViewerActivity);
        // The PDF attachment opens in the PDF viewer, showing its single page.
        assertTrue(_app.texts().contains("Page 1 of 1"));
    }

    @Test
    public void withoutTheInboxOnlySentShowsAndItsMessagesOpen()
    {
        // Removes the INBOX security point before login, so the organization offers no inbox.
        _app.server.state.getAsJsonObject("org").getAsJsonArray("securityPoints").remove(new JsonPrimitive("INBOX"));
        openMessages();
        assertTrue(_app.texts().contains("Rash on my arm"));
        assertFalse(_app.texts().contains("Your lab results"));
        // The Sent list stands alone, with no Inbox tab.
        assertNull(_app.find("Inbox"));

        _app.tap("Rash on my arm");
        assertTrue(_app.texts().contains("Load 3 attachments"));
        // A sent message offers no Reply.
        assertNull(_app.find("Reply"));
    }

    @Test
    public void aMessageOpensByItsIdAndBackLeavesIt()
    {
        _app.login("alice", "alice-pw1");
        Activity home = _app.activity();
        // Opens a message by its id from outside the messages screens.
        home.startActivity(WPAPIMessages.makeMessageDetailsIntent(home, "M1"));
        _app.idle();

        assertTrue(_app.activity() instanceof MessagesActivity);
        assertTrue(_app.texts().contains("Your cholesterol is back to normal."));
        assertFalse(message("P1", "M1").get("unread").getAsBoolean());
        // The header shows the sender's photo.
        View photo = ((ViewGroup) _app.find("wp_provider_image")).getChildAt(0);
        assertNotNull(((ImageView) photo).getDrawable());
        _app.back();
        // Back returns to the activity that started it, not to a message list.
        assertEquals(home, _app.activity());
    }

    @Test
    public void aMessageOpenedByItsIdIsShownOnceAfterTurning()
    {
        _app.login("alice", "alice-pw1");
        Activity home = _app.activity();
        home.startActivity(WPAPIMessages.makeMessageDetailsIntent(home, "M1"));
        _app.idle();

        _app.rotate();
        // Rotation recreates the activity; exactly one fragment afterwards means the message was
        // not added a second time.
        assertEquals(1, ((MessagesActivity) _app.activity()).getSupportFragmentManager().getFragments().size());
    }
}
