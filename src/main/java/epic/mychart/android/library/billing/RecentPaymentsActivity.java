/*
 * Lists recent payments passed in through the intent as a parcelable list and binds them to a list
 * view with RecentPaymentListAdapter. makeIntent builds that intent, and onCreateInitialize reads
 * it and marks the data loaded. setupBasicLayout attaches the adapter with the list hidden, and
 * displayData reveals it. Across configuration changes the list is kept as the non-configuration
 * instance and restored from it.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;

/**
 * RecentPaymentsActivity is an Activity that lists recent payments.
 */
public class RecentPaymentsActivity extends TitledMyChartActivity {
    /**
     * Created in setUpPaymentAdapter and shown in displayData, so setupBasicLayout must run before
     * displayData.
     */
    private ListView _listView;
    private boolean _isDataDisplayed;
    private boolean _isDataLoaded;
    private ArrayList<RecentPayment> _paymentList;
    /**
     * Set only when unpackNonConfigurationInstance receives a non-null list, and never reset
     * afterwards.
     */
    private boolean _isStateRestored;

    public static final String PAYMENT_LIST = "PaymentList";

    @Override
    public void onCreateInitialize(Bundle savedInstanceState) {
        // Call through to super
        super.onCreateInitialize(savedInstanceState);

        // Get intent information
        Bundle extras = getIntent().getExtras();
        // Without extras the list stays null, yet the data is still reported as loaded.
        if (extras != null) {
            _paymentList = extras.getParcelableArrayList(PAYMENT_LIST);
        }

        // Indicate we're finished loading
        _isDataLoaded = true;
    }

    /**
     * Returns null when the list is null, so callers must check the result before starting it.
     */
    static public Intent makeIntent(Context context, ArrayList<RecentPayment> recentPaymentList) {
        Intent i = null;
        if (recentPaymentList != null) {
            i = new Intent(context, RecentPaymentsActivity.class);
            i.putExtra(RecentPaymentsActivity.PAYMENT_LIST, recentPaymentList);
        }

        return i;
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_bil_recent_payments;
    }

    /**
     * Loads the RecentPayment header list and binds it to a view.
     */
    private void setUpPaymentAdapter() {
        RecentPaymentListAdapter adapter = new RecentPaymentListAdapter(this,
                R.layout.wp_bil_recent_payment_list_item,
                _paymentList);

        // Bind to the controls
        _listView = (ListView) findViewById(R.id.RecentPayments_HeaderList);

        // Set adapter to the display
        _listView.setAdapter(adapter);
        // Hidden here so the list only appears once displayData runs.
        _listView.setVisibility(View.GONE);
    }

    @Override
    protected void doLoad() {
        // Nothing to do here.
    }

    @Override
    protected void packInstanceState(Bundle outState) {
        // Nothing to do here.
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
        // Nothing to do here.
    }

    @Override
    protected Object packNonConfigurationInstance() {
        // Hands the current list to the framework so it survives a configuration change without
        // being read from the intent again.
        return _paymentList;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object state) {
        // The cast is unchecked and relies on packNonConfigurationInstance having returned an
        // ArrayList of RecentPayment. It returns true only when a list was actually restored.
        if (state != null) {
            _paymentList = (ArrayList<RecentPayment>) state;
            _isStateRestored = true;
        }

        return _isStateRestored;
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(getString(R.string.wp_billing_recentpaymentstitle));

        findViewById(R.id.RecentPayments_Container).setBackgroundColor(Session.getBackgroundColor());

        setUpPaymentAdapter();
    }

    @Override
    protected void displayData() {
        // Make the list view visible
        _listView.setVisibility(View.VISIBLE);

        _isDataDisplayed = true;
    }

    @Override
    protected boolean isDataDisplayed() {
        return _isDataDisplayed;
    }

    @Override
    protected boolean isDataReady() {
        return _isDataLoaded;
    }
}
