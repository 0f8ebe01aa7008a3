/*
 * Represents a server alert about new billing statements, reading the account id, statement date
 * and guarantor count from the DummyAlert in the constructor. getDisplayString chooses among a
 * multi-guarantor message, a per-account message with the statement date, and a generic fallback
 * text. getActivityIntent hands the alert to BillingUtils to build the billing launch intent.
 * isWebOnly switches to web content depending on billing support and the proxy context.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPNewBillingStatementsAlert;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * Alert about new billing statements.
 */
public class NewBillingStatementsAlert extends Alert implements IWPNewBillingStatementsAlert {

    /**
     * Stored as an int, so getGuarantorCount boxes it and never returns null; it is 1 when
     * GUARANTOR_COUNT is absent.
     */
    private int _guarantorCount;
    private String _account;
    private AlertFormattedDate _statementDate;

    /**
     * The constructor to be used when a dummy object comes in.
     */
    public NewBillingStatementsAlert(@NonNull Context context, @NonNull DummyAlert dummyAlert) {
        super (dummyAlert);

        _account = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.ACCOUNT);
        _statementDate = AlertFormattedDate.fromDummyAlert(context, dummyAlert);

        if (dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.GUARANTOR_COUNT) != null) {
            // Integer.valueOf throws NumberFormatException for a non-numeric value, and its result
            // is unboxed into the int field.
            _guarantorCount = Integer.valueOf(
                    dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.GUARANTOR_COUNT));
        } else {
            _guarantorCount = 1;
        }
    }

    @Override
    @Nullable
    public AlertFormattedDate getStatementDate() {
        return _statementDate;
    }

    @Nullable
    @Override
    public Integer getGuarantorCount() {
        return _guarantorCount;
    }

    @Override
    @Nullable
    public String getAccountId() {
        return _account;
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context context) {
        int numAlerts = this.getCount();
        String displayString;
        // && binds tighter than ||, so this reads as (account present and date present) or more
        // than one guarantor; a null account with 2 guarantors still reaches the multiguarantor
        // text.
        if (!StringUtil.isNullOrEmpty(getAccountId()) && getStatementDate() != null
                || getGuarantorCount() > 1) {
            if (getGuarantorCount() > 1) {
                displayString = context.getResources().getString(
                        R.string.wp_alerts_newstatement_multiguarantor,
                        Integer.toString(getGuarantorCount()), Integer.toString(numAlerts));
            } else {
                // For one guarantor with both account and date, the plural takes the date, then
                // the account, then the count.
                displayString = context.getResources().getQuantityString(
                        R.plurals.wp_alerts_newstatement, numAlerts, getStatementDate(),
                        getAccountId(), numAlerts);
            }
        } else {
            // Reached when there is one guarantor and either the account or the statement date is
            // missing, for example a null date.
            displayString = context.getResources().getString(R.string.wp_alerts_newstatement_2010);
        }

        return displayString;
    }

    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        return BillingUtils.makeBillingLaunchIntent(context, this);
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return BaseFeatureType.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_billing;
    }

    @Override
    protected boolean isWebOnly() {
        // If the billing MO doesn't support launching native billing and we're in a proxy context, show the web content.
        return !BillingUtils.isBillingMOAvailable() && Session.inProxyContext(getPatientIndex());
    }

    @Override
    public boolean is2016PlusAlert() {
        return false;
    }

    @Override
    public boolean isBillingAlertType() {
        return true;
    }
}
