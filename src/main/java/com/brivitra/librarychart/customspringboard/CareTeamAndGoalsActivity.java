/*
 * Requests the care team and goals fragments from the library independently. Each arrives through
 * its own listener and goes into its container as it comes, so either may show first or alone. A
 * failure of one toasts its message and leaves the other as it is. After recreation the requests
 * are skipped only when both containers already hold a fragment; if either is missing, both are
 * requested again and replace what is there.
 */
package com.brivitra.librarychart.customspringboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.brivitra.librarychart.LibraryChartBaseActivity;
import com.brivitra.librarychart.R;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.springboard.WPAPICareTeam;
import epic.mychart.android.library.api.springboard.WPAPIGoals;

/**
 * Shows the current patient's care team above their goals, each in the library's own fragment.
 */
public class CareTeamAndGoalsActivity extends LibraryChartBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_care_team_and_goals);
        setTitle(R.string.careteam_goals_header);

        // The fragments are kept by the fragment manager across configuration changes.
        if (savedInstanceState != null
                && getSupportFragmentManager().findFragmentById(R.id.care_team_container) != null
                && getSupportFragmentManager().findFragmentById(R.id.goals_container) != null) {
            return;
        }

        WPAPICareTeam.makeCareTeamFragment(new WPAPICareTeam.IWPOnCreateCareTeamFragmentListener() {
            @Override
            public void onCreated(Fragment fragment) {
                showFragment(R.id.care_team_container, fragment);
            }

            @Override
            public void onFailed(WPError result) {
                showError(result);
            }
        });

        WPAPIGoals.makeGoalsFragment(new WPAPIGoals.IWPOnCreateGoalsFragmentListener() {
            @Override
            public void onCreated(Fragment fragment) {
                showFragment(R.id.goals_container, fragment);
            }

            @Override
            public void onFailed(WPError result) {
                showError(result);
            }
        });
    }

    /**
     * A null fragment (nothing to show) leaves the container empty.
     */
    private void showFragment(int containerId, Fragment fragment) {
        // isFinishing keeps a late callback from committing into a closing screen.
        if (fragment == null || isFinishing()) {
            return;
        }
        // Allowing state loss avoids an exception when a callback lands after state was saved. The
        // fragment is then missing on restore, and the check in onCreate requests both again.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }

    private void showError(WPError error) {
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
