/*
 * Represents a server alert about new billing letters, reading the account id and the guarantor
 * count from the DummyAlert's info in the constructor. getDisplayString uses those two values to
 * pick either a multi-guarantor message or a per-account plural. The alert has no in-app
 * destination and is marked web only and billing-related.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPNewBillingLettersAlert;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * Alert about new billing letters.
 */
public class NewBillingLettersAlert extends Alert implements IWPNewBillingLettersAlert {

    private String _account;
    private Integer _guarantorCount;

    public NewBillingLettersAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);

        _account = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.ACCOUNT);

        if (dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.GUARANTOR_COUNT) != null) {
            // Integer.valueOf throws NumberFormatException when the stored value is not a decimal
            // integer, so a malformed count fails construction.
            _guarantorCount = Integer.valueOf(
                    dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.GUARANTOR_COUNT));
        } else {
            _guarantorCount = 1;
        }
    }

    @Override
    @Nullable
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
        String displayString = "";
        // An empty account id yields the empty string, even when there are several guarantors.
        if (!StringUtil.isNullOrEmpty(getAccountId()) && getGuarantorCount() != null) {
            // With more than one guarantor the account is not named: a guarantor count of 3 with 2
            // alerts fills the multiguarantor string with "3" and "2".
            if (getGuarantorCount() > 1) {
                displayString = context.getResources().getString(
                        R.string.wp_alert_newbillingletter_multiguarantor,
                        Integer.toString(getGuarantorCount()), Integer.toString(numAlerts));
            } else {
                // A single guarantor names the account; numAlerts both picks the plural form and
                // fills the last argument.
                displayString = context.getResources().getQuantityString(
                        R.plurals.wp_alert_newbillingletter, numAlerts, getAccountId(), numAlerts);
            }
        }

        return displayString;
    }

    @Override
    @Nullable
    public Bitmap getBitmapIcon() {
        return BaseFeatureType.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        // No native screen is opened; isWebOnly returns true for this alert.
        return null;
    }

    @Override
    public int getIconDrawableRes() {
        return 0;
    }

    @Override
    public boolean is2016PlusAlert() {
        return true;
    }

    @Override
    public boolean isBillingAlertType() {
        return true;
    }

    @Override
    protected boolean isWebOnly() {
        return true;
    }
}
