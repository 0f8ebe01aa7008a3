package epic.mychart.android.library.api.alerts;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.alerts.AlertsService;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.GenericUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static entry points for reading patient alerts; the class cannot be instantiated.
 */
public final class WPAPIAlerts {
    /**
     * Holds each pending listener until all of its patients have answered; checkDoneLoading
     * removes it again.
     */
    private static final Set<AlertsManager.IPatientAlertListener> ALERT_LISTENERS = new HashSet<>();

    /**
     * A string that identifies when a patient's alerts need to be refreshed.
     * <p/>
     * This broadcast is only useful to those that are also using
     * {@link WPAPIAlerts#getAlertsForPatient(Context, IWPPatient, IWPAlertsCallback)},
     * or {@link WPAPIAlerts#getAlertsForPatients(Context, List, IWPAlertsCallback)}.
     *
     * @see android.content.BroadcastReceiver
     */
    public static final String PATIENT_ALERT_INVALIDATED = "WPAPIAlerts.Patient_Alert_Invalidated";


    /**
     * onAlertsFailed may be called once per patient, including synchronously for denied patients.
     * onAlertsReceived is called at most once per request, with the alerts of all allowed patients
     * combined.
     */
    public interface IWPAlertsCallback {
        /**
         * Called when a patient's alerts were updated.
         *
         * @param alerts the alerts.
         */
        void onAlertsReceived(List<IWPAlert> alerts);

        /**
         * Called when a patient's alerts could not be retrieved.
         *
         * @param error the error that occurred.
         */
        void onAlertsFailed(IWPPatient patient, WPError error);
    }

    private WPAPIAlerts() {
    }

    /**
     * Returns the access result for the patient's alerts.
     *
     * @param patient the patient to check.
     * @return the access result for the member's alerts.
     */
    public static WPAccessResult accessResultForAlerts(@NonNull final IWPPatient patient) {
        // Login is checked first, so NOT_AUTHENTICATED wins over MISSING_SECURITY.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!AlertsService.hasSecurityForAlerts(patient)) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Return the list of patient alerts.
     *
     * @param patient the patient to get the alert list for.
     */
    public static void getAlertsForPatient(@NonNull final Context context, @NonNull final IWPPatient patient, final IWPAlertsCallback callback) {
        getAlertsForPatients(context, Collections.singletonList(patient), callback);
    }

    /**
     * @param context  the context
     * @param patients the patients to get the alert lists for.
     */
    public static void getAlertsForPatients(@NonNull final Context context, @NonNull final List<IWPPatient> patients, final IWPAlertsCallback callback) {
        // Patients that pass the access check. The listener compares its answer count with this
        // list's size to know when every patient has replied.
        final List<IWPPatient> alertPatients = new LinkedList<>();
        for (final IWPPatient patient : patients) {
            WPAccessResult result = accessResultForAlerts(patient);
            if (result == WPAccessResult.ACCESS_ALLOWED) {
                alertPatients.add(patient);
            } else {
                // Denied patients are reported at once, before any fetch starts.
                if (result == WPAccessResult.MISSING_SECURITY) {
                    callback.onAlertsFailed(patient, new WPError("Invalid security access for patient", WPError.WPErrorType.MISSING_SECURITY));
                } else if (result == WPAccessResult.NOT_AUTHENTICATED) {
                    callback.onAlertsFailed(patient, new WPError("User not authenticated", WPError.WPErrorType.NOT_AUTHENTICATED));
                } else {
                    callback.onAlertsFailed(patient, new WPError("Invalid access for patient", WPError.WPErrorType.GENERIC_FAILURE));
                }
            }
        }

        // If no patient is allowed, nothing is requested and onAlertsReceived is never called.
        if (!alertPatients.isEmpty()) {
            final AlertsManager.IPatientAlertListener listener = new AlertsManager.IPatientAlertListener() {
                // Becomes true once any patient succeeds, and one success is enough to deliver the
                // combined list.
                private boolean _succeed = false;
                private final AtomicInteger _totalPatients = new AtomicInteger(0);

                @Override
                public void onAlertsUpdated(PatientAccess patient, List<Alert> alerts) {
                    _totalPatients.getAndIncrement();
                    _succeed = true;
                    checkDoneLoading();
                }

                @Override
                public void onAlertsFailed(PatientAccess patient) {
                    _totalPatients.getAndIncrement();
                    callback.onAlertsFailed(patient, new WPError("Failed to retrieve alerts", WPError.WPErrorType.GENERIC_FAILURE));
                    checkDoneLoading();
                }

                private void checkDoneLoading() {
                    // Only the last answer passes this check. For example, with 3 allowed
                    // patients, 2 updated and 1 failed, the failure is reported and then the
                    // cached alerts of all 3 are delivered.
                    if (_totalPatients.get() == alertPatients.size()) {
                        if (_succeed) {
                            List<IWPAlert> allAlerts = new ArrayList<>();
                            for (IWPPatient patient : alertPatients) {
                                // Each patient must be a PatientAccess, or this cast throws
                                // ClassCastException.
                                allAlerts.addAll(AlertsManager.getInstance().getCachedAlertsForPatient((PatientAccess) patient));
                            }
                            callback.onAlertsReceived(allAlerts);
                        }
                        // Unsubscribing and dropping the reference makes each listener serve
                        // exactly one request.
                        AlertsManager.getInstance().unsubscribeToPatientAlerts(this);
                        ALERT_LISTENERS.remove(this);
                    }
                }
            };

            // The listener is stored and subscribed before the update is requested, so no answer
            // can arrive before it is registered.
            ALERT_LISTENERS.add(listener);
            AlertsManager.getInstance().subscribeToPatientsAlerts(listener, alertPatients);
            AlertsManager.getInstance().requestUpdate(context, listener);
        }
    }


    /**
     * Gets the patient whose alerts were invalidated from an alerts broadcast.
     *
     * @param intent the intent in the broadcast.
     */
    @Nullable
    public static IWPPatient getPatientFromInvalidateBroadcast(final Intent intent) {
        return AlertsManager.getPatientFromBroadcastIntent(intent);
    }

    /**
     * Gets the activity intent for an alert.
     *
     * @param context the context to launch off of.
     * @param alert   the alert to get the activity intent for.
     * @return the activity intent.
     */
    @Nullable
    public static Intent getActivityIntent(@NonNull final Context context, @NonNull final IWPAlert alert) {
        // Only library Alert instances can build an intent; any other IWPAlert implementation gets
        // null.
        if (alert instanceof Alert) {
            return ((Alert) alert).getActivityIntent(context);
        } else {
            return null;
        }
    }
}
