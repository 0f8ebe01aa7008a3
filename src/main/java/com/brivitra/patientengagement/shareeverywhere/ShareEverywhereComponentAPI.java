/*
 * Decides whether a patient context may use Share Everywhere and builds its screen. The access
 * check returns the first failing result in a fixed order: missing patient or organization, then a
 * proxy holding the deny point, then an organization without the feature. Fragment creation needs
 * only a patient and otherwise returns null.
 */
package com.brivitra.patientengagement.shareeverywhere;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IShareEverywhereComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

public class ShareEverywhereComponentAPI implements IShareEverywhereComponentAPI {
    /**
     * Security point that, on a proxy session, blocks access.
     */
    public static final String LICENSE_DENY_SHARE_EVERYWHERE = "DENYSHAREEVERYWHERE";

    @Override
    public ComponentAccessResult hasAccessForShareEverywhere(@Nullable PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            //If there's no access to patient or org, the user is not authenticated.
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // Only proxy sessions are tested for the deny point, so a non-proxy patient holding it
        // still passes this step.
        if (patientContext.isPatientProxy() && patientContext.getPatient().hasSecurityPoint(LICENSE_DENY_SHARE_EVERYWHERE)) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        // Checked after security, so a proxy without rights gets MISSING_SECURITY even where the
        // organization also lacks the feature.
        if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.SHARE_EVERYWHERE)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment getShareEverywhereFragment(@Nullable PatientContext patientContext) {
        Fragment fragment = null;
        if (patientContext != null && patientContext.getPatient() != null) {
            fragment = ShareEverywhereFragment.getInstance(patientContext);
        }
        return fragment;
    }
}
