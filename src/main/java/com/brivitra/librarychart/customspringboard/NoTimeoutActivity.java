package com.brivitra.librarychart.customspringboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivitra.librarychart.LibraryChartBaseActivity;
import com.brivitra.librarychart.R;

import epic.mychart.android.library.api.timer.WPAPIIdleTimer;

/**
 * Activity that stops the idle timer while it is in the foreground and starts it again when it is paused,
 * so the session does not time out while this screen is shown.
 *
 */
public class NoTimeoutActivity extends LibraryChartBaseActivity {
    /**
     * Returns a viable Intent for this Activity
     * @param context The context from which you're launching this Activity
     * @return an Intent to launch this Activity
     */
    public static Intent makeIntent(Context context) {
        return new Intent(context, NoTimeoutActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_no_timeout_activity);
    }

    /**
     * Stopping in onResume and restarting in onPause pairs the calls per visit, so idle time is
     * counted only while this screen is not in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        WPAPIIdleTimer.stopTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Restarting here rather than later means another screen or dialog covering this one is
        // again subject to the timeout.
        WPAPIIdleTimer.startTimer();
    }
}
