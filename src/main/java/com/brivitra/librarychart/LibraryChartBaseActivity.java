package com.brivitra.librarychart;

import android.support.v7.app.AppCompatActivity;

import epic.mychart.android.library.api.timer.WPAPIIdleTimer;

/**
 * Base of the host app's own screens. Like the library's screens, any touch or key press on them
 * restarts the library's idle timer, so the session only times out while the user is away.
 */
public abstract class LibraryChartBaseActivity extends AppCompatActivity {

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        WPAPIIdleTimer.resetTimer();
    }
}
