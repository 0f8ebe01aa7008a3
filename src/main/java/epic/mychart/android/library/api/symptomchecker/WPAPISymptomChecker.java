/*
 * Gates the symptom checker: accessResultForSymptomChecker checks login, then server support, then
 * security for BaseFeatureType.SYMPTOMCHECKER, and makeSymptomCheckerIntent reruns that check
 * before building an Intent for the feature's own activity class.
 */
package epic.mychart.android.library.api.symptomchecker;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * A facade of wp api methods used to access symptom checker
 */
public final class WPAPISymptomChecker {

    private WPAPISymptomChecker() {
    }

    public static WPAccessResult accessResultForSymptomChecker() {
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // The first failing check decides the result, so a logged-out user gets NOT_AUTHENTICATED
        // even when the server also lacks support.
        BaseFeatureType feature = BaseFeatureType.SYMPTOMCHECKER;
        if (!feature.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!feature.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    public static Intent makeSymptomCheckerIntent(@NonNull Context context) {
        // Returns null rather than an Intent for every denied result, so callers must null-check
        // it.
        if (WPAPISymptomChecker.accessResultForSymptomChecker() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return new Intent(context, BaseFeatureType.SYMPTOMCHECKER.getActivityClass());
    }
}
