package epic.mychart.android.library.springboard;

import android.util.SparseArray;

import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.campaigns.CampaignsService;
import epic.mychart.android.library.clinical.ClinicalService;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static service that manages all of the data sources for the PatientFragment on the Springboard.
 * This service holds the logic to cache care team, goal list and campaigns and to update any fragment subscribers.
 */
public final class PatientDataSourceService {

    /**
     * Per-patient caches keyed by patient index. A present key, even with an empty list, means
     * that piece has finished loading. Failures and disabled features store empty lists so the key
     * still appears.
     */
    private static final SparseArray<List<Provider>> _cachedCareTeams = new SparseArray<>();
    private static final SparseArray<List<Goal>> _cachedGoals = new SparseArray<>();
    private static final SparseArray<List<CampaignCard>> _cachedCampaigns = new SparseArray<>();

    /**
     * Listeners waiting for a patient's three caches to fill. A patient's list is removed as a
     * whole when they are notified, so each pending listener is called once.
     */
    private static final Map<Integer, List<IPatientDataSourceListener>> _pendingListeners = new ConcurrentHashMap<>();
    private static final SparseArray<List<OrganizationInfo>> _cachedFailedOrgsForCareTeam = new SparseArray<>();

    private PatientDataSourceService() {
    }

    /**
     * Called to load necessary clinical data (care team, goal list, campaigns) for the Springboard.
     */
    public static void loadClinicalDataForSpringboard(final int patientIndex, IPatientDataSourceListener listener) {
        // With all three cached, the listener is answered at once with isUpdate false and is never
        // added to the pending map.
        if (hasCachedCareTeam(patientIndex) && hasCachedGoals(patientIndex) && hasCachedCampaigns(patientIndex)) {
            //If we already have cached the data we need, just return the cached tiles.
            listener.onClinicalDataForSpringboardLoaded(getCachedGoals(patientIndex), getCachedCareTeam(patientIndex), getCachedCampaigns(patientIndex), getCachedFailedOrgsForCareTeam(patientIndex), false);
        } else {
            //As we don't have the data cached, fire the tasks to obtain them.
            //Make sure to first add our listener to the map if they aren't already in it (so we can update them later),
            // and then fire the care team and goal retrieval tasks only if the listener hadn't been there already.
            if (addListenerToMap(patientIndex, listener)) {
                // Care team and goals are requested whenever this listener was newly added, even
                // if another listener for the same patient is already waiting.
                if (!hasCachedCareTeam(patientIndex)) {
                    retrieveCareTeam(patientIndex);
                }
                if (!hasCachedGoals(patientIndex)) {
                    retrieveGoals(patientIndex);
                }
            }
            // Campaigns are requested on every call that lacks them, whether or not the listener
            // was just added.
            if (!hasCachedCampaigns(patientIndex)) {
                retrieveCampaigns(patientIndex);
            }
        }
    }

    /**
     * Every path ends in cacheCareTeam (success, failure or disabled feature), so the three-way
     * check in onUpdateListener can always be met. A failure caches empty lists.
     */
    private static void retrieveCareTeam(final int patientIndex) {
        //If the care team feature is enabled for the patient, retrieve it
        if (ClinicalService.isCareTeamFeatureEnabled(Session.getPatientAtIndex(patientIndex))) {
            ClinicalService.getProviders(patientIndex, new ClinicalService.IOnGetProviders() {
                @Override
                public void onGetCareTeam(List<Provider> providers, List<OrganizationInfo> failedOrgs) {
                    cacheCareTeam(patientIndex, providers, failedOrgs);
                }

                @Override
                public void onNotGetCareTeam() {
                    cacheCareTeam(patientIndex, Collections.<Provider>emptyList(), Collections.<OrganizationInfo>emptyList());
                }
            });
        } else {
            //Otherwise, cache an empty care team.
            cacheCareTeam(patientIndex, Collections.<Provider>emptyList(), Collections.<OrganizationInfo>emptyList());
        }
    }

    /**
     * As with the care team, every path caches a goal list, empty when the feature is off or the
     * call fails.
     */
    private static void retrieveGoals(final int patientIndex) {
        //If the goals feature is enabled for the patient, retrieve it
        if (ClinicalService.isGoalsFeatureEnabled(Session.getPatientAtIndex(patientIndex))) {
            ClinicalService.getGoals(patientIndex, "", new ClinicalService.IOnGetGoals() {
                @Override
                public void onGetGoals(List<Goal> goals, boolean fromCache) {
                    cacheGoals(patientIndex, goals, fromCache);
                }

                @Override
                public void onNotGetGoals() {
                    cacheGoals(patientIndex, Collections.<Goal>emptyList(), false);
                }
            });
        } else {
            //Otherwise, cache an empty goal list
            cacheGoals(patientIndex, Collections.<Goal>emptyList(), false);
        }
    }

    private static void retrieveCampaigns(final int patientIndex) {
        // When the campaigns server is unavailable, an empty list is cached at once so campaigns
        // never hold back the notification.
        if (CampaignsService.isCampaignsServerAvailable()) {
            CampaignsService.getCampaigns(patientIndex, new CampaignsService.IOnLoadCampaignsListener() {
                @Override
                public void onLoadCampaignsCompleted(List<CampaignCard> campaigns) {
                    cacheCampaigns(patientIndex, campaigns);
                }

                @Override
                public void onLoadCampaignsFailed() {
                    cacheCampaigns(patientIndex, Collections.<CampaignCard>emptyList());
                }
            });
        } else {
            cacheCampaigns(patientIndex, Collections.<CampaignCard>emptyList());
        }
    }

    /**
     * Synchronized on the class, so the cache methods and the notification they trigger run one at
     * a time. When logged out, nothing is stored and no listener is called; pending listeners stay
     * in the map.
     */
    private static synchronized void cacheCareTeam(int patientIndex, List<Provider> careTeam, List<OrganizationInfo> failedOrgs) {
        //Only ever store data if the user is still authenticated.
        if (GenericUtil.isLoggedIn()) {
            _cachedCareTeams.put(patientIndex, careTeam);
            // Failed orgs are stored beside the care team, so they are cached whenever this method
            // has cached a care team.
            _cachedFailedOrgsForCareTeam.put(patientIndex, failedOrgs);
            onUpdateListener(patientIndex);
        }
    }

    private static synchronized void cacheGoals(int patientIndex, List<Goal> goals, boolean fromCache) {
        //Only ever store data if the user is still authenticated.
        if (GenericUtil.isLoggedIn()) {
            _cachedGoals.put(patientIndex, goals);
            onUpdateListener(patientIndex);
        }
    }

    private static synchronized void cacheCampaigns(int patientIndex, List<CampaignCard> campaigns) {
        //Only ever store data if the user is still authenticated.
        if (GenericUtil.isLoggedIn()) {
            _cachedCampaigns.put(patientIndex, campaigns);
            onUpdateListener(patientIndex);
        }
    }

    /**
     * Returns true only if the listener was not already pending for this patient, judged by
     * equals. A duplicate is not added again.
     */
    private static boolean addListenerToMap(int patientIndex, IPatientDataSourceListener listener){
        if (_pendingListeners.get(patientIndex) == null){
            _pendingListeners.put(patientIndex, new ArrayList<IPatientDataSourceListener>());
        }
        for (IPatientDataSourceListener existingListener : _pendingListeners.get(patientIndex)) {
            if (listener.equals(existingListener)){
                //Listener is already in the map
                return false;
            }
        }
        _pendingListeners.get(patientIndex).add(listener);
        return true;
    }

    /**
     * Does nothing until care team, goals and campaigns are all cached. Then all pending listeners
     * for the patient are removed and called with isUpdate true.
     */
    private static void onUpdateListener(int patientIndex) {
        if (hasCachedCareTeam(patientIndex) && hasCachedGoals(patientIndex) && hasCachedCampaigns(patientIndex)) {
            List<IPatientDataSourceListener> listeners = _pendingListeners.remove(patientIndex);
            if (listeners != null) {
                for (IPatientDataSourceListener l : listeners) {
                    if (l != null) {
                        try {
                            l.onClinicalDataForSpringboardLoaded(getCachedGoals(patientIndex), getCachedCareTeam(patientIndex), getCachedCampaigns(patientIndex), getCachedFailedOrgsForCareTeam(patientIndex), true);
                        } catch (Exception e) {
                            //Failures in a single listener are ignored so the remaining listeners are still notified.
                        }
                    }
                }
            }
        }
    }

    private static boolean hasCachedCareTeam(int patientIndex) {
        // Key presence decides, not the stored value, so any stored entry counts as cached.
        return _cachedCareTeams.indexOfKey(patientIndex) >= 0;
    }

    private static boolean hasCachedGoals(int patientIndex) {
        return _cachedGoals.indexOfKey(patientIndex) >= 0;
    }

    private static boolean hasCachedFailedOrgsForCareTeam(int patientIndex) {
        return _cachedFailedOrgsForCareTeam.indexOfKey(patientIndex) >= 0;
    }

    private static boolean hasCachedCampaigns(int patientIndex) {
        return _cachedCampaigns.indexOfKey(patientIndex) >= 0;
    }

    /**
     * Returns null when nothing is cached for this patient. The other getters below behave the
     * same way.
     */
    private static List<Provider> getCachedCareTeam(int patientIndex) {
        return hasCachedCareTeam(patientIndex)
                ? _cachedCareTeams.get(patientIndex)
                : null;
    }

    private static List<Goal> getCachedGoals(int patientIndex) {
        return hasCachedGoals(patientIndex)
                ? _cachedGoals.get(patientIndex)
                : null;
    }

    private static List<OrganizationInfo> getCachedFailedOrgsForCareTeam(int patientIndex) {
        return hasCachedFailedOrgsForCareTeam(patientIndex)
                ? _cachedFailedOrgsForCareTeam.get(patientIndex)
                : null;
    }

    /**
     * Returns the stored list itself, not a copy; removeCampaignFromCache changes this same list.
     */
    public static List<CampaignCard> getCachedCampaigns(int patientIndex) {
        return hasCachedCampaigns(patientIndex)
                ? _cachedCampaigns.get(patientIndex)
                : null;
    }

    /**
     * Resets all the data maintained by this service.
     */
    public static void reset(){
        // Pending listeners are dropped along with the cached data.
        _pendingListeners.clear();
        _cachedCareTeams.clear();
        _cachedGoals.clear();
        _cachedCampaigns.clear();
        _cachedFailedOrgsForCareTeam.clear();
    }

    /**
     * Tries to remove the given campaign from the campaigns cache for the given patient.
     */
    public static void removeCampaignFromCache(int patientIndex, String campaignID) {
        List<CampaignCard> cachedCampaigns = getCachedCampaigns(patientIndex);

        if (cachedCampaigns != null) {
            Iterator<CampaignCard> iterator = cachedCampaigns.iterator();
            while (iterator.hasNext()) {
                CampaignCard card = iterator.next();
                if (card.getCampaignID().equals(campaignID)) {
                    // Removing through the list instead of the iterator works only because the
                    // loop breaks at once and the iterator is not used after the change. Only the
                    // first matching card is removed.
                    cachedCampaigns.remove(card);
                    break;
                }
            }
        }
    }

    /**
     * Clears the campaigns cache for the given patient.
     */
    public static void clearCampaignsCache(int patientIndex) {
        if (hasCachedCampaigns(patientIndex)) {
            // Dropping the key makes the next loadClinicalDataForSpringboard request campaigns
            // again.
            _cachedCampaigns.remove(patientIndex);
        }
    }

    public static void clearCareTeamCacheForAllPatients() {
        // Failed orgs are kept, but with no care team entry the next load requests the care team
        // again and overwrites them.
        _cachedCareTeams.clear();
    }

    public interface IPatientDataSourceListener{
        /**
         * Defines the actions to take when the Care Team, Goal List, and Campaigns have
         * been loaded. The model provides the information needed to generate the view representing
         * these features, and the boolean tells the listener whether this data came from the cache
         * on the initial request, or if this is an update that should replace the old view
         * representing this data.
         * @param goalList The new Goal List.
         * @param careTeam The new Care Team.
         * @param campaignsList The new Campaigns List.
         * @param failedOrgsForCareTeam The organizations for which the Care Team could not be loaded.
         * @param isUpdate True if this is an "update" call (replace the prior View) - False if this is a "initial load" call.
         */
        void onClinicalDataForSpringboardLoaded(List<Goal> goalList, List<Provider> careTeam, List<CampaignCard> campaignsList, List<OrganizationInfo> failedOrgsForCareTeam, boolean isUpdate);
    }

}
