package epic.mychart.android.library.customactivities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.prelogin.PreLoginUtil;
import epic.mychart.android.library.utilities.LocaleUtil;

/**
 * Base activity to be used for all MyChart activities before login, providing handling of
 * pre-login logic and the ability to create one time and done activities.
 */
public abstract class PreLoginMyChartActivity extends MyChartActivity implements IOneTimeAndDone {
    /**
     * A flag represent if the page is one time and done.
     */
    private boolean _done = false;

    /**
     * Try to restore state and perform initial setup.
     * @param outState The saved instance state.
     */
    @Override
    protected void onCreate(Bundle outState) {
        super.onCreate(outState);

        // State is restored here so it is available before onStart calls loadAndDisplayData.
        restoreState(outState);
        LocaleUtil.setAll(getResources());

        // Shows the icon
        setIconVisibility(View.VISIBLE);
    }

    /**
     * Load in and display data.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!isFinishing()) {
            loadAndDisplayData();
        }
    }

    /**
     * Finish the current activity if it's one time and done.
     */
    @Override
    protected void onPause() {
        // A one-time-and-done activity finishes as soon as it is paused, so pressing back cannot
        // return to it. It is finished before super.onPause runs.
        if (_done) {
            finish();
        }

        super.onPause();
    }

    @Override
    public void markAsDone() {
        _done = true;
    }

    /**
     * Returns a boolean indicating whether the current flow is part of logging out or not.
     * @return A boolean indicating whether the current flow is part of logging out or not.
     */
    public boolean areLoggingOut() {
        // Returns false when the intent has no logging-out extra.
        return getIntent().getBooleanExtra("extras_loggingout", false);
    }

    /**
     * If a phone book service fails, we should differentiate between a built-in failure and a custom
     * phone book failure.
     * @param callInformation Information regarding the background call
     */
    protected void phoneBookServiceDidFail(CallInformation callInformation) {
        // If a custom phone book is configured, the user may open preferences to correct it.
        // Choosing No or cancelling the dialog finishes this activity. Without a custom phone
        // book, the generic failure handling is used.
        if (PreLoginUtil.hasValidCustomPhonebook()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.wp_splash_customphonebook)
                    .setTitle(R.string.wp_splash_customphonebook_title)
                    .setPositiveButton(R.string.wp_generic_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            launchPreferences();
                        }
                    })
                    .setNegativeButton(R.string.wp_generic_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            handleFailedTask(callInformation, true);
        }
    }
}
