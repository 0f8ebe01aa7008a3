/*
 * Shows a billing account's recent statements, which either arrive in the launching intent or are
 * fetched through BillingService, and opens a PDF viewer for the chosen statement. onCreate
 * unpacks the extras, then doLoad either starts the service call, whose result reaches _callback,
 * or processes the passed list straight away. processLoadedStatements then either opens the only
 * statement at once or builds the list adapter, and sets the flag that isDataReady reports. When
 * the viewer returns result code 1, the statement is marked viewed and its bill number is
 * collected in _readIDs. finish() hands those numbers back to the caller as "readIDs".
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * An Activity which displays a list of recent statements
 */
public class RecentStatementActivity extends TitledMyChartActivity {

    // Extras
    public static final String HASUNVIEWABLESTATMENTS = "HasUnviewableStatements";
    /**
     * STATEMENTS and HASUNVIEWABLESTATMENTS are written by the list-based makeIntent;
     * SHOULDLOADSTATEMENTSFROMWEB, ENCRYPTEDACCOUNTID and ENCRYPTEDACCOUNTIDTYPE decide and feed
     * the account-based path.
     */
    public static final String STATEMENTS = "Statements";
    public static final String SHOULDLOADSTATEMENTSFROMWEB = "ShouldLoadStatementsFromWeb";
    public static final String ENCRYPTEDACCOUNTID = "AccountID";
    public static final String ENCRYPTEDACCOUNTIDTYPE = "AccountIdType";

    // Request Codes
    public static final int REQUEST_CODE_VIEW_DOCUMENT = 1;

    // Dependencies
    private final Set<String> _readIDs = new HashSet<>();
    /**
     * Set in onCreate; decides whether doLoad calls the service or uses the statements passed in.
     */
    private boolean _shouldLoadFromWeb;
    private String _encryptedAccountID;
    private String _encryptedAccountType;
    private RecentStatementListAdapter _adapter;
    private String _billingAccountID;
    /**
     * Copied from the first statement; setupBasicLayout compares it with PB to decide detail
     * security.
     */
    private BillSummary.BillingAccountType _billingAccountType;
    private ArrayList<Statement> _statementList;
    private boolean _hasUnviewableStatements;
    /**
     * True unless the account is PB and the PBSTMTDTL feature is off for the user; passed to the
     * adapter and used to decide whether a single statement opens directly.
     */
    private boolean _hasStatementDetailSecurity;
    /**
     * Index of the statement last sent to the viewer; updateStatementViewed marks this entry, so
     * it must match the statement actually opened.
     */
    private int _statementIndex;
    private Statement _currentStatement;
    /**
     * Set at the end of processLoadedStatements and displayStatementListAdapter; returned by
     * isDataReady.
     */
    private boolean _isDataLoaded;

    // The callback for the async task
    private BillingService.IOnBillingAccountDetailsLoadListener _callback = new BillingService.IOnBillingAccountDetailsLoadListener() {

        @Override
        public void onBillingAccountDetailsLoaded(BillDetail billDetail) {

            // The fetched list replaces whatever onCreate may have set.
            _statementList = billDetail.getStatements().getObjectList();

            _hasUnviewableStatements = billDetail.areUnviewableStatementsAvailable();

            // Process the returned statements
            if (_statementList != null) {
                if (_statementList.size() > 0) {
                    // Account ID and type are taken from the first statement only, as in onCreate.
                    _billingAccountID = _statementList.get(0).getAccountId();
                    _billingAccountType = _statementList.get(0).getAccountType();

                    if (_billingAccountID == null || _billingAccountType == null) {
                        // handleFailedTask is called without a return, so processLoadedStatements
                        // below still runs.
                        handleFailedTask(null, true);
                    }
                }

                processLoadedStatements();

            } else {
                handleFailedTask(null, true);
            }
        }

        @Override
        public void onBillingAccountDetailsNotLoaded(CallInformation callInfo) {
            handleFailedTask(callInfo, true);
        }

    };

    //region MyChartActivity overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unpack the intent parameters
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            // Defaults to false, so an intent without this extra uses the statements passed in the
            // bundle.
            _shouldLoadFromWeb = bundle.getBoolean(SHOULDLOADSTATEMENTSFROMWEB, false);

            if (_shouldLoadFromWeb) {
                _encryptedAccountID = bundle.getString(ENCRYPTEDACCOUNTID);
                _encryptedAccountType = bundle.getString(ENCRYPTEDACCOUNTIDTYPE);
            } else {
                // May be null when the extra is absent, in which case the account ID and type stay
                // null.
                _statementList = bundle.getParcelableArrayList(STATEMENTS);
                _hasUnviewableStatements = bundle.getBoolean(HASUNVIEWABLESTATMENTS);

                if (_statementList != null && _statementList.size() > 0) {
                    _billingAccountID = _statementList.get(0).getAccountId();
                    _billingAccountType = _statementList.get(0).getAccountType();
                }
            }
        }
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_bil_recent_statements;
    }

    @Override
    protected void doLoad() {

        if (_shouldLoadFromWeb) {
            // The result arrives in _callback, which fills _statementList and then calls
            // processLoadedStatements.
            BillingService.loadBillingAccountDetails(_callback, true, "000", 0, _encryptedAccountID, _encryptedAccountType);
        } else {
            if (_billingAccountID == null || _billingAccountType == null) {
                handleFailedTask(null, true);
            }

            // Runs even after handleFailedTask above, since there is no return.
            processLoadedStatements();
        }
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onPostLoginActivityResult(requestCode, resultCode, resultIntent);

        // Only results from the statement viewer are handled here.
        if (requestCode == REQUEST_CODE_VIEW_DOCUMENT) {
            // Result code 1 = The statement was viewed.
            if (resultCode == 1) {
                updateStatementViewed();
            } else {
                onFinishedViewingStatement();
            }
        }
    }

    @Override
    protected void setupBasicLayout() {
        // Set the title
        setTitle(getString(R.string.wp_billing_recentstatementstitle));

        // Set the background color
        findViewById(R.id.RecentStatements_Container).setBackgroundColor(Session.getBackgroundColor());

        // Defaults to true; only PB accounts are checked against the PBSTMTDTL feature.
        _hasStatementDetailSecurity = true;
        if (_billingAccountType == BillSummary.BillingAccountType.PB) {
            if (!Session.isFeatureEnabled("PBSTMTDTL", Session.getUserAccess())) {
                _hasStatementDetailSecurity = false;
            }
        }
    }

    @Override
    protected void displayData() {
        // Refreshes rows only in list mode, when the adapter exists and there is at least one
        // statement.
        if (_statementList.size() > 0) {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected boolean isDataReady() {
        return _isDataLoaded;
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    @Override
    protected void packInstanceState(Bundle outState) {

    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object object) {
        return false;
    }

    //endregion

    //region Other Overrides

    @Override
    public void finish() {
        Intent result = getIntent();
        // The set is copied to an array because the result extra is a String array; the launching
        // intent is reused as the result with RESULT_OK.
        String[] ids = _readIDs.toArray(new String[_readIDs.size()]);
        result.putExtra("readIDs", ids);
        setResult(RESULT_OK, result);
        super.finish();
    }

    //endregion

    //region Helper Methods
    private void processLoadedStatements() {

        // User has PBSTMTDTL. Skip straight to the PDF, unless there are unviewable statements
        if (_statementList.size() == 1 && !_hasUnviewableStatements && _hasStatementDetailSecurity) {
            // Example: one statement, no unviewable ones and detail security on opens the PDF
            // directly with index 0; two statements, or security off, builds the list instead.
            _statementIndex = 0;
            _currentStatement = _statementList.get(0);
        }
        // Otherwise, display the statements as a list.
        else {
            displayStatementListAdapter(_hasStatementDetailSecurity);
        }

        if (_hasUnviewableStatements) {
            // The notice about further statements is shown in either branch whenever unviewable
            // statements exist.
            TextView unviewableMsg = (TextView) findViewById(R.id.RecentStatements_NonPDFAvailable);
            unviewableMsg.setVisibility(View.VISIBLE);
            unviewableMsg.setText(R.string.wp_billing_morewebstatements);
        }

        // Same condition as above, checked again so the notice is set up before the viewer is
        // launched.
        if (_statementList.size() == 1 && !_hasUnviewableStatements && _hasStatementDetailSecurity) {
            showStatement(_currentStatement);
        }

        _isDataLoaded = true;
    }

    private void showStatement(Statement statement) {
        Intent intent = BillingStatementPdfActivity.makeIntent(this, statement);
        // The viewer's result returns through onPostLoginActivityResult under
        // REQUEST_CODE_VIEW_DOCUMENT.
        startActivityForResult(intent, REQUEST_CODE_VIEW_DOCUMENT);
    }

    // Updates statement and adapter to indicate that the statement was viewed
    private void updateStatementViewed() {
        if (_statementList != null) {
            // Relies on _statementIndex being set, to 0 for the direct path or to the tapped
            // position for the list.
            _statementList.get(_statementIndex).setViewed(true);

            if (_readIDs != null) {
                _readIDs.add(_statementList.get(_statementIndex).getBillNumber());
            }
        }

        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        }

        // Called after marking, so a single-statement screen still closes after a viewed
        // statement.
        onFinishedViewingStatement();
    }

    // Called when the user is done viewing a statement.
    private void onFinishedViewingStatement() {
        // If we have one statement and no unviewable statements, we came directly from PDF and can close this activity now
        if (_statementList != null && _statementList.size() == 1 && !_hasUnviewableStatements) {
            finish();
        }
    }

    private void displayStatementListAdapter(boolean hasStatementDetailSecurity) {
        // The adapter is given the same list object, so setViewed changes show after
        // notifyDataSetChanged.
        _adapter = new RecentStatementListAdapter(this, R.layout.wp_bil_recent_statement_list_item, _statementList, hasStatementDetailSecurity);
        ListView statementList = (ListView) findViewById(R.id.RecentStatments_HeaderList);
        statementList.setAdapter(_adapter);
        statementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions map directly to list indexes because the adapter is built from
                // _statementList.
                _statementIndex = position;
                _currentStatement = _statementList.get(position);
                showStatement(_currentStatement);
            }
        });

        _isDataLoaded = true;
    }

    /**
     * Account-based launch: statements are fetched in doLoad using the given account ID and type.
     */
    public static Intent makeIntent(Context context, String accountID, String accountType) {
        Intent intent = new Intent(context, RecentStatementActivity.class);

        intent.putExtra(SHOULDLOADSTATEMENTSFROMWEB, true);
        intent.putExtra(ENCRYPTEDACCOUNTID, accountID);
        intent.putExtra(ENCRYPTEDACCOUNTIDTYPE, accountType);

        return intent;
    }

    /**
     * List-based launch: statements are parcelled into the intent and no service call is made.
     */
    public static Intent makeIntent(Context context, ArrayList<Statement> statements, boolean hasUnviewableStatements) {
        Intent intent = new Intent(context, RecentStatementActivity.class);

        intent.putExtra(SHOULDLOADSTATEMENTSFROMWEB, false);
        intent.putExtra(STATEMENTS, statements);
        intent.putExtra(HASUNVIEWABLESTATMENTS, hasUnviewableStatements);

        return intent;
    }

    public static Intent makeIntent(Context context, Alert alert) {
        // Not implemented
        return null;
    }

    //endregion

}
