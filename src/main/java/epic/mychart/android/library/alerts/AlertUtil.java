package epic.mychart.android.library.alerts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.JumpToWebAlert;
import epic.mychart.android.library.alerts.models.NewFeatureAlert;
import epic.mychart.android.library.alerts.models.ProxyAccessExpirationAlert;
import epic.mychart.android.library.alerts.models.PushNotificationRegistrationAlert;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert.WPNewFeatureKey;
import epic.mychart.android.library.community.CommunityOnboardingActivity;
import epic.mychart.android.library.community.WebCommunityInitialConnectionActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ThisDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The alert factory: builds typed alerts from the server's raw alerts, and the alerts the app
 * makes itself (the types {@link AlertType} marks as app-only).
 */
public final class AlertUtil {

    private AlertUtil() {}

    /**
     * Builds a typed alert for each raw server alert, highest priority first. App-only types
     * cannot come from the server and are skipped.
     *
     * @return A new, modifiable list.
     */
    public static List<Alert> getAlerts(@NonNull Context context, @NonNull List<DummyAlert> dummyAlerts) {
        List<Alert> alerts = new ArrayList<>();
        for (DummyAlert dummyAlert : dummyAlerts) {
            AlertType type = dummyAlert.getAlertType();
            if (type == null) {
                type = AlertType.NONE;
            }
            if (type.getTypeInt() < 0 && type != AlertType.NONE) {
                continue;
            }
            Alert alert = type.createAlert(context, dummyAlert);
            if (alert != null) {
                alerts.add(alert);
            }
        }

        // A stable sort, so alerts of equal priority keep the server's order.
        Collections.sort(alerts, new Comparator<Alert>() {
            @Override
            public int compare(Alert a1, Alert a2) {
                return Integer.compare(a2.getPriority(), a1.getPriority());
            }
        });
        return alerts;
    }

    /**
     * Removes, in place, every alert that only the website can show (or that counts nothing).
     *
     * @return The indices of the patients whose alerts were removed.
     */
    @NonNull
    public static Set<Integer> removeWebOnlyAlerts(@NonNull List<Alert> alerts) {
        Set<Integer> patientIndices = new HashSet<>();
        Iterator<Alert> iterator = alerts.iterator();
        while (iterator.hasNext()) {
            Alert alert = iterator.next();
            if (alert.isWebOnlyOrNoCount()) {
                patientIndices.add(alert.getPatientIndex());
                iterator.remove();
            }
        }
        return patientIndices;
    }

    /**
     * Makes the single alert that stands for the removed web-only alerts of the named patients.
     */
    @NonNull
    public static Alert makeJumpToWebAlert(@NonNull Context context, @NonNull List<String> nicknames, int patientIndex) {
        return new JumpToWebAlert(TextUtils.join(", ", nicknames), nicknames.size(), patientIndex);
    }

    /**
     * Makes the alert telling that proxy access to the patient ends on the given date.
     */
    @NonNull
    public static Alert makeAccessExpirationAlert(int patientIndex, String dateString) {
        return new ProxyAccessExpirationAlert(patientIndex, dateString);
    }

    /**
     * Makes the alert asking the user to turn on push notifications.
     */
    @NonNull
    public static Alert makePushNotificationRegistrationAlert(int patientIndex) {
        return new PushNotificationRegistrationAlert(patientIndex);
    }

    /**
     * Whether the alert pointing to the given new feature should be shown: the server offers the
     * feature and the user has not yet read about it on this device, nor connected the accounts it
     * is about (which dismisses it).
     */
    public static boolean shouldAddNewFeatureAlert(@NonNull WPNewFeatureKey key) {
        switch (key) {
            case NewFeatureKeyHappyTogether:
                return Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)
                        && !ThisDevice.isNewFeatureAlreadyRead(String.valueOf(AuthenticateResponse.Available2017Features.H2G_ENABLED))
                        && Session.getCommunityConsentStatus() != CommunityUtil.CommunityConsentStatus.CommunityActive;
            default:
                return false;
        }
    }

    /**
     * Makes the alert pointing to the given new feature, for the user (patient index 0). Where the
     * user can link accounts, it starts the first connection; otherwise it tells about the feature.
     */
    @Nullable
    public static Alert makeNewFeatureAlert(@NonNull Context context, @NonNull WPNewFeatureKey key) {
        switch (key) {
            case NewFeatureKeyHappyTogether:
                return new NewFeatureAlert(context.getString(R.string.wp_alert_newfeature_happytogether),
                        R.drawable.wp_icon_careteam,
                        CommunityUtil.isCommunityManageMyAccountsFeatureAvailable() ? WebCommunityInitialConnectionActivity.makeIntent(context)
                                : CommunityOnboardingActivity.makeIntent(context, R.string.wp_community_onboarding_title_generic, 0),
                        0, key);
            default:
                return null;
        }
    }
}
