package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.Storage;

/**
 * The license agreement. This app is self-submitted (it starts the library as WPAPIMyChartLibrary),
 * and the login skips the agreement for such apps, so nothing the launcher reaches opens it: the
 * screen is driven here as the login would start it.
 */
@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest
{
    @Test
    public void acceptingIsKeptAndDecliningLeaves()
    {
        assertTrue(MyChartManager.isSelfSubmittedApp());

        ActivityController<EulaActivity> declined = Robolectric.buildActivity(EulaActivity.class).setup();
        WebView text = declined.get().findViewById(R.id.EULA_Text);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("<h1>" + declined.get().getString(R.string.eula_00) + "</h1>"));
        declined.get().onBackPressed();
        assertTrue(declined.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declined.get()).getResultCode());
        assertFalse(Storage.getApplicationBoolean("Preference_EULAAccepted_01", false));

        ActivityController<EulaActivity> accepted = Robolectric.buildActivity(EulaActivity.class).setup();
        accepted.get().findViewById(R.id.EULA_Accept).performClick();
        assertTrue(accepted.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(accepted.get()).getResultCode());
        assertTrue(Storage.getApplicationBoolean("Preference_EULAAccepted_01", false));
    }
}
