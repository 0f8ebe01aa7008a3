package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPUpdateNotificationPreferencesAlert;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An AlertItem for when the user needs to update their notification preferences.
 */
public class UpdateNotificationPreferencesAlert extends Alert implements IWPUpdateNotificationPreferencesAlert {
    /**
     * Causes are matched as whole, case-sensitive tokens, so these must equal the server's cause
     * names exactly.
     */
    private static final String CONTACT_INFO_REVIEW_STRING = "contactInfo";
    private static final String COMMUNICATION_PREFERENCES_NEED_REVIEW_STRING = "commPrefs";
    /**
     * "^" is a regex anchor, so it is always passed through Pattern.quote before splitting.
     */
    private static final String CAUSES_DELIMITER = "^";
    private String _email;
    private String _phone;
    private boolean _contactInfoNeedsReview;
    private boolean _communicationPreferencesNeedReview;

    /**
     * Constructs an Update Notification Preferences Alert.
     * @param dummyAlert The newly-instantiated dummy alert for this alert.
     */
    public UpdateNotificationPreferencesAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
        _email = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.EMAIL);
        _phone = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.PHONE);
        // Runs after the email and phone are read; when the causes value is absent, both review
        // flags keep their default of false.
        parseAlertCauses(dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NotificationPreferencesCauses));
    }

    /**
     * Gets the android studio drawable resource id that represents this alert icon that will appear when the alert is displayed.
     * @return The int value of the drawable that should be found with getApplicationContext().getResources().getDrawable(int RESOURCE);
     */
    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_accountsettings;
    }

    /**
     * Gets the bitmap image specifically set for this alert. This alert has no bitmap, so it always returns null.
     * @return null
     */
    @Override
    public Bitmap getBitmapIcon() {
        return null;
    }

    /**
     * Gets the string that will be displayed when this alert is visible in the alert list.
     * @param context The application context where this alerts string will be displayed.
     * @return The string that will be visible
     */
    @Nullable
    @Override
    public String getDisplayString(@NonNull Context context) {
        return context.getString(R.string.wp_alert_update_notification_preferences);
    }

    /**
     * Gets the Intent that should be launched when this Alert is touched by the user.
     * @param context The application context where this alerts string will be displayed.
     * @return The intent that should be launched or null if nothing should be done when this Alert is touched by the user.
     */
    @Nullable
    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        return NotificationPreferencesActivity.makeIntent(context, this);
    }

    /**
     * Gets the email found in the alert, or null if no email was sent via the alert attributes
     */
    @Override
    @Nullable
    public String getEmail() {
        return _email;
    }

    /**
     * Gets the phone number found in the alert, or null if no phone number was sent via the alert attributes
     */
    @Override
    @Nullable
    public String getPhoneNumber() {
        return _phone;
    }

    /**
     * Whether or not this alert is a 2016 alert. For in-context objects, it will always return true.
     */
    @Override
    public boolean is2016PlusAlert() {
        return true;
    }

    /**
     * Whether or not this alert is associated with a billing alert. For in-context objects, it will always return false.
     */
    @Override
    public boolean isBillingAlertType() {
        return false;
    }

    /**
     * Whether or not this alert is web-only (this determines whether or not the alert will be displayed).
     * Returns true if updating notification preferences isn't available, or if only the comm preferences need review.
     */
    @Override
    protected boolean isWebOnly() {
        // Decision order: feature unavailable means hidden; contact info shows the alert even if
        // comm preferences are also flagged; comm preferences alone mean web-only.
        if (!DeviceService.isUpdateNotificationPreferencesAvailable()) {
            return true;
        }

        // Contact info takes priority over comm preferences.
        if (_contactInfoNeedsReview) {
            return false;
        }

        // Comm preferences alone are treated as web-only.
        if (_communicationPreferencesNeedReview) {
            return true;
        }

        // Neither cause flagged, including an empty causes string, still shows the alert in the
        // app.
        return false;
    }

    /**
     * Parse into a list of causes (typically, Contact Info and/or Comm Preferences) using the delimiter ^
     * @param causes A String of causes separated by the ^ delimiter
     */
    private void parseAlertCauses(String causes) {
        // Null, empty or whitespace-only input leaves both flags false.
        if (StringUtils.isNullOrWhiteSpace(causes)) {
            return;
        }

        // Without quoting, "^" would match only the start of input and never split. Example:
        // "contactInfo^commPrefs" gives ["contactInfo", "commPrefs"]. Tokens are not trimmed, so "
        // commPrefs" would not match; duplicates are harmless.
        List<String> alertCauses = Arrays.asList(causes.split(Pattern.quote(CAUSES_DELIMITER)));

        _contactInfoNeedsReview = alertCauses.contains(CONTACT_INFO_REVIEW_STRING);
        _communicationPreferencesNeedReview = alertCauses.contains(COMMUNICATION_PREFERENCES_NEED_REVIEW_STRING);
    }
}
