/*
 * Shows one campaign that arrives through the intent. makeIntent parcels the card into an extra,
 * setupBasicLayout reads it back and sets the title, and displayData gives it to the fragment
 * declared in the layout. isDataReady is true once the extra held a card, and isDataDisplayed
 * turns true once the fragment has received it. Nothing is loaded or saved, because the intent
 * carries the whole card.
 */
package epic.mychart.android.library.campaigns;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

/**
 * Shows the details of a campaign (its info link of the popup kind) in a
 * {@link CampaignDetailFragment}.
 */
public class CampaignDetailActivity extends TitledMyChartActivity {

    /**
     * Key of the parceled card in the intent extras; makeIntent and setupBasicLayout must use the
     * same one.
     */
    private static final String EXTRA_CAMPAIGN = ".campaigns.CampaignDetailActivity#EXTRA_CAMPAIGN";

    private CampaignCard _campaign;
    private boolean _dataDisplayed;

    @NonNull
    public static Intent makeIntent(Context context, CampaignCard campaign) {
        Intent intent = new Intent(context, CampaignDetailActivity.class);
        intent.putExtra(EXTRA_CAMPAIGN, campaign);
        return intent;
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_campaign_detail_activity;
    }

    @Override
    protected void setupBasicLayout() {
        _campaign = getIntent().getParcelableExtra(EXTRA_CAMPAIGN);
        if (_campaign != null) {
            setTitle(_campaign.getTitle());
        }
    }

    @Override
    protected boolean isDataReady() {
        return _campaign != null;
    }

    @Override
    protected boolean isDataDisplayed() {
        return _dataDisplayed;
    }

    @Override
    protected void displayData() {
        // The fragment is declared in the layout, so its view exists once the layout is set.
        CampaignDetailFragment fragment = (CampaignDetailFragment) getSupportFragmentManager().findFragmentById(R.id.wp_campaign_detail_fragment);
        // If the fragment is not found, _dataDisplayed stays false, so isDataDisplayed keeps
        // reporting the card as not shown.
        if (fragment != null && _campaign != null) {
            fragment.setCampaign(_campaign);
            _dataDisplayed = true;
        }
    }

    @Override
    protected void doLoad() {
    }

    @Override
    protected void packInstanceState(Bundle b) {
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected void unpackInstanceState(Bundle b) {
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object info) {
        return false;
    }
}
