/*
 * Exercises the compose and reply rules through HostDriver by editing the server's JSON state at
 * chosen moments and watching what the app shows and sends. Changing canReply after a screen is
 * already open tests when the app asks the server again. Care team compose intents are built with
 * WPAPIMessages from a minimal IWPProvider. Attachment limits are tested with generated PNG files
 * handed back as a picker result. setUp only starts the driver, so each test can change state
 * before or after logging in.
 */
package epic.mychart.android.library.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Random;

import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.api.messages.WPAPIMessages;

/**
 * The rules of replying and composing as the person meets them: the server's say on replies,
 * the recipient picked for a care team member, no one to write to, and the attachment limits.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeRulesTest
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

    private JsonObject lab()
    {
        // The first message in P1's list, the lab message the reply tests open; the server uses
        // its edited state in its next answer.
        return _app.server.state.getAsJsonObject("messages").getAsJsonArray("P1").get(0).getAsJsonObject();
    }

    private int sent()
    {
        // How many recipients have an inbox in the server state; 0 means nothing was delivered.
        return _app.server.state.getAsJsonObject("recipientInboxes").size();
    }

    @Test
    public void aReplyTheServerNoLongerAllowsIsRefusedBeforeComposing()
    {
        _app.login("alice", "alice-pw1").tap("Messages").tap("Your lab results");
        // Flipped after the message is shown but before Reply is tapped, so the refusal must come
        // from a check made when Reply is pressed.
        lab().addProperty("canReply", false);
        _app.tap("Reply");

        assertTrue(_app.activity() instanceof MessagesActivity);
        assertTrue(_app.texts().contains("You cannot reply to this message."));
        assertNull(_app.find("Reply"));
    }

    @Test
    public void aReplyTheServerRefusesToSendTurnsReplyOff()
    {
        _app.login("alice", "alice-pw1").tap("Messages").tap("Your lab results").tap("Reply");
        // Flipped once the compose screen is open, so the refusal can only come from the send
        // itself.
        lab().addProperty("canReply", false);
        EditText body = (EditText) _app.find("Compose_Message");
        body.getText().insert(0, "One more question.");
        _app.menu("Send");
        assertTrue(_app.texts().contains("This message can no longer be replied to."));
        _app.tap("OK").menu("Send");
        assertTrue(_app.texts().contains("This message can no longer be replied to."));
        // Two Send presses but only one SendMessage request: after the first refusal, the second
        // press is answered within the app.
        assertEquals(1, _app.server.requests.stream().filter(r -> r.endsWith("/SendMessage")).count());

        _app.tap("OK").back();
        assertTrue(_app.activity() instanceof MessagesActivity);
        // Leaving compose takes the Reply action off the message.
        assertNull(_app.find("Reply"));
        assertEquals(0, sent());
    }

    private static IWPProvider provider(final String id, final String name)
    {
        // Only the name and the ID matter here; the other methods return empty values.
        return new IWPProvider()
        {
            public String getName() { return name; }
            public String getId() { return id; }
            public String getPhotoUrl() { return null; }
            public String getPcpType() { return ""; }
            public boolean isPcp() { return false; }
            public Date getOutOfContactEndDate() { return null; }
        };
    }

    @Test
    public void aMessageToACareTeamMemberGoesToThemOrToTheirPool()
    {
        _app.login("alice", "alice-pw1");
        Activity home = _app.activity();
        // Provider 102 is addressed directly, and the To field shows the provider's own name.
        home.startActivity(WPAPIMessages.makeComposeMessageIntent(home, provider("102", "Sam Patel, MD")));
        _app.idle();
        assertEquals("Sam Patel, MD", ((TextView) _app.find("Compose_ToText")).getText().toString());

        _app.back();
        home.startActivity(WPAPIMessages.makeComposeMessageIntent(home, provider("103", "Nina Novak, RN")));
        _app.idle();
        // Provider 103 is reached through a pool. The To field shows the pool with its (list)
        // suffix, and the message lands in the inbox keyed by the pool's ID.
        assertEquals("Family Medicine Nurses (list)", ((TextView) _app.find("Compose_ToText")).getText().toString());
        _app.tap("Compose_SubjectButton").tap("Medication question").type("Compose_Message", "Is my dose right?").menu("Send").tap("OK");
        assertEquals(1, _app.server.state.getAsJsonObject("recipientInboxes").getAsJsonArray("S 101|S 103").size());
    }

    @Test
    public void withNoOneToWriteToComposeCloses()
    {
        // Done before login, so the first recipient lookup already finds nobody who accepts
        // messages.
        for (String id : _app.server.state.getAsJsonObject("messageRecipients").keySet())
        {
            _app.server.state.getAsJsonObject("messageRecipients").getAsJsonObject(id).addProperty("acceptsMessages", false);
        }
        _app.login("alice", "alice-pw1").tap("Messages").tap("wp_message_new");
        assertTrue(_app.texts().contains("There is no one you can send this kind of message to."));
        _app.tap("OK");
        assertTrue(_app.activity() instanceof MessagesActivity);
    }

    private File picture(String name, int side) throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // The seeded noise gives every run the same pixels and keeps PNG compression from
        // shrinking the file. A side of 200 means 40,000 opaque random pixels, far over 20 KB,
        // while a side of 4 stays tiny.
        Random noise = new Random(7);
        for (int x = 0; x < side; x++)
        {
            for (int y = 0; y < side; y++)
            {
                bitmap.setPixel(x, y, 0xff000000 | noise.nextInt(0xffffff));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void picturesOfTheWrongTypeOrTooLargeAreNotAttached() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Choosing a photo needs mounted external storage and write permission before the picker
        // is offered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        _app.server.state.getAsJsonObject("messageAttachmentSettings").addProperty("maxImageKb", 20);
        // Registers an app for image GET_CONTENT so the Choose Photo intent resolves; answer then
        // delivers the chosen file as its result.
        _app.installApp(Intent.ACTION_GET_CONTENT, "image/*");
        _app.login("alice", "alice-pw1").tap("Messages").tap("wp_message_new");

        _app.tap("Compose_AttachmentScrollLabel").tap("Choose Photo");
        // The file holds PNG data but is named .gif, and the refusal names GIF, so the type is
        // judged from the file name.
        _app.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("scan.gif", 4))));
        assertTrue(_app.texts(), _app.texts().contains("Images of type GIF cannot be attached. Allowed types: jpg, jpeg, png."));
        _app.tap("OK");

        _app.tap("Compose_AttachmentScrollLabel").tap("Choose Photo");
        _app.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("big.png", 200))));
        assertTrue(_app.texts(), _app.texts().contains("Images can be at most 20 KB."));
        _app.tap("OK");
        // No label prompt appears and the empty-attachment hint is still shown, so neither picture
        // was added.
        assertFalse(_app.texts().contains("Add a label"));
        assertTrue(_app.texts().contains("Attach a photo or video"));
    }
}
