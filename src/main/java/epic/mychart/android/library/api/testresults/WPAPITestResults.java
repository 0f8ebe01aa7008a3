package epic.mychart.android.library.api.testresults;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * A facade of wp api methods used to access Test Results List
 */
public final class WPAPITestResults {
    private WPAPITestResults() {
    }

    /**
     * Checks and returns the access result for the Test Results List
     *
     * @return result of access request
     */
    public static WPAccessResult accessResultForTestResultsList() {
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // After login, server support is checked before security, so a server without support
        // reports MISSING_SERVER_UPDATE even if security is also off.
        BaseFeatureType feature = BaseFeatureType.TEST_RESULTS_LIST;
        if (!feature.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!feature.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates and returns {@link Intent} to start the Test Results List Activity
     *
     * @param context context to create the intent from
     * @return {@link Intent} used to start the Test Results List Activity
     */
    public static Intent makeTestResultsListIntent(@NonNull Context context) {
        // Returns null, not an intent, for any denied result; call accessResultForTestResultsList
        // to learn which.
        if (WPAPITestResults.accessResultForTestResultsList() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return new Intent(context, BaseFeatureType.TEST_RESULTS_LIST.getActivityClass());
    }
}
