/*
 * Builds a visit-summary alert from a DummyAlert's info values and supplies its icon, list text
 * and tap target. The constructor reads the key, visit type, formatted date and provider name
 * once, and the getters hand those stored values back. Both getDisplayString and getActivityIntent
 * branch on getCount(): one alert describes a single visit, while several show only a count.
 * Tapping opens that visit's after-visit summary when there is one alert with a non-empty key;
 * otherwise it opens the appointments list for the alert's patient index.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPVisitSummaryAlert;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.StringUtil;

public class VisitSummaryAlert extends Alert implements IWPVisitSummaryAlert {
    private String _visitDAT;
    private String _providerName;
    private String _visitType;
    private AlertFormattedDate _visitDate;

    /**
     * The context is used only to build the formatted visit date; the remaining fields are copied
     * straight from the alert info.
     */
    public VisitSummaryAlert(@NonNull Context ctx, @NonNull DummyAlert dumbAlert) {
        super(dumbAlert);
        _visitDAT = dumbAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
        _visitType = dumbAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.VISIT_TYPE);
        _visitDate = AlertFormattedDate.fromDummyAlert(ctx, dumbAlert, true);
        _providerName = dumbAlert.getAlertInfo().getProviderName();
    }

    @Override
    protected boolean isWebOnly() {
        //always allow the alert; if a single visit summary can't be opened, we go to the appointments list
        return false;
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_appointments;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return BaseFeatureType.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context ctx) {
        // With one alert but no visit date, the text is empty, because every single-visit format
        // string takes the date as an argument.
        if (getCount() == 1) {
            if (this.getVisitDate() == null) {
                return "";
            }
            // When the alert concerns a patient subject, the patient's nickname leads the text. A
            // null or whitespace provider name chooses the string variant that has no provider
            // slot.
            if (GenericUtil.isPatientSubject(getPatient())) {
                return StringUtils.isNullOrWhiteSpace(getProviderName()) ? ctx.getString(R.string.wp_alert_visitsummary_pt_no_provider, getPatient().getNickname(), getVisitDate()) : ctx.getString(R.string.wp_alert_visitsummary_pt, getPatient().getNickname(), getProviderName(), getVisitDate());
            }
            return StringUtils.isNullOrWhiteSpace(getProviderName()) ? ctx.getString(R.string.wp_alert_visitsummary_no_provider, getVisitDate()) : ctx.getString(R.string.wp_alert_visitsummary, getProviderName(), getVisitDate());
        }
        if (GenericUtil.isPatientSubject(getPatient())) {
            // The count is passed as text, so for example a count of 3 fills the format string
            // with "3".
            return ctx.getString(R.string.wp_alert_visitsummary_pt_multiple, getPatient().getNickname(), String.valueOf(getCount()));
        }
        return ctx.getString(R.string.wp_alert_visitsummary_multiple, String.valueOf(getCount()));
    }

    @Override
    public Intent getActivityIntent(@NonNull Context ctx) {
        Intent intent = null;
        // Both checks must pass, since the after-visit summary needs the key of exactly one visit.
        if (getCount() == 1 && !StringUtil.isNullOrEmpty(getVisitDAT())) {
            OrganizationInfo info = new OrganizationInfo();
            // The organization is marked as not external, and the flag is passed as the string
            // "false".
            info.setIsExternal(String.valueOf(false));
            intent = AppointmentAfterVisitSummaryActivity.makeIntent(ctx, getVisitDAT(), info);
        }
        // The intent is still null if the single-visit checks failed or makeIntent returned null,
        // so tapping falls back to the appointments list for this alert's patient index.
        if (intent == null) {
            return AppointmentsActivity.makeIntent(ctx, getPatientIndex());
        }
        return intent;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 2016 Getters
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String getVisitDAT() {
        return _visitDAT;
    }

    @Override
    public IWPFormattedDate getVisitDate() {
        return _visitDate;
    }

    @Override
    public String getProviderName() {
        return _providerName;
    }

    @Override
    public String getVisitType() {
        return _visitType;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Abstract Members
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean is2016PlusAlert() {
        return true;
    }

    @Override
    public boolean isBillingAlertType() {
        return false;
    }
}
