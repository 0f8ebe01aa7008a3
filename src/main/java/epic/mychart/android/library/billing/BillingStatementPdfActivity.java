/*
 * Hosts a BillingStatementPdfFragment that downloads and shows one billing statement as a PDF, and
 * marks the statement as viewed once the fragment reports a successful view. makeIntent packs the
 * Statement as a Parcelable extra, onCreateInitialize unpacks it, and setupBasicLayout hands it to
 * the fragment inside the wp_frame container. When the fragment calls OnViewedSuccessful, the
 * activity asks BillingService to record the viewed status. On success it sets
 * RESULT_CODE_DOCUMENT_VIEW_SUCCESS as its result, so a caller that started it for a result can
 * react. The base-class load and state hooks are left empty because the fragment does the loading.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.fragments.PdfViewerFragment;

/**
 * An Activity to show loading and displaying data for a billing statement.
 */
public class BillingStatementPdfActivity extends TitledMyChartActivity implements PdfViewerFragment.PdfViewListener {

    /**
     * Key for the Statement both in this activity's Intent extras and in the fragment's argument
     * Bundle, so the two uses must stay in step.
     */
    protected static final String EXTRAS_BILLING_STATEMENT = "epic.mychart.android.library.customactivities.WPPdfDisplayActivity#billingStatement";

    private Statement _billingStatement;

    BillingStatementPdfFragment _statementFrag;

    public static final int RESULT_CODE_DOCUMENT_VIEW_SUCCESS = 1;

    public static Intent makeIntent(Context context, Statement statement) {
        Intent intent = new Intent(context, BillingStatementPdfActivity.class);

        // A null statement leaves the extra out, so onCreateInitialize reads null and the fragment
        // gets no statement and loads nothing.
        if (statement != null) {
            intent.putExtra(EXTRAS_BILLING_STATEMENT, statement);
        }

        return intent;
    }

    @Override
    protected void onCreateInitialize(Bundle savedInstanceState) {
        super.onCreateInitialize(savedInstanceState);

        if (getIntent() != null) {
            _billingStatement = getIntent().getParcelableExtra(EXTRAS_BILLING_STATEMENT);
        }
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_activity_frame;
    }

    @Override
    protected void setupBasicLayout() {
        // Guards against adding a second fragment to wp_frame if this runs again on the same
        // instance.
        if (_statementFrag == null) {
            this._statementFrag = BillingStatementPdfFragment.getNewInstance(_billingStatement);
            FragmentTransaction fragmentTrans = this.getSupportFragmentManager().beginTransaction();
            fragmentTrans.add(R.id.wp_frame, _statementFrag);
            fragmentTrans.commit();
        }
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object nonConfigurationInstance) {
        return false;
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected void packInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected void doLoad() {

    }

    @Override
    protected boolean isDataReady() {
        return false;
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    @Override
    protected void displayData() {
    }

    /** Callback for the update of the statement's viewed status. */
    private BillingService.IOnStatementStatusUpdateListener _callback = new BillingService.IOnStatementStatusUpdateListener() {

        @Override
        public void onStatementViewedStatusUpdated() {
            // Only a successful status update sets a result; on failure the activity's result is
            // left unchanged.
            setResult(RESULT_CODE_DOCUMENT_VIEW_SUCCESS);
        }

        @Override
        public void onStatementViewedStatusUpdateFailed() {
            // no-op.
        }
    };

    @Override
    public void OnViewedSuccessful() {
        updateStatementViewedStatus();
    }

    /**
     * Sends a request to mark the Billing Statement as viewed for this user.
     */
    private void updateStatementViewedStatus() {
        BillingService.updateStatementViewedStatus(_billingStatement, _callback);
    }
}
