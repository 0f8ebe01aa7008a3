/*
 * Wraps a DummyAlert as a scheduling-ticket alert. The ticket identifier is read only when the
 * TICKET_SCHEDULING 2017 feature is available. getActivityIntent checks the same flag, so the
 * ticket-specific intent is built only in sessions where the identifier was read. isWebOnly is
 * derived from three session checks in isActionable, whereas the other flags are constant.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPSchedulingTicketAlert;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebPageService;

/**
 * A class representing a scheduling ticket.
 */
public class SchedulingTicketAlert extends Alert implements IWPSchedulingTicketAlert {
    /**
     * Stays null unless TICKET_SCHEDULING was available when the constructor ran; it holds the
     * alert-info value under AlertInfoKey.KEY.
     */
    private String _ticketId;

    public SchedulingTicketAlert(@NonNull final DummyAlert alert) {
        super(alert);

        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.TICKET_SCHEDULING)) {
            _ticketId = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
        }
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull final Context context) {
        if(GenericUtil.isPatientSubject(getPatient())) {
            return context.getString(R.string.wp_alert_schedulingticket_pt, getPatient().getNickname());
        }
        else {
            return context.getString(R.string.wp_alert_schedulingticket);
        }
    }

    @Override
    public Intent getActivityIntent(@NonNull final Context context) {
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.TICKET_SCHEDULING)) {
            // Depends on the flag matching the constructor's check; if availability changed in
            // between, _ticketId may still be null here.
            return WebSchedulingActivity.makeTicketSchedulingIntent(context, _ticketId);
        }
        else {
            // Without the feature, the scheduling activity opens plainly, with no ticket extras.
            return new Intent(context, WebSchedulingActivity.class);
        }
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_appointments;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return BaseFeatureType.SCHEDULE_APPOINTMENT.getBitmap();
    }

    /**
     * Actionable only when all three hold: mobile-optimized pages are available, "MOBSCHED" is not
     * enabled for this patient, and "TKTSCHED" is enabled for this patient. Evaluation
     * short-circuits left to right.
     */
    private boolean isActionable() {
        return WebPageService.isMobileOptimizedFeatureAvailable() &&
               !Session.isFeatureEnabled("MOBSCHED", getPatientIndex()) &&
               Session.isFeatureEnabled("TKTSCHED", getPatientIndex());
    }

    @Override
    protected boolean isWebOnly() {
        // Web-only is the exact negation, so any one failed condition in isActionable marks the
        // alert web-only.
        return !isActionable();
    }

    @Override
    public boolean is2016PlusAlert() {
        return false;
    }

    @Override
    public boolean isBillingAlertType() {
        return false;
    }
}
