package epic.mychart.android.library.alerts;

import android.content.Context;
import android.support.annotation.NonNull;

import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.VisitSummaryAlert;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.general.AccessStatus;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Crypto;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Secrets;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.Storage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A static class for loading patient alerts from the alerts web service
 */
public final class AlertsService {

    public interface IPatientsAlertsCallback {
        void onAlertsLoadSuccess(List<Alert> alerts);
        void onAlertsLoadFailed(IWPPatient patient, CallInformation callInfo);
    }

    private AlertsService() {}

    /**
     * Returns whether or not a user has security to see alerts for the given patient.
     */
    public static boolean hasSecurityForAlerts(IWPPatient patient) {
        return Session.isFeatureEnabled("ALERTS", patient);
    }

    /**
     * Loads the alerts for all given patients, one patient after another.
     * @param patients The users whose alerts should be returned.
     * @param callback A callback to pass the alerts to.  Alerts may be empty, if all is well.
     */
    public static void loadPatientsAlerts(@NonNull final Context context, List<IWPPatient> patients, final IPatientsAlertsCallback callback) {
        // Copies the patients into a LinkedList so the queue can be used up by removing from the
        // front. The caller's list is left unchanged.
        List<IWPPatient> patientsLoadQueue = new LinkedList<>(patients);
        List<Alert> alertsList = new ArrayList<>();
        loadNextPatientsAlerts(context, patientsLoadQueue, alertsList, false, callback);
    }

    /**
     * Loads one patient at a time, and each next request starts only from the previous request's
     * callback. Requests never overlap, and alerts are added in patient order. loadSucceeded turns
     * true once any patient loads, and the combined success callback fires once, at the end.
     */
    private static void loadNextPatientsAlerts(@NonNull final Context context, final List<IWPPatient> patients, final List<Alert> loadedAlerts, final boolean loadSucceeded, final IPatientsAlertsCallback callback) {
        if (patients.size() > 0) {
            final IWPPatient patient = patients.remove(0);
            AlertsService.loadPatientAlerts(context, patient, new IPatientsAlertsCallback() {
                @Override
                public void onAlertsLoadSuccess(List<Alert> alerts) {
                    loadedAlerts.addAll(alerts);
                    loadNextPatientsAlerts(context, patients, loadedAlerts, true, callback);
                }

                @Override
                public void onAlertsLoadFailed(IWPPatient failedPatient, CallInformation callInfo) {
                    // Reports the patient taken from the queue, not the one handed to this failure
                    // callback.
                    callback.onAlertsLoadFailed(patient, callInfo);
                    // Passes on the earlier success flag, so one failed patient does not cancel
                    // the success of patients loaded before it.
                    loadNextPatientsAlerts(context, patients, loadedAlerts, loadSucceeded, callback);
                }
            });
        } else {
            // An empty patient list, or one where every load failed, ends with no success
            // callback.
            if (loadSucceeded) {
                callback.onAlertsLoadSuccess(loadedAlerts);
            }
        }
    }

    /**
     * Loads a single patient's alerts and delivers them to a callback once finished.
     * @param context context
     * @param patient The user whose alerts should be returned.
     * @param callback A callback to pass the alerts to.  Alerts may be empty, if all is well.
     */
    public static void loadPatientAlerts(@NonNull final Context context, final IWPPatient patient, final IPatientsAlertsCallback callback) {
        CustomAsyncTask<ObjectList<DummyAlert>> service = new CustomAsyncTask<>(
                new IAsyncListener<ObjectList<DummyAlert>>() {
                    /**
                     * @see IAsyncListener#onTaskCompleted(Object)
                     */
                    @Override
                    public void onTaskCompleted(ObjectList<DummyAlert> alerts) {
                        callback.onAlertsLoadSuccess(processAlerts(context, alerts, patient));
                    }

                    /**
                     * @see IAsyncListener#onTaskFailed(CallInformation)
                     */
                    @Override
                    public void onTaskFailed(CallInformation callInfo) {
                        // A failure flagged to suppress warnings is passed on too, with its flag:
                        // loadNextPatientsAlerts waits on this callback to request the remaining
                        // patients.
                        if (callback != null)
                        {
                            callback.onAlertsLoadFailed(patient, callInfo);
                        }
                    }
                });

        // The namespace has to be set before getList starts the request.
        if (is2016AlertsEnabled()) {
            service.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        }
        service.setRequiresTicket(true);
        // The request is scoped to this patient's session index.
        service.getList("alerts", null, DummyAlert.class, "Alert", Session.getPatientIndex(patient), true);
    }

    /**
     * Determines if the 2016 alerts service is available.
     *
     * @return {@code true} if 2016 alerts are available.
     */
    public static boolean is2016AlertsEnabled() {
        return Session.isFeatureAvailable2016(AuthenticateResponse.Available2016Features.ALERTS);
    }

    /**
     * Creates new alert objects and adds the locally generated alerts.
     *
     * @param context   The application context.
     * @param alerts    The alerts to process.
     * @return  A list of patient alerts that are appropriate to display to a user.
     */
    private static List<Alert> processAlerts(Context context, ObjectList<DummyAlert> alerts, IWPPatient patient) {
        // A null server result is replaced with an empty list, so AlertUtil still gets to build
        // its alerts.
        List<Alert> myAlertList = AlertUtil.getAlerts(context, alerts == null ? new ArrayList<DummyAlert>() : createAlertsFromServer(alerts, Session.getPatientIndex(patient)));

        // Drop alerts that need the 2016 alerts service when it isn't available.
        if(!is2016AlertsEnabled()){
            filter2016PlusAlerts(myAlertList);
        }

        // Without the 2018 recent-encounter feature, visit-summary alerts already recorded as
        // viewed on this device are removed.
        if(!Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.RECENT_ENCOUNTER_ALERT)) {
            myAlertList = removeViewedVisitSummaryAlerts(myAlertList, patient);
        }

        // The expiration alert goes in at index 0. For the main patient, the new-feature alert
        // added next also goes in at index 0, so it ends up ahead of this one.
        addProxyAccessExpirationAlert(context, Session.getPatientIndex(patient), myAlertList);

        // Only addNewFeatureAlerts for main patient
        if (Session.getPatientIndex(patient) == 0) {
            addNewFeatureAlerts(myAlertList, context);
        }

        return myAlertList;
    }

    /**
     * Sets the patient index for each server alert.
     */
    private static List<DummyAlert> createAlertsFromServer(ObjectList<DummyAlert> list, int patientIndex){
        // Each server alert gets the patient index, so getPatient on the alert resolves to this
        // patient.
        ArrayList<DummyAlert> alertList = list.getObjectList();
        setPatientIndexForAlerts(patientIndex, alertList);
        return alertList;
    }

    private static void setPatientIndexForAlerts(int patientIndex, Iterable<? extends DummyAlert> alertList){
        for (DummyAlert alert : alertList) {
            alert.setPatientIndex(patientIndex);
        }
    }

    private static void addProxyAccessExpirationAlert(Context context, int patientIndex, List<Alert> filteredAlerts){
        PatientAccess access = Session.getPatientAtIndex(patientIndex);

        //Show access expiration warning
        if (access != null && access.getStatus().equals(AccessStatus.ACTIVEWARN)){
            final String expirationDate = access.getProxyExpirationDate(context);
            // Inserted at the front so it is listed before the server alerts.
            filteredAlerts.add(0, AlertUtil.makeAccessExpirationAlert(patientIndex, expirationDate));
        }
    }

    private static void filter2016PlusAlerts(List<Alert> alerts) {
        // Walks backwards so that removing index i does not shift the elements still to be
        // checked.
        for(int i = alerts.size()-1; i >= 0; i--){
            if(alerts.get(i).is2016PlusAlert()){
                alerts.remove(i);
            }
        }
    }

    private static void addNewFeatureAlerts(List<Alert> alerts, Context context){
        if(AlertUtil.shouldAddNewFeatureAlert(IWPNewFeatureAlert.WPNewFeatureKey.NewFeatureKeyHappyTogether)){
            Alert alert = AlertUtil.makeNewFeatureAlert(context, IWPNewFeatureAlert.WPNewFeatureKey.NewFeatureKeyHappyTogether);
            if(alert != null){
                alerts.add(0, alert);
            }
        }
    }

    private static List<Alert> removeViewedVisitSummaryAlerts(List<Alert> alerts, IWPPatient patient){
        // The key combines server org, user and patient account, so viewed state is kept
        // separately for each of these. The key string is encrypted before use.
        final String prefKey = Crypto.encrypt(Session.getServer().getOrgId() +"-" + Session.getUserWprId() + "-" + patient.getAccountId() + "-AVS_Alert_Viewed", Secrets.SCRAMBLE_KEY);
        Set<String> storedDAT = Storage.getApplicationHashSet(prefKey);
        // If nothing has been stored, nothing has been marked viewed. The list is returned as is,
        // and storage is not rewritten.
        if(storedDAT.isEmpty()){

            //No AVS alerts to remove.
            return alerts;

        } else {
            Set<String> recentVisitsInStorage = new HashSet<>();

            //Keep the Recent encounters that we haven't seen in our stored DAT list yet.  Also, let's remove
            //any DATs that are in storedDAT but not in serviceDAt, since they'll only keep growing...
            List<Alert> alertsNotYetViewed = new LinkedList<>();
            for(Alert alert : alerts) {
                if(alert.getAlertType() == AlertType.RECENT_ENCOUNTER) { //If this is a visit-summary alert...
                    // Assumes every RECENT_ENCOUNTER alert is a VisitSummaryAlert.
                    VisitSummaryAlert visitAlert = (VisitSummaryAlert) alert;
                    String dat = visitAlert.getVisitDAT();
                    if(!storedDAT.contains(dat)){
                        alertsNotYetViewed.add(alert);
                    } else {
                        recentVisitsInStorage.add(dat);
                    }
                } else {
                    alertsNotYetViewed.add(alert);
                }
            }
            // Rewrites the stored set so it holds only DATs that still match a current alert.
            // Visits the server no longer returns drop out, so the set does not keep growing.
            Storage.setApplicationStringSet(prefKey, recentVisitsInStorage);

            return alertsNotYetViewed;
        }
    }
}
