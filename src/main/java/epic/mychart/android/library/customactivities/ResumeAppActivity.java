package epic.mychart.android.library.customactivities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Target of notifications that only need to bring the app back to the front. It shows nothing
 * itself: when the app is not running it starts the app's launch screen, then it finishes.
 */
public class ResumeAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // As the only activity of its task nothing would be left on screen, so the launch screen
        // is started first. Otherwise finishing uncovers the screen the user was on.
        if (isTaskRoot()) {
            Intent launchIntent = MyChartManager.getLaunchIntent(this);
            if (launchIntent != null) {
                startActivity(launchIntent);
            }
        }

        finish();
    }
}
