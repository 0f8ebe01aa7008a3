package epic.mychart.android.library.api.springboard;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.clinical.ClinicalService;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.PatientCareTeamFragment;
import epic.mychart.android.library.utilities.GenericUtil;

import java.util.List;

/**
 * A facade of wp api methods used to access careteam functions
 */
public class WPAPICareTeam {

    /**
     * Callback interface of make care team fragment
     */
    public interface IWPOnCreateCareTeamFragmentListener {
        /**
         * Care team fragment is created.
         * @param fragment Care team fragment
         */
        void onCreated(@Nullable Fragment fragment);

        /**
         * Cannot create care team fragment
         * @param result {@link WPError} contains failure reason.
         */
        void onFailed(WPError result);
    }

    /**
     * Static facade only; the private constructor keeps it from being instantiated.
     */
    private WPAPICareTeam() {}

    /**
     * Check whether current user is able to create care team.
     * @return {@link WPAccessResult}
     */
    public static WPAccessResult accessResultForCareTeam() {
        // Checks run in this order and the first failure wins, so a logged-out user gets
        // NOT_AUTHENTICATED whatever the server or feature state.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!ClinicalService.isClinicalServerAvailable()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!ClinicalService.isCareTeamFeatureEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Because getting care team is an async operation, the result will be delivered to callback.
     * Make care team fragment if user can see at least one care team member, otherwise created will
     * be called with a null fragment.
     * @param listener Callback.
     */
    public static void makeCareTeamFragment(@NonNull final IWPOnCreateCareTeamFragmentListener listener) {
        // Denied results call onFailed before this method returns; only ACCESS_ALLOWED answers
        // later, from the provider request callbacks.
        switch (accessResultForCareTeam()) {
            case ACCESS_ALLOWED:
                ClinicalService.getProviders(new ClinicalService.IOnGetProviders() {
                    @Override
                    public void onGetCareTeam(List<Provider> careTeam, List<OrganizationInfo> orgInfo) {
                        // An empty care team is not a failure, so callers must handle a null
                        // fragment in onCreated.
                        if (careTeam.isEmpty()) {
                            listener.onCreated(null);
                            return;
                        }

                        PatientCareTeamFragment patientCareTeamFragment = PatientCareTeamFragment.newInstance(careTeam, orgInfo);
                        listener.onCreated(patientCareTeamFragment);
                    }

                    @Override
                    public void onNotGetCareTeam() {
                        // A failed provider request maps to GENERIC_FAILURE, separate from the
                        // access-denial types below.
                        listener.onFailed(new WPError("Server error occurs while getting providers", WPError.WPErrorType.GENERIC_FAILURE));
                    }
                });

                break;
            case NOT_AUTHENTICATED:
                listener.onFailed(new WPError("User not logged in", WPError.WPErrorType.NOT_AUTHENTICATED));
                break;
            case MISSING_SERVER_UPDATE:
                listener.onFailed(new WPError("Server not updated to use Care Team feature", WPError.WPErrorType.MISSING_SERVER_UPDATE));
                break;
            // accessResultForCareTeam returns only four values, so this branch is reached only for
            // MISSING_SECURITY.
            default:
                listener.onFailed(new WPError("Care Team security point is missing", WPError.WPErrorType.MISSING_SECURITY));
                break;
        }
    }
}
