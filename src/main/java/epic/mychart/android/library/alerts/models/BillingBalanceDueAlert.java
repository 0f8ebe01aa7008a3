/*
 * Models a billing balance-due alert whose constructor reads the amount due, the account and an
 * overdue marker from the server alert's info. getDisplayString chooses between the overdue and
 * the regular plural strings. Opening the alert always builds the billing launch intent. It counts
 * as web only when BillingUtils.isBillingMOAvailable() is false and the session is in proxy
 * context for this alert's patient index.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPBillingBalanceDueAlert;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * Model for billing balance due alerts.
 */
public class BillingBalanceDueAlert extends Alert implements IWPBillingBalanceDueAlert {

    private String _amountDue;
    private String _account;
    private Boolean _isOverdue;

    @Override @Nullable
    public String getBalanceDue(){
        return _amountDue;
    }

    @Nullable
    public boolean getIsOverdue(){ return _isOverdue; }

    @Override
    public String getAccountId() {
        return _account;
    }


    public BillingBalanceDueAlert(@NonNull DummyAlert dummyAlert){
        super(dummyAlert);
        _amountDue = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.AMOUNT_DUE);
        _account = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.ACCOUNT);
        // Overdue is true whenever the IS_OVERDUE value is present and non-empty, whatever its
        // text.
        _isOverdue = !StringUtil.isNullOrEmpty(dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.IS_OVERDUE));
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context context){
        final int result = getCount();
        String str = "";

        // The string stays empty only for a single alert that lacks its account or its balance.
        // For example, count 1 with no account gives an empty string, while count 2 with no
        // account still builds the plural string.
        if(!(result == 1 && (StringUtil.isNullOrEmpty(getAccountId()) || StringUtil.isNullOrEmpty(getBalanceDue())))){
            if (getIsOverdue()) {
                // The count is passed twice: once to pick the plural form and once as a format
                // argument after the balance and the account.
                str = StringUtil.getBidiQuantityStringFromResources(context, R.plurals.wp_alert_billingbalancedue_overdue, result, getBalanceDue(), getAccountId(), result);
            } else {
                str = StringUtil.getBidiQuantityStringFromResources(context, R.plurals.wp_alert_billingbalancedue, result, getBalanceDue(), getAccountId(), result);
            }
        }
        return  str;
    }

    public Intent getActivityIntent(@NonNull Context context){
        return BillingUtils.makeBillingLaunchIntent(context, this);
    }

    @Override
    public @Nullable Bitmap getBitmapIcon() {
        return BaseFeatureType.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_billing;
    }

    @Override
    protected boolean isWebOnly() {
        return !BillingUtils.isBillingMOAvailable() && Session.inProxyContext(getPatientIndex());
    }

    @Override
    public boolean is2016PlusAlert() {
        return true;
    }

    @Override
    public boolean isBillingAlertType() {
        return true;
    }
}
