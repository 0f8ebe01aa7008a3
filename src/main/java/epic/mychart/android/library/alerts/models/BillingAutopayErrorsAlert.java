/*
 * Builds a billing autopay error alert from the server alert's info values, reading the account
 * and a guarantor count. It turns them into a plural display string and a billing launch intent.
 * The alert is marked as needing the 2016 alerts service and as a billing alert. It counts as web
 * only while BillingUtils.isBillingMOAvailable() is false.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPBillingAutopayErrorsAlert;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.springboard.BaseFeatureType;

/**
 * A model for billing autopay errors
 */
public class BillingAutopayErrorsAlert extends Alert implements IWPBillingAutopayErrorsAlert {

    private String _account;
    private Integer _guarantorCount;

    public BillingAutopayErrorsAlert(@NonNull DummyAlert dummyAlert){
        super(dummyAlert);
        _account = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.ACCOUNT);
        // The guarantor count arrives as text, and Integer.valueOf throws NumberFormatException
        // for null as well as for non-numeric text, so both cases reach the catch below.
        String guarantorCount = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.GUARANTOR_COUNT);
        try {
            _guarantorCount = Integer.valueOf(guarantorCount);
        } catch (NumberFormatException e) {
            // Missing or malformed count falls back to one guarantor
            _guarantorCount = 1;
        }
    }

    @Override @Nullable
    public String getAccountId(){
        return _account;
    }

    @Override
    public Integer getGuarantorCount() {
        return _guarantorCount;
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context){
        final int result = getCount();
        String str = "";

        // A null or blank account id leaves the display string empty; otherwise the count picks
        // the plural form, and the account and guarantor count fill its arguments.
        if(!StringUtils.isNullOrWhiteSpace(getAccountId()) && getGuarantorCount() != null){
            str = context.getResources().getQuantityString(R.plurals.wp_alert_billingautopayerror, result, getAccountId(), getGuarantorCount());
        }
        return  str;
    }

    public Intent getActivityIntent(@NonNull Context context){
        Intent intent = null;
        // When billing is not available no intent is built, and null is returned.
        if(BillingUtils.isBillingMOAvailable()) {
            intent = BillingUtils.makeBillingLaunchIntent(context, this);
        }
        return intent;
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
        return !BillingUtils.isBillingMOAvailable();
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
