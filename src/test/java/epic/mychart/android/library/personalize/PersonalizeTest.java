/*
 * Tests the Personalize screen reached from the library's main activity. Saving a nickname, colour
 * and photo updates both the fake server's patient record and the home screen, deleting the photo
 * removes it, and a blank nickname falls back to the patient's name. start logs alice in, goes
 * Home, dismisses a prompt and backs out, so each test begins on MainActivity. alice() reads
 * patient P1 straight from server state, so the assertions check what the server stored and not
 * only what the UI shows.
 */
package epic.mychart.android.library.personalize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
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

import epic.mychart.android.library.R;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

/** Personalize, from the library's home screen: a nickname, a colour and a photo for the patient. */
@RunWith(RobolectricTestRunner.class)
public class PersonalizeTest
{
    private HostDriver app;

    @Before
    public void start() throws Exception
    {
        app = HostDriver.start();
        app.login("alice", "alice-pw1").tap("Home");
        // Not Now clears the prompt that Home raises, and back then returns to MainActivity, which
        // the assertion checks.
        app.tap("Not Now").back();
        assertTrue(app.activity() instanceof MainActivity);
    }

    @After
    public void stop()
    {
        app.stop();
    }

    private JsonObject alice()
    {
        // Read afresh on each call, so it reflects any save made since the last read.
        return app.server.state.getAsJsonObject("patients").getAsJsonObject("P1");
    }

    /** Taps the colour at this position of the first patient's colour grid. */
    private void tapColour(int position)
    {
        ((ViewGroup) app.find("wp_fragment_personalize_item_colors")).getChildAt(position).performClick();
        // Idling after the click lets its effects be processed before the next step reads them.
        app.idle();
    }

    @Test
    public void nicknameColourAndPhotoShowOnTheHomeScreen() throws Exception
    {
        // External storage is mounted and the write permission granted so the photo path can run
        // under Robolectric.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        // A small 8x8 blue PNG gives the picker a real image file to return.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers an app that answers GET_CONTENT for images, so Choose Photo has something to
        // open.
        app.installApp(Intent.ACTION_GET_CONTENT, "image/*");

        app.menu("Personalize");
        assertTrue(app.activity() instanceof PersonalizeActivity);
        // The nickname field is found by its current text, the patient's full name.
        app.type("Alice Able", "Ally");
        tapColour(3);
        app.tap("Add Photo").tap("Choose Photo");
        // Answers the pending picker with the photo's file URI, as if the user had chosen it.
        app.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        app.menu("Save");

        assertTrue(app.activity() instanceof MainActivity);
        assertEquals("Ally", alice().get("nickname").getAsString());
        // A positive byte count shows the photo reached the server.
        assertTrue(alice().get("photoBytes").getAsInt() > 0);
        assertEquals("Ally", ((TextView) app.find("wp_main_current_patient_name")).getText().toString());
        // Position 3 in the grid must match colour index 3 in UiUtil, as stored on the session's
        // patient.
        assertEquals(UiUtil.getColorAtIndex(app.activity(), 3), Session.getCurrentPatient().getColor(app.activity()));

        // Removing the photo.
        app.menu("Personalize").tap("wp_fragment_personalize_item_btnedit").tap("Delete Photo");
        app.menu("Save");
        // has() being false means the field was removed, not merely emptied.
        assertFalse(alice().has("photoBytes"));
        assertTrue(app.activity() instanceof MainActivity);
    }

    @Test
    public void blankNicknameFallsBackToThePatientsName()
    {
        // The server nickname is seeded first, so the fall back to the full name is a visible
        // change.
        alice().addProperty("nickname", "Ally");
        // A nickname of only spaces counts as blank here.
        app.menu("Personalize").type("Alice Able", "   ");
        // The request count is marked so that only requests made by this Save are searched.
        int before = app.server.requests.size();
        app.menu("Save");
        assertTrue(app.server.requests.subList(before, app.server.requests.size()).toString().contains("setPatientDisplayName"));
        assertEquals("Alice Able", alice().get("nickname").getAsString());
        assertEquals("Alice Able", ((TextView) app.find("wp_main_current_patient_name")).getText().toString());

        // Asked directly, the service refuses a blank nickname without calling the server.
        boolean[] failed = {false};
        before = app.server.requests.size();
        PersonalizeService.setPatientNickname(Session.getCurrentPatient(), " ", new PersonalizeService.IOnChangeNicknameListener()
        {
            @Override
            public void onSucceeded()
            {
            }

            @Override
            public void onFailed()
            {
                failed[0] = true;
            }
        });
        app.idle();
        assertTrue(failed[0]);
        // An unchanged request count shows the refusal came without a server call.
        assertEquals(before, app.server.requests.size());
    }
}
