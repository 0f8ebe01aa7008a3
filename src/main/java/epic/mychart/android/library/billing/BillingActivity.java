/*
 * Lists the patient's billing accounts as rows built from BillSummary objects and sends each row's
 * buttons to statements, recent payments or a payment screen. doLoad fetches the summaries through
 * BillingService, and displayData rebuilds the container with one inflated row per account.
 * Screens started for a result report back through onPostLoginActivityResult. After a payment, a
 * paperless change or viewed statements, it invalidates the alerts and clears the loaded and
 * displayed flags. The summaries survive configuration changes through the non-configuration
 * instance.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebPageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * The patient's billing accounts, each with what is due on it, and ways to its statements, its
 * recent payments and a payment. Paperless billing can be signed up for or cancelled from here.
 */
public class BillingActivity extends TitledMyChartActivity {

    /**
     * The billing accounts feature's security points. makeIntent builds no intent when none of them
     * is enabled for the patient.
     */
    public static final Set<String> SECURITY_POINTS = Collections.unmodifiableSet(BaseFeatureType.BILLING_ACCOUNTS_LIST.getSecurityPointStrings());

    // Request Codes
    private static final int REQUEST_CODE_PAPERLESS_SIGNUP = 3;
    /**
     * Each request code tells onPostLoginActivityResult which screen's result it is reading, so
     * the codes must stay distinct.
     */
    private static final int REQUEST_CODE_BILL_PAYMENT = 4;
    private static final int REQUEST_CODE_STATEMENTS = 5;

    /**
     * Set by doLoad or restored after a configuration change. displayData reads it without a null
     * check.
     */
    private ArrayList<BillSummary> _billSummaries;
    private boolean _isDataLoaded;
    private boolean _isDataDisplayed;

    private LinearLayout _container;
    private TextView _emptyView;
    private View _loadingView;

    /**
     * Returns null when the patient has none of the billing security points, so callers must check
     * for null.
     */
    static Intent makeIntent(Context context, int patientIndex) {
        // The patient index picks whose security points are checked.
        if (!Session.areAnyOfFeaturesEnabled(SECURITY_POINTS, patientIndex)) {
            return null;
        }
        return new Intent(context, BillingActivity.class);
    }

    //region MyChartActivity overrides

    @Override
    protected int layoutID() {
        return R.layout.wp_bil_billing;
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(this));
        findViewById(R.id.Billing_Root).setBackgroundColor(Session.getBackgroundColor());
        _container = (LinearLayout) findViewById(R.id.Billing_Container);
        _emptyView = (TextView) findViewById(R.id.Billing_EmptyView);
        _loadingView = findViewById(R.id.Billing_Loading);

        TextView paperlessButton = (TextView) findViewById(R.id.Billing_PaperlessButton);
        paperlessButton.setTextColor(Session.getTintColor());
        paperlessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so that a successful paperless change can trigger a reload.
                startActivityForResult(new Intent(BillingActivity.this, PaperlessSignupActivity.class), REQUEST_CODE_PAPERLESS_SIGNUP);
            }
        });
    }

    @Override
    protected void doLoad() {
        _loadingView.setVisibility(View.VISIBLE);
        BillingService.loadBillingSummaries(new BillingService.IOnBillingSummariesLoadListener() {
            @Override
            public void onBillingSummariesLoaded(ArrayList<BillSummary> billSummaries) {
                _billSummaries = billSummaries;
                _isDataLoaded = true;
                displayData();
            }

            @Override
            public void onBillingSummariesNotLoaded(CallInformation callInfo) {
                handleFailedTask(callInfo, true);
            }
        });
    }

    @Override
    protected void displayData() {
        _loadingView.setVisibility(View.GONE);
        // Old rows are removed first, so a reload does not add a second copy of each account.
        _container.removeAllViews();
        // An empty list shows the empty-state text and adds no rows.
        _emptyView.setVisibility(_billSummaries.isEmpty() ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = getLayoutInflater();
        for (BillSummary billSummary : _billSummaries) {
            _container.addView(makeAccountView(inflater, billSummary));
        }
        _isDataDisplayed = true;
    }

    @Override
    protected boolean isDataReady() {
        return _isDataLoaded;
    }

    @Override
    protected boolean isDataDisplayed() {
        return _isDataDisplayed;
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        super.onPostLoginActivityResult(requestCode, resultCode, data);

        // A payment, a paperless change or viewed statements change what is shown and the alerts,
        // so the accounts are loaded again when this screen starts again.
        boolean reload = false;
        // Each branch needs a non-null data intent. A result without data leaves reload false.
        if (requestCode == REQUEST_CODE_BILL_PAYMENT && data != null) {
            // The key matches the extra that BillPaymentActivity sets after a successful bill
            // payment.
            reload = data.getBooleanExtra("AccountPaymentMade", false);
        } else if (requestCode == REQUEST_CODE_PAPERLESS_SIGNUP && data != null) {
            // A paperless change counts only when the sign-up screen's own result code and its
            // success extra are both present.
            reload = resultCode == PaperlessSignupActivity.RESULT_CODE_PAPERLESS_SIGNUP && data.getBooleanExtra("PaperlessUpdateSuccess", false);
        } else if (requestCode == REQUEST_CODE_STATEMENTS && data != null) {
            String[] readIds = data.getStringArrayExtra("readIDs");
            // Reloads when at least one statement ID came back as read, for example two IDs. An
            // empty or missing array does not.
            reload = readIds != null && readIds.length > 0;
        }

        if (reload) {
            AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
            // Clearing both flags marks the summaries as stale for the next load.
            _isDataLoaded = false;
            _isDataDisplayed = false;
        }
    }

    @Override
    protected void packInstanceState(Bundle outState) {
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected Object packNonConfigurationInstance() {
        // The summaries are kept across a configuration change; null until loaded.
        return _billSummaries;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object state) {
        // As in the payment screen, only a non-null state sets the loaded flag.
        if (state != null) {
            _billSummaries = (ArrayList<BillSummary>) state;
            _isDataLoaded = true;
        }
        return _isDataLoaded;
    }

    //endregion

    //region Helper Methods

    private View makeAccountView(LayoutInflater inflater, final BillSummary billSummary) {
        // Inflated against the container for its layout params but not attached; displayData adds
        // it.
        View view = inflater.inflate(R.layout.wp_bil_account_row, _container, false);
        Account account = billSummary.getAccount();

        ((TextView) view.findViewById(R.id.AccountRow_PatientName)).setText(account.getPatientName());
        TextView serviceArea = (TextView) view.findViewById(R.id.AccountRow_ServiceArea);
        serviceArea.setText(account.getServiceAreaName());
        serviceArea.setTextColor(Session.getTintColor());
        ((TextView) view.findViewById(R.id.AccountRow_AccountNumber)).setText(BillingUtils.getAccountNumberText(this, account));

        TextView accountType = (TextView) view.findViewById(R.id.AccountRow_AccountType);
        // When the type is null, or getAccountTypeName gives 0 for it, the label is hidden instead
        // of showing blank text.
        int accountTypeName = billSummary.getBillingAccountType() == null ? 0 : BillingUtils.getAccountTypeName(billSummary.getBillingAccountType());
        if (accountTypeName != 0) {
            accountType.setText(accountTypeName);
        } else {
            accountType.setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.AccountRow_AmountDueLabel)).setText(BillingUtils.getAmountDueText(this, billSummary));
        TextView amountDue = (TextView) view.findViewById(R.id.AccountRow_AmountDue);
        amountDue.setText(GenericUtil.getFormattedCurrency(billSummary.getAmountDue()));
        amountDue.setTextColor(BillingUtils.getAmountTextColor(this, billSummary));

        TextView statementsButton = (TextView) view.findViewById(R.id.AccountRow_StatementsButton);
        statementsButton.setTextColor(Session.getTintColor());
        statementsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The statements and payments buttons both go through openAccountDetails; the flag
                // picks which screen opens.
                openAccountDetails(billSummary, true);
            }
        });

        TextView paymentsButton = (TextView) view.findViewById(R.id.AccountRow_PaymentsButton);
        paymentsButton.setTextColor(Session.getTintColor());
        paymentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccountDetails(billSummary, false);
            }
        });

        TextView payButton = (TextView) view.findViewById(R.id.AccountRow_PayButton);
        payButton.setTextColor(Session.getTintColor());
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The org's payment page when it has one, as for a visit's copay; else the app's own.
                Intent intent;
                if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.EXTERNALBILLINGPAGE) && WebPageService.isMobileOptimizedFeatureAvailable()) {
                    intent = WebBillPaymentActivity.makeBillPayIntent(BillingActivity.this, billSummary);
                } else {
                    intent = new Intent(BillingActivity.this, BillPaymentActivity.class);
                    // These are the extras BillPaymentActivity reads: the context as its ordinal,
                    // and the summary.
                    intent.putExtra(PaymentConfirmationActivity.PAYMENT_CONTEXT, BillingUtils.PaymentContext.BILL_PAYMENT.ordinal());
                    intent.putExtra(PaymentConfirmationActivity.SELECT_BILL, billSummary);
                }
                // Both paths use the same request code, so the web and native payment screens
                // report back the same way.
                startActivityForResult(intent, REQUEST_CODE_BILL_PAYMENT);
            }
        });
        return view;
    }

    /**
     * Loads the account's details, then shows its statements or its recent payments.
     */
    private void openAccountDetails(BillSummary billSummary, final boolean showStatements) {
        // The dialog is dismissed in both callbacks.
        showDialog("");
        // Asks for the plain IDs from the summary, the account's own service area and statements
        // from the newest. The type is sent as its server number.
        BillingService.loadBillingAccountDetails(new BillingService.IOnBillingAccountDetailsLoadListener() {
            @Override
            public void onBillingAccountDetailsLoaded(BillDetail billDetail) {
                dismissDialog();
                if (showStatements) {
                    // Statements open for a result so their read IDs come back. Recent payments
                    // return nothing and are started without one.
                    startActivityForResult(RecentStatementActivity.makeIntent(BillingActivity.this,
                            billDetail.getStatements().getObjectList(), billDetail.areUnviewableStatementsAvailable()),
                            REQUEST_CODE_STATEMENTS);
                } else {
                    startActivity(RecentPaymentsActivity.makeIntent(BillingActivity.this, billDetail.getRecentPayments()));
                }
            }

            @Override
            public void onBillingAccountDetailsNotLoaded(CallInformation callInfo) {
                dismissDialog();
                handleFailedTask(callInfo, false);
            }
        }, false, "000", 0, billSummary.getAccount().getId(), Integer.toString(billSummary.getBillingAccountType().getValue()));
    }

    //endregion
}
