/*
 * Wraps a DummyAlert as a video-visit alert. The constructor extracts a formatted date, provider
 * name, appointment key, remote organization data, and two flags taken from the description value.
 * getDisplayString and getActivityIntent check the cross-organization flag first and handle that
 * case separately. Other alerts follow an on-demand, today-or-later text path, and their intent
 * depends on a count of one. The count accessor is exposed publicly, reading the base _count field
 * directly.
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
import epic.mychart.android.library.api.alerts.IWPTelemedicineAlert;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.appointments.FutureAppointmentActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * Class representing an alert for a video visit
 */

public class TelemedicineAlert extends Alert implements IWPTelemedicineAlert  {
    /**
     * Built from the DummyAlert in the constructor; the display paths require it to be non-null.
     */
    private AlertFormattedDate _date;
    private String _providerName;
    /**
     * Holds the alert-info value under AlertInfoKey.KEY and is passed to FutureAppointmentActivity
     * as the appointment ID.
     */
    private String _csn;
    /**
     * True only when the description equals "ondemand" exactly.
     */
    private boolean _isOnDemand;
    /**
     * True only when the description equals "xorg"; it cannot be true together with _isOnDemand,
     * because both compare the same string.
     */
    private boolean _isXOrg;
    private String _remoteOrgId;
    private String _remoteOrgName;
    private final String onDemandDescriptionString = "ondemand";
    private final String xOrgDescriptionString = "xorg";

    /**
     * Creates an instance of TelemedicineAlert based on a DummyAlert object.
     *
     * @param alert DummyAlert object that has been deserialized from Json.
     */
    public TelemedicineAlert(@NonNull final Context context, @NonNull final DummyAlert alert) {
        super(alert);
        _date = AlertFormattedDate.fromDummyAlert(context, alert);
        _providerName = alert.getAlertInfo().getProviderName();
        _csn = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);

        String descriptionString = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.DESCRIPTION);
        // equals is called on the constant, so a null description yields false for both flags
        // instead of throwing.
        _isOnDemand = onDemandDescriptionString.equals(descriptionString);
        _isXOrg = xOrgDescriptionString.equals(descriptionString);
        _remoteOrgName = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.VIDEO_VISIT_REMOTE_ORGANIZATION_NAME);
        _remoteOrgId = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.VIDEO_VISIT_REMOTE_ORGANIZATION_ID);
    }

    /**
     * Returns the date of the appointment.
     * @return The date of the appointment.
     */
    @Nullable
    public IWPFormattedDate getAppointmentDate() {
        return _date;
    }

    /**
     * Returns the provider with whom the appointment is scheduled.
     * @return The provider with whom the appointment is scheduled.
     */
    public String getProviderName() {
        return _providerName;
    }

    /**
     * Returns the ID of the appointment.
     * @return The ID of the appointment.
     */
    public String getAppointmentId() { return _csn; }

    @NonNull
    @Override
    public String getDisplayString(@NonNull final Context context) {
        // The cross-organization case takes precedence and ignores the date, provider and
        // on-demand flag entirely.
        if (_isXOrg) {
            String orgNameText;
            String noOrgNameText;
            // TelemedicineUtil.isXorgFeatureAvailable selects between the enabled and disabled
            // string pairs. Both strings of the chosen pair are formatted before the organization
            // name is checked.
            if (TelemedicineUtil.isXorgFeatureAvailable()) {
                noOrgNameText = context.getString(R.string.wp_alert_cross_org_telemedicine_no_org_name);
                orgNameText = context.getString(R.string.wp_alert_cross_org_telemedicine, _remoteOrgName);
            }
            else {
                noOrgNameText = context.getString(R.string.wp_alert_cross_org_disabled_telemedicine_no_org_name);
                orgNameText = context.getString(R.string.wp_alert_cross_org_disabled_telemedicine, _remoteOrgName);
            }

            // A null, empty or whitespace-only organization name selects the variant that does not
            // include a name.
            if (StringUtils.isNullOrWhiteSpace(_remoteOrgName)) {
                return noOrgNameText;
            }
            return orgNameText;
        }

        // A null date or an empty provider name skips every branch and leads to the empty string
        // at the end.
        if (getAppointmentDate() != null && !StringUtil.isNullOrEmpty(getProviderName())) {
            if (GenericUtil.isPatientSubject(getPatient())) {
                // On-demand visits omit the date and time and show only the nickname and provider.
                if (_isOnDemand){
                    return context.getString(R.string.wp_alert_telemedicine_pt_ondemand, getPatient().getNickname(), getProviderName());
                }
                // An appointment today shows only the time. A later appointment shows both the
                // date and the time.
                if (getAppointmentDate().isToday()) {
                    return context.getString(R.string.wp_alert_telemedicine_pt_today, getPatient().getNickname(), getAppointmentDate().getFormattedTime(), getProviderName());
                } else {
                    return context.getString(R.string.wp_alert_telemedicine_pt, getPatient().getNickname(), getAppointmentDate().getFormattedDate(), getAppointmentDate().getFormattedTime(), getProviderName());
                }
            } else {
                if (_isOnDemand){
                    return context.getString(R.string.wp_alert_telemedicine_ondemand, getProviderName());
                }
                if (getAppointmentDate().isToday()) {
                    return context.getString(R.string.wp_alert_telemedicine_today, getAppointmentDate().getFormattedTime(), getProviderName());
                } else {
                    return context.getString(R.string.wp_alert_telemedicine, getAppointmentDate().getFormattedDate(), getAppointmentDate().getFormattedTime(), getProviderName());
                }
            }
        }
        // The empty string is returned when either the date or the provider name is missing.
        return "";
    }

    @Override
    public Intent getActivityIntent(@NonNull final Context context) {
        if (_isXOrg) {
            if (TelemedicineUtil.isXorgFeatureAvailable()) {
                // Opens the appointment with the remote organization ID and the two boolean
                // arguments as given; the patient index is not passed on this path.
                return FutureAppointmentActivity.makeIntent(context, getAppointmentId(), false, _remoteOrgId,true);
            }
            else {
                // When the cross-organization feature is unavailable, the alert has no
                // destination.
                return null;
            }
        }
        Intent intent = null;
        // A count of exactly 1 targets the specific appointment; the list is used for other counts
        // or when that makeIntent returns null.
        if (getCount() == 1) {
            intent = FutureAppointmentActivity.makeIntent(context, getPatientIndex(), getAppointmentId());
        }
        if (intent == null) {
            intent = AppointmentsActivity.makeIntent(context, getPatientIndex());
        }
        return intent;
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

    /**
     * Returns the base _count field directly.
     */
    public int getCount() { return _count; }

    public boolean isXOrg() {
        return _isXOrg;
    }

    @Override
    public boolean is2016PlusAlert() {
        return true;
    }

    @Override
    public boolean isBillingAlertType() {
        return false;
    }

    @Override
    protected boolean isWebOnly() {
        return false;
    }
}
