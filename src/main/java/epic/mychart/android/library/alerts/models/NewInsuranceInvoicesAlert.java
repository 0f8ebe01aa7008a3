/*
 * Represents a server alert about new insurance invoices and keeps the account id read from the
 * DummyAlert's info. Tapping opens WebPremiumBillingActivity with the alert. The alert counts as
 * web only when the server does not support the premium billing feature.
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
import epic.mychart.android.library.api.alerts.IWPNewInsuranceInvoicesAlert;
import epic.mychart.android.library.premiumbilling.WebPremiumBillingActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;

public class NewInsuranceInvoicesAlert extends Alert implements IWPNewInsuranceInvoicesAlert {

    private String _account;

    public NewInsuranceInvoicesAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);

        _account = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.ACCOUNT);
    }

    @Override
    @Nullable
    public String getAccountId() {
        return _account;
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context context) {
        int numAlerts = getCount();
        String displayString = "";
        // The text stays empty only when there is exactly one alert and the account id is null or
        // whitespace; for 3 alerts the plural is built even without an account, which is passed as
        // it is.
        if(numAlerts != 1 || !StringUtils.isNullOrWhiteSpace(getAccountId())) {
            // numAlerts picks the plural form and is also the last format argument, after the
            // account id.
            displayString = context.getResources().getQuantityString(
                    R.plurals.wp_alert_newinsuranceinvoice, numAlerts, getAccountId(), numAlerts);
        }
        return displayString;
    }

    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        return WebPremiumBillingActivity.makeIntent(context, this);
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_premium_billing;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return BaseFeatureType.PREMIUM_BILLING.getBitmap();
    }

    @Override
    protected boolean isWebOnly() {
        return !BaseFeatureType.PREMIUM_BILLING.isServerSupported();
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
