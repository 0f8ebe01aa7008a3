/*
 * Bridges the shared patient engagement component interfaces to this library's screens and locale
 * settings. Each feature has a pair of methods. A hasAccessFor check tests the patient context in
 * a fixed order: the context, patient and organization must be present, then a feature-specific
 * security point, and for some features a server capability. It returns the first failing result.
 * An intent builder repeats that check and returns an intent only on ACCESS_ALLOWED, and null
 * otherwise. Locale questions are answered from LocaleUtil, and the provider view and message
 * intent build a Provider from flat parameters.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.view.View;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.component.IMessageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.component.ITrackMyHealthComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.appointments.FutureAppointmentActivity;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.ProviderDetailViewHolder;
import epic.mychart.android.library.todo.EducationWebViewActivity;
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;

import java.util.Locale;

/**
 * Implementation of Patient Engagement Components API for MyChart features
 */
public class MyChartRefComponentAPI implements IMyChartRefComponentAPI, IQuestionnairesComponentAPI, IEducationComponentAPI, IAppointmentComponentAPI, ITrackMyHealthComponentAPI, IMessageComponentAPI {
    @Override
    public boolean isArabicLocale() {
        // Arabic is judged only from the stored formatter locale string, so this reports false
        // before any server or stored locale values have been loaded.
        return LocaleUtil.isArabicLocale();
    }

    /**
     * Clears cached alerts for whichever patient Session currently holds, not for a patient chosen
     * by the caller.
     */
    @Override
    public void invalidateAlertsForPatient(Context context) {
        //Invalidate all alerts for the patient
        AlertsManager.getInstance().invalidateAlertsForPatient(context, Session.getCurrentPatient());
    }

    @Override
    public View getProviderDetailedView(
            Context context,
            String id,
            String name,
            String specialty,
            String address,
            String phone,
            boolean isPcp,
            boolean isAcceptingNewPatients,
            boolean visitTypeAvailable,
            boolean doesProviderHaveLink,
            String encodedProviderId,
            boolean isMain,
            String orgID,
            String orgName) {
        // The arguments go to the Provider constructor in the order they arrive, and several share
        // a type, so reordering them would silently swap fields.
        Provider provider = new Provider(id,
                name,
                specialty,
                address,
                phone,
                isPcp,
                isAcceptingNewPatients,
                visitTypeAvailable,
                doesProviderHaveLink,
                encodedProviderId,
                isMain,
                orgID,
                orgName);
        ProviderDetailViewHolder providerDetail = new ProviderDetailViewHolder(context, provider, false,  false);
        // Only the holder's base view is returned; the holder object itself is not kept by this
        // class.
        return providerDetail.getBaseView();
    }


    @Override
    public Locale getLocale() {
        // Returns the formatting locale, not the text language. That is the MyChartManager
        // override when one is set; otherwise en-GB for the Arabic formatter locales, a
        // language-country pair built from LocaleUtil's settings, or the device default when
        // LocaleUtil is not yet set up.
        return LocaleUtil.getFormatterLocale();
    }

    @Override
    public ComponentAccessResult hasAccessForHealthAdvisoryActivity(@Nullable PatientContext patientContext) {
        // A missing context, patient or organization all count as not authenticated. This test
        // must stay first, because the later checks dereference both the patient and the
        // organization.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!patientContext.getPatient().hasSecurityPoint("HEALTHREMINDERS")){
            // For example, a patient without the HEALTHREMINDERS point gets MISSING_SECURITY even
            // when the organization also lacks the feature, because the security check runs before
            // the server check.
            return ComponentAccessResult.MISSING_SECURITY;
        } else if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MARK_HMTOPIC_COMPLETE)) {
            // The patient has the security point, but the organization does not report the
            // mark-complete feature, so this is reported as a server that needs updating.
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public Intent getHealthAdvisoryActivityIntent(@Nullable PatientContext patientContext, Context context, String healthAdvisoryId, String advisoryName, String isRecurring, String interval) {
        // Repeating the access check here means a caller that skips hasAccessFor still cannot get
        // an intent. Any result other than ACCESS_ALLOWED yields null, so callers must handle a
        // null intent.
        if (hasAccessForHealthAdvisoryActivity(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return HealthAdvisoryMarkCompleteActivity.makeIntent(context, healthAdvisoryId, advisoryName, isRecurring, interval);
        }
        return null;
    }

    @Override
    public ComponentAccessResult hasAccessForTrackMyHealthActivity(@Nullable PatientContext patientContext) {
        // Same order of checks as the health advisory check, using the flowsheet security point
        // and server feature.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!patientContext.getPatient().hasSecurityPoint("PTENTDFLSH")){
            return ComponentAccessResult.MISSING_SECURITY;
        } else if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_ENTERED_FLOWSHEETS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public Intent getTrackMyHealthActivityIntent(@Nullable PatientContext patientContext, Context context) {
        if (hasAccessForTrackMyHealthActivity(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return TrackMyHealthActivity.makeIntent(context);
        }
        return null;
    }

    @Override
    public ComponentAccessResult hasAccessForEcheckinActivity(@Nullable PatientContext patientContext) {
        // E-check-in has no server feature check: an authenticated patient with the ECHECKIN
        // security point is allowed.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!patientContext.getPatient().hasSecurityPoint("ECHECKIN")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public Intent getEcheckinActivityIntent(@Nullable PatientContext patientContext, Context context, String visitLink) {
        if (hasAccessForEcheckinActivity(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            // A new OrganizationInfo built with false is passed on each call, rather than anything
            // taken from the patient context.
            return WebCheckInOnlineActivity.makeCheckInOnlineIntent(context, visitLink, new OrganizationInfo(false));
        }
        return null;
    }

    @Override
    public ComponentAccessResult hasAccessForFutureAppointmentActivity(@Nullable PatientContext patientContext) {
        // As with e-check-in, only authentication and the APPTDETAILS security point decide
        // access.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (!patientContext.getPatient().hasSecurityPoint("APPTDETAILS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public Intent getFutureAppointmentActivityIntent(@Nullable PatientContext patientContext, Context context, String appointmentId, String csn) {
        if (hasAccessForFutureAppointmentActivity(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            // The appointment id and csn are passed through, with fixed false values for the
            // activity's two boolean options.
            return FutureAppointmentActivity.makeIntent(context, appointmentId , false, csn, false);
        } else {
            return null;
        }
    }

    @Override
    public ComponentAccessResult hasAccessForQuestionnaireActivity(@Nullable PatientContext patientContext) {
        // Questionnaires, education and messages require only an authenticated context with a
        // patient and an organization; no security point or server feature is checked.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public Intent getPatientAssignedQuestionnaireActivityIntent(@Nullable PatientContext patientContext, Context context, String questionnaireId, String title, String questionnaireUrl) {
        if (hasAccessForQuestionnaireActivity(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            // The questionnaire id, title and URL are handed to the web view activity's intent as
            // they arrive.
            return PatientAssignedQuestionnaireWebViewActivity.makeIntent(context, questionnaireId, title, questionnaireUrl);
        }
        return null;
    }

    @Override
    public ComponentAccessResult hasAccessForEducationActivity(@Nullable PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public Intent getEducationActivityIntent(@Nullable PatientContext patientContext, Context context, String educationId, String educationName, String educationType, String educationUrl) {
        if (hasAccessForEducationActivity(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            // All four education values are passed straight to the web view activity's intent.
            return EducationWebViewActivity.makeIntent(context, educationId, educationName, educationType, educationUrl);
        }
        return null;
    }

    @Override
    public ComponentAccessResult hasAccessForMessageActivity(@Nullable PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public Intent getMessageActivityIntent(@Nullable PatientContext patientContext, Context context, String id, String name, String specialty, String address, String phoneNumber, boolean isPcp, boolean isAcceptingNewPatients, boolean visitTypeAvailable, boolean doesProviderHaveLink, String referralProviderId, boolean isMyc, String departmentSpecialty, String orgName) {
        if (hasAccessForMessageActivity(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            // The Provider is built only after access is allowed. Its arguments fill the same
            // constructor positions as in getProviderDetailedView, so referralProviderId, isMyc
            // and departmentSpecialty take the places where that method passes encodedProviderId,
            // isMain and orgID.
            Provider provider = new Provider(id, name, specialty, address, phoneNumber, isPcp, isAcceptingNewPatients, visitTypeAvailable, doesProviderHaveLink, referralProviderId, isMyc, departmentSpecialty, orgName);
            return ComposeActivity.makeIntent(context, provider);
        }
        return null;
    }
}
