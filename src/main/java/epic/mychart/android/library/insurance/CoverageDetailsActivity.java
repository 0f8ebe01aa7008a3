/*
 * Shows one insurance coverage's details in a pager. The coverage ID and, when given, the ID
 * card's HTML arrive as intent extras. The ID is kept in the saved instance state, while the HTML
 * is kept only across configuration changes through the non-configuration instance. displayData
 * hands both to a CoverageDetailsAdapter and marks the pager ready, which isDataDisplayed then
 * reports.
 */
package epic.mychart.android.library.insurance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;

public class CoverageDetailsActivity extends TitledMyChartActivity {
    protected static final String COVERAGE_ID_BUNDLE_KEY = "coverageId";
    protected static final String COVERAGE_ID_CARD_HTML_BUNDLE_KEY = "htmlContent";

    public static final String EXTRA_COVERAGE_ID = "epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID";
    public static final String EXTRA_COVERAGE_ID_CARD = "epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID_CARD";

    private String coverageId;
    private String idCardHTML;
	private boolean pagerReady;

	@Override
    protected int layoutID() {
        return R.layout.wp_ins_coverage_details;
    }

    @Override
    protected void doLoad() {
        Intent intent = getIntent();
        coverageId = intent.getStringExtra(EXTRA_COVERAGE_ID);
        // The card HTML extra is optional; when it is null, the pager's fragment fetches the card
        // itself from the coverage ID.
        idCardHTML = intent.getStringExtra(EXTRA_COVERAGE_ID_CARD);

        displayData();
    }

    @Override
    protected void packInstanceState(Bundle outState) {
        outState.putString(COVERAGE_ID_BUNDLE_KEY, coverageId);
    }

    @Override
    protected void unpackInstanceState(Bundle inState) {
        coverageId = inState.getString(COVERAGE_ID_BUNDLE_KEY);
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return idCardHTML;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object dataContainer) {
        boolean unpacked = false;
        // A null container means nothing was retained, so false is returned and idCardHTML keeps
        // whatever value it already had.
        if (dataContainer != null) {
            idCardHTML = (String)dataContainer;
            unpacked = true;
        }
        return unpacked;
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(BaseFeatureType.INSURANCE.getName(this));
    }

    @Override
    protected void displayData() {
		CoverageDetailsAdapter mCoverageDetailsPagerAdapter = new CoverageDetailsAdapter(getSupportFragmentManager(), coverageId, idCardHTML);
        ViewPager coverageDetailsPager = (ViewPager) findViewById(R.id.wp_coverageDetailsPager);
        coverageDetailsPager.setAdapter(mCoverageDetailsPagerAdapter);

		pagerReady = true;
    }

    @Override
    protected boolean isDataDisplayed() {
        return pagerReady;
    }

    @Override
    protected boolean isDataReady() {
        // Only the coverage ID decides readiness; a null card HTML still counts as ready.
        return coverageId != null;
    }
}
