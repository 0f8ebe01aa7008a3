/*
 * On first creation asks the library for a campaigns fragment, adds it under a tag and audits the
 * visible cards after layout. If the library returns a null fragment, the screen closes; if the
 * request fails, a toast shows the error and the screen stays open and empty. After recreation the
 * fragment manager's restored fragment is found by that tag, and only the dismissal listener is
 * attached again so it finishes this instance.
 */
package com.brivitra.librarychart.customspringboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.brivitra.librarychart.LibraryChartBaseActivity;
import com.brivitra.librarychart.R;

import epic.mychart.android.library.api.campaigns.WPAPICampaigns;
import epic.mychart.android.library.api.general.WPError;

/**
 * Shows the current patient's campaigns in the library's campaigns fragment. The screen closes
 * when the user has dismissed them all.
 */
public class CampaignsActivity extends LibraryChartBaseActivity {

    /**
     * Used by both the restore lookup and the replace, so the restored fragment can be found
     * again.
     */
    private static final String TAG_CAMPAIGNS_FRAGMENT = "campaigns";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaigns);
        setTitle(R.string.campaigns_header);

        Fragment existingFragment = getSupportFragmentManager().findFragmentByTag(TAG_CAMPAIGNS_FRAGMENT);
        if (savedInstanceState != null && existingFragment != null) {
            listenForDismissal(existingFragment);
            return;
        }

        WPAPICampaigns.getCampaignsController(new WPAPICampaigns.IWPCreateCampaignsFragmentListener() {
            @Override
            public void onCreated(final Fragment campaignsFragment) {
                // The callback can arrive after the screen was closed or destroyed, when there is
                // nothing to add the fragment to.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (campaignsFragment == null) {
                    // There are no campaigns to show.
                    finish();
                    return;
                }
                listenForDismissal(campaignsFragment);
                // commitNowAllowingStateLoss attaches the fragment at once, before the posted
                // audit runs. It also does not throw if state was saved while the fragment was
                // loading.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.campaigns_container, campaignsFragment, TAG_CAMPAIGNS_FRAGMENT)
                        .commitNowAllowingStateLoss();
                // The cards are in view once laid out.
                findViewById(R.id.campaigns_container).post(new Runnable() {
                    @Override
                    public void run() {
                        WPAPICampaigns.auditVisibleCampaigns(campaignsFragment);
                    }
                });
            }

            @Override
            public void onFailed(WPError err) {
                // No finish here, so a failure leaves an empty screen behind the toast.
                Toast.makeText(CampaignsActivity.this, err.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called for new and restored fragments alike, so dismissing the last campaign closes this
     * instance.
     */
    private void listenForDismissal(Fragment campaignsFragment) {
        WPAPICampaigns.setCampaignsEventListener(campaignsFragment, new WPAPICampaigns.IWPCampaignsEventListener() {
            @Override
            public void onAllCampaignsDismissed() {
                finish();
            }
        });
    }
}
