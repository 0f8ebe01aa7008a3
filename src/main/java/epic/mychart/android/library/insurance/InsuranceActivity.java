/*
 * Lists the patient's insurance coverages as tappable cards. Loading fetches the coverages; with
 * exactly one coverage it also fetches that coverage's ID card, opens the details screen with the
 * card HTML and finishes itself, so the list is never shown. Otherwise it displays the list or an
 * empty message. Coverages and ID card are carried across configuration changes in a
 * StorageContainer, and isDataReady accepts either a completed load or unpacked data. Tapping a
 * card opens the details screen with the coverage ID only.
 */
package epic.mychart.android.library.insurance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.List;

public class InsuranceActivity extends TitledMyChartActivity{
    private View mRoot;
    private View mContainer;
    private TextView mEmptyView;
    private LinearLayout mInsurancesView;
    private View loader;

    private List<Coverage> coverages;
    private IdCard idCard;
    private boolean areCoveragesLoaded;
    private boolean areCoveragesDisplayed;
    private boolean isDataUnpacked;


    /**
     * Holder for the values retained across a configuration change through the non-configuration
     * instance.
     */
    private class StorageContainer {
        private List<Coverage> coverages;
        private IdCard idCard;
    }

    private void getCoverages() {
        InsuranceService.getCoverages(new InsuranceService.IGetCoveragesListener() {
            @Override
            public void onCoveragesLoaded(CoveragesResponse coveragesResponse) {
                coverages = coveragesResponse.getCoverages();
                // Set before branching, so isDataReady is true even in the single-coverage path
                // where the list is never displayed.
                areCoveragesLoaded = true;

                // Exactly one coverage skips the list; zero or several go to displayData, where
                // zero shows the empty message.
                if (coverages.size() == 1) {
                    getIDCard();
                }
                else {
                    displayData();
                }
            }

            @Override
            public void onLoadFailed(CallInformation callInformation) {
                handleFailedTask(callInformation, true);
            }
        });
    }

    private void getIDCard() {
        // Only called when coverages holds one element, so index 0 is that coverage.
        InsuranceService.getIDCard(coverages.get(0).getCoverageID(), new InsuranceService.IGetIDCardListener() {
            @Override
            public void onIDCardLoaded(IdCard idCard) {
                InsuranceActivity.this.idCard = idCard;
                launchCoverageDetails(coverages.get(0), InsuranceActivity.this.idCard);
                // Finishing after starting the details screen means going back does not return to
                // this screen.
                InsuranceActivity.this.finish();
            }

            @Override
            public void onLoadFailed(CallInformation callInformation) {
                handleFailedTask(callInformation, true);
            }
        });
    }

    @Override
    protected void doLoad() {
        getCoverages();
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_ins_insurance;
    }

    /**
     * Nothing is saved here; coverages and the ID card survive only configuration changes, through
     * the non-configuration instance.
     */
    @Override
    protected void packInstanceState(Bundle outState) {
    }

    @Override
    protected void unpackInstanceState(Bundle inState) {
    }

    @Override
    protected Object packNonConfigurationInstance() {
        StorageContainer container = new StorageContainer();

        container.coverages = coverages;
        container.idCard = idCard;

        return container;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object dataContainer) {
        if (dataContainer != null) {
            StorageContainer container = (StorageContainer) dataContainer;
            coverages = container.coverages;
            idCard = container.idCard;

            // This flag lets isDataReady report ready without a fresh load.
            isDataUnpacked = true;
        }

        return isDataUnpacked;
    }

    @Override
    protected void setupBasicLayout() {
        //Set the title of the screen
        setTitle(BaseFeatureType.INSURANCE.getName(this));

        // Set up the views and their background colors
        mRoot = findViewById(R.id.wp_insuranceRoot);
        mRoot.setBackgroundColor(Session.getBackgroundColor());
        mContainer = findViewById(R.id.wp_insurance_container);
        mContainer.setBackgroundColor(Session.getBackgroundColor());
        mEmptyView = (TextView) findViewById(R.id.wp_noCoveragesView);
        mInsurancesView = (LinearLayout) findViewById(R.id.wp_coveragesList);
        loader = findViewById(R.id.wp_loading_dialog);
        loader.setBackgroundColor(Session.getBackgroundColor());
    }

    @Override
    protected void displayData() {
        // loader is assigned in setupBasicLayout, so that must run before displayData.
        loader.setVisibility(View.GONE);

        if (coverages.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        else {
            mContainer.setVisibility(View.VISIBLE);
            displayCoveragesList();
        }

        // Set for both outcomes, so an empty result also counts as displayed.
        areCoveragesDisplayed = true;
    }

    private void displayCoveragesList() {
        LayoutInflater inflater = getLayoutInflater();

        // Each coverage gets a freshly inflated card appended to the list; the final loop variable
        // lets each click listener capture its own coverage.
        for (final Coverage coverage : coverages) {
            CardView cardView = (CardView)inflater.inflate(R.layout.wp_ins_coverage_row, mInsurancesView, false);

            // Display coverage name
            ((TextView)cardView.findViewById(R.id.wp_coverageName)).setText(coverage.getDisplayName());

            // Display member number
            TextView memberNumber = (TextView)cardView.findViewById(R.id.wp_memberNumber);
            // The member ID fills the format placeholder in the localized member-number string.
            memberNumber.setText(String.format(getString(R.string.wp_insurance_memberId), coverage.getMemberID()));

            // Wire up launching a given coverage's details
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtil.viewPop(v);
                    // No card is passed, so the details screen fetches the card by coverage ID.
                    launchCoverageDetails(coverage, null);
                }
            });

            mInsurancesView.addView(cardView);
        }
    }

    private void launchCoverageDetails(Coverage coverage, IdCard idCard) {
        Intent intent = new Intent(this, CoverageDetailsActivity.class);
        intent.putExtra(CoverageDetailsActivity.EXTRA_COVERAGE_ID, coverage.getCoverageID());

        // NOTE: this will only be set if the entire process is starting at only one coverage
        if (idCard != null){
            intent.putExtra(CoverageDetailsActivity.EXTRA_COVERAGE_ID_CARD, idCard.getHtml());
        }

        startActivity(intent);
    }

    @Override
    protected boolean isDataDisplayed() {
        return areCoveragesDisplayed;
    }

    @Override
    protected boolean isDataReady() {
        return areCoveragesLoaded || isDataUnpacked;
    }

    public static Intent makeIntent(Context context, Alert alert){
        // The feature flag is checked for the alert's patient; when it is disabled, callers get
        // null instead of an intent and must handle that.
        boolean featureEnabled = Session.isFeatureEnabled("INSURANCEIDCARD", alert.getPatientIndex());

        if (!featureEnabled){
            return null;
        }

        return new Intent(context, InsuranceActivity.class);
    }
}
