package epic.mychart.android.library.api.springboard;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.clinical.ClinicalService;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.springboard.PatientGoalsFragment;
import epic.mychart.android.library.utilities.GenericUtil;

import java.util.List;

/**
 * A facade of wp api methods used to access care goals functions
 */
public class WPAPIGoals {

    /**
     * Callback interface of accessing to goal fragment
     */
    public interface IWPOnCreateGoalsFragmentListener {
        /**
         * goal fragment is created.
         * @param fragment Goals fragment
         */
        void onCreated(@Nullable Fragment fragment);

        /**
         * Cannot create goals fragment
         * @param result {@link WPError} contains failure reason
         */
        void onFailed(WPError result);
    }

    /**
     * Static facade only; the private constructor keeps it from being instantiated.
     */
    private WPAPIGoals() {}

    /**
     * Check whether current user is able to view care goals.
     * @return {@link WPAccessResult}
     */
    public static WPAccessResult accessResultForGoals() {
        // Order matters: login, then server, then the Goals feature check, and the first failing
        // check decides the result.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!ClinicalService.isClinicalServerAvailable()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!ClinicalService.isGoalsFeatureEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Because getting goals is an async operation, the result will be delivered to the callback.
     * Make goal fragment if user can see at least one goal, otherwise created will
     * be called with a null fragment.
     * @param listener Callback.
     */
    public static void makeGoalsFragment(@NonNull final IWPOnCreateGoalsFragmentListener listener) {
        // Denials are reported through onFailed before this method returns; only ACCESS_ALLOWED
        // reports later from the goals request.
        switch (accessResultForGoals()) {
            case ACCESS_ALLOWED:
                ClinicalService.getGoals("", new ClinicalService.IOnGetGoals() {
                    @Override
                    public void onGetGoals(List<Goal> goals, boolean showGoalsToggle) {
                        // No goals still counts as success, and onCreated receives null instead of
                        // a fragment.
                        if (goals.isEmpty()) {
                            listener.onCreated(null);
                            return;
                        }
                        PatientGoalsFragment patientGoalsFragment = PatientGoalsFragment.newInstance(goals);
                        listener.onCreated(patientGoalsFragment);
                    }

                    @Override
                    public void onNotGetGoals() {
                        // A failed goals request is GENERIC_FAILURE, not one of the access-denial
                        // types.
                        listener.onFailed(new WPError("Server error occurs while getting goals", WPError.WPErrorType.GENERIC_FAILURE));
                    }
                });

                break;
            case NOT_AUTHENTICATED:
                listener.onFailed(new WPError("User not logged in", WPError.WPErrorType.NOT_AUTHENTICATED));
                break;
            case MISSING_SERVER_UPDATE:
                listener.onFailed(new WPError("Server not updated to use Goals feature", WPError.WPErrorType.MISSING_SERVER_UPDATE));
                break;
            // Only MISSING_SECURITY can reach here, since accessResultForGoals returns no other
            // value.
            default:
                listener.onFailed(new WPError("Goals security point is missing", WPError.WPErrorType.MISSING_SECURITY));
                break;
        }
    }
}
