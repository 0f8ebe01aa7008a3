package epic.mychart.android.library.alerts;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.api.alerts.WPAPIAlerts;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps the alerts of each patient of the session, loads them when asked and tells the
 * subscribed listeners. A patient's alerts stay cached until they are invalidated; each
 * invalidation is broadcast locally as {@link WPAPIAlerts#PATIENT_ALERT_INVALIDATED}.
 * Used on the main thread only.
 */
public final class AlertsManager {

    private static final String EXTRA_PATIENT_INDEX = "WPAPIAlerts.PatientIndex";

    private static final AlertsManager INSTANCE = new AlertsManager();

    /**
     * Notified once for each subscribed patient whose alerts were requested.
     */
    public interface IPatientAlertListener {
        void onAlertsUpdated(PatientAccess patient, List<Alert> alerts);

        void onAlertsFailed(PatientAccess patient);
    }

    //region State

    /** Valid alerts by patient index, in index order. */
    private final Map<Integer, List<Alert>> _cache = new TreeMap<>();
    /** Patient indices whose alerts are being loaded. */
    private final Set<Integer> _loading = new HashSet<>();
    /** Patient indices invalidated while loading; their load result is passed on but not kept. */
    private final Set<Integer> _invalidatedWhileLoading = new HashSet<>();
    /** Subscribers, with the patient indices they follow (null: every patient). */
    private final Map<IPatientAlertListener, Set<Integer>> _subscribers = new LinkedHashMap<>();
    /** App-made alert types the user dismissed during this login. */
    private final Set<AlertType> _dismissedLocalTypes = EnumSet.noneOf(AlertType.class);
    /** Changed at each reset, so loads started for an earlier login are ignored. */
    private int _generation;

    //endregion

    private AlertsManager() {}

    public static AlertsManager getInstance() {
        return INSTANCE;
    }

    //region Subscriptions

    /**
     * Subscribes the listener to the alerts of every patient.
     */
    public void subscribeToPatientAlerts(@NonNull IPatientAlertListener listener) {
        _subscribers.put(listener, null);
    }

    /**
     * Subscribes the listener to the alerts of one patient, in addition to any it follows.
     */
    public void subscribeToPatientAlerts(@NonNull IPatientAlertListener listener, @Nullable PatientAccess patient) {
        if (patient == null) {
            return;
        }
        List<IWPPatient> patients = new ArrayList<>();
        patients.add(patient);
        subscribeToPatientsAlerts(listener, patients);
    }

    /**
     * Subscribes the listener to the alerts of the given patients, in addition to any it follows.
     */
    public void subscribeToPatientsAlerts(@NonNull IPatientAlertListener listener, @NonNull List<IWPPatient> patients) {
        if (_subscribers.containsKey(listener) && _subscribers.get(listener) == null) {
            // Already follows every patient.
            return;
        }
        Set<Integer> indices = _subscribers.get(listener);
        if (indices == null) {
            indices = new HashSet<>();
        }
        for (IWPPatient patient : patients) {
            int index = Session.getPatientIndex(patient);
            if (index >= 0) {
                indices.add(index);
            }
        }
        _subscribers.put(listener, indices);
    }

    public void unsubscribeToPatientAlerts(@NonNull IPatientAlertListener listener) {
        _subscribers.remove(listener);
    }

    //endregion

    //region Loading

    /**
     * Gives the listener the alerts of each patient it is subscribed to: cached alerts at once,
     * the others once they are loaded. A patient already being loaded is not loaded again; the
     * listener hears of it when that load ends.
     */
    public void requestUpdate(@NonNull Context context, @NonNull IPatientAlertListener listener) {
        if (!_subscribers.containsKey(listener)) {
            return;
        }
        for (int index : getSubscribedIndices(listener)) {
            PatientAccess patient = Session.getPatientAtIndex(index);
            if (patient == null) {
                continue;
            }
            if (_cache.containsKey(index)) {
                listener.onAlertsUpdated(patient, new ArrayList<>(_cache.get(index)));
            } else if (!_loading.contains(index)) {
                loadPatientAlerts(context, patient, index);
            }
        }
    }

    private void loadPatientAlerts(@NonNull Context context, @NonNull final PatientAccess patient, final int index) {
        if (!AlertsService.hasSecurityForAlerts(patient)) {
            // Without alerts security there is nothing to load, only the app's own alerts.
            List<Alert> alerts = new ArrayList<>();
            addLocalAlerts(index, alerts);
            _cache.put(index, alerts);
            notifyUpdated(index, patient, alerts);
            return;
        }

        final int generation = _generation;
        _loading.add(index);
        AlertsService.loadPatientAlerts(context.getApplicationContext(), patient, new AlertsService.IPatientsAlertsCallback() {
            @Override
            public void onAlertsLoadSuccess(List<Alert> alerts) {
                if (generation != _generation) {
                    return;
                }
                _loading.remove(index);
                List<Alert> patientAlerts = new ArrayList<>(alerts);
                addLocalAlerts(index, patientAlerts);
                if (!_invalidatedWhileLoading.remove(index)) {
                    _cache.put(index, patientAlerts);
                }
                notifyUpdated(index, patient, patientAlerts);
            }

            @Override
            public void onAlertsLoadFailed(IWPPatient failedPatient, CallInformation callInfo) {
                if (generation != _generation) {
                    return;
                }
                _loading.remove(index);
                _invalidatedWhileLoading.remove(index);
                notifyFailed(index, patient);
            }
        });
    }

    /**
     * Adds the alerts the app makes itself. The push notification prompt goes to the user
     * (patient 0) while push notifications are off on this device.
     */
    private void addLocalAlerts(int index, List<Alert> alerts) {
        if (index == 0
                && !_dismissedLocalTypes.contains(AlertType.PUSH_NOTIFICATION_REGISTRATION)
                && AlertsService.is2016AlertsEnabled()
                && DeviceService.isPnFeatureAvailable()
                && Device.getPnStatusFromStorage() == Device.PnStatus.OFF) {
            alerts.add(0, AlertUtil.makePushNotificationRegistrationAlert(index));
        }
    }

    private void notifyUpdated(int index, PatientAccess patient, List<Alert> alerts) {
        // Listeners may unsubscribe while being told, so a copy is walked.
        for (IPatientAlertListener listener : new ArrayList<>(_subscribers.keySet())) {
            if (_subscribers.containsKey(listener) && getSubscribedIndices(listener).contains(index)) {
                listener.onAlertsUpdated(patient, new ArrayList<>(alerts));
            }
        }
    }

    private void notifyFailed(int index, PatientAccess patient) {
        for (IPatientAlertListener listener : new ArrayList<>(_subscribers.keySet())) {
            if (_subscribers.containsKey(listener) && getSubscribedIndices(listener).contains(index)) {
                listener.onAlertsFailed(patient);
            }
        }
    }

    private Set<Integer> getSubscribedIndices(IPatientAlertListener listener) {
        Set<Integer> indices = _subscribers.get(listener);
        if (indices != null) {
            return new HashSet<>(indices);
        }
        Set<Integer> all = new HashSet<>();
        for (int i = 0; i < Session.getPatientCount(); i++) {
            all.add(i);
        }
        return all;
    }

    public boolean isLoadingAlerts() {
        return !_loading.isEmpty();
    }

    public boolean isLoadingAlerts(Context context) {
        return isLoadingAlerts();
    }

    //endregion

    //region Cache

    /**
     * Returns a new list of the cached alerts of every patient, in patient order.
     */
    @NonNull
    public List<Alert> getAllCachedAlerts() {
        List<Alert> alerts = new ArrayList<>();
        for (List<Alert> patientAlerts : _cache.values()) {
            alerts.addAll(patientAlerts);
        }
        return alerts;
    }

    /**
     * Returns a new list of the patient's cached alerts; empty if none are cached.
     */
    @NonNull
    public List<Alert> getCachedAlertsForPatient(@Nullable PatientAccess patient) {
        if (patient == null) {
            return new ArrayList<>();
        }
        List<Alert> alerts = _cache.get(Session.getPatientIndex(patient));
        return alerts == null ? new ArrayList<Alert>() : new ArrayList<>(alerts);
    }

    /**
     * Drops the patient's cached alerts, so the next request loads them again, and broadcasts
     * the invalidation.
     */
    public void invalidateAlertsForPatient(@NonNull Context context, @Nullable PatientAccess patient) {
        if (patient == null) {
            return;
        }
        int index = Session.getPatientIndex(patient);
        if (index < 0) {
            return;
        }
        invalidateAlertsForIndex(context, index);
    }

    public void invalidateAlertsForAllPatients(@NonNull Context context) {
        for (int i = 0; i < Session.getPatientCount(); i++) {
            invalidateAlertsForIndex(context, i);
        }
    }

    private void invalidateAlertsForIndex(Context context, int index) {
        _cache.remove(index);
        if (_loading.contains(index)) {
            _invalidatedWhileLoading.add(index);
        }
        Intent intent = new Intent(WPAPIAlerts.PATIENT_ALERT_INVALIDATED);
        intent.putExtra(EXTRA_PATIENT_INDEX, index);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Removes the app-made alerts of the given type and keeps them from coming back during this
     * login. These alerts concern the user, whichever patient was shown when dismissed.
     */
    public void dismissLocalAlertType(@NonNull Context context, @Nullable PatientAccess patient, @NonNull AlertType alertType) {
        _dismissedLocalTypes.add(alertType);
        for (List<Alert> alerts : _cache.values()) {
            Iterator<Alert> iterator = alerts.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getAlertType() == alertType) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Forgets every cached alert, running load and dismissal; called when a login
     * starts.
     */
    public void resetAlertsServiceManager() {
        _generation++;
        _cache.clear();
        _loading.clear();
        _invalidatedWhileLoading.clear();
        _dismissedLocalTypes.clear();
    }

    /**
     * Returns the patient whose alerts an invalidation broadcast is about, or null.
     */
    @Nullable
    public static IWPPatient getPatientFromBroadcastIntent(@Nullable Intent intent) {
        if (intent == null) {
            return null;
        }
        return Session.getPatientAtIndex(intent.getIntExtra(EXTRA_PATIENT_INDEX, -1));
    }

    //endregion
}
