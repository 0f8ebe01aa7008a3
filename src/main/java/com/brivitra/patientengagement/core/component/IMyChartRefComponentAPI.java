package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.view.View;

import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Locale;

/**
 * Reached through ComponentAPIProvider.get, which returns null if no registered object implements
 * this interface. getProviderDetailedView takes fourteen positional arguments, with runs of
 * adjacent Strings (phReference, phoneReference) and booleans. Swapping two of them still
 * compiles, so callers must keep the declared order. invalidateAlertsForPatient takes only a
 * Context, with no PatientContext.
 */
public interface IMyChartRefComponentAPI extends IComponentAPI {

    /**
     * @param patientContext The patient context to use for the intent
     * @param context The context to launch the activity from.
     * @return The intent for the health advisory activity
     */
    Intent getHealthAdvisoryActivityIntent(@Nullable PatientContext patientContext, Context context, String csn, String advisoryCsn, String csnReferenceDate, String advisoryId);

    /**
     * Checks whether the PatientContext has access to the health advisory activity.
     * @param patientContext The PatientContext to check
     * @return the access result for the health advisory activity
     */
    ComponentAccessResult hasAccessForHealthAdvisoryActivity(@Nullable PatientContext patientContext);

    /**
     * Invalidates alerts associated with a PatientContext
     * @param context The application context for this method.
     */
    void invalidateAlertsForPatient(Context context);

    /**
     * Gets a detailed view of a provider.
     * @param mActivity The activity that calls this method.
     * @param bShowPhNumber If we should show a phone number in the detail screen
     * @param bShowEmail If we should show an email option in the detail screen
     * @param bShowAddress If we should show an address option in the detail screen
     * @param bShowSchedule If we should show a schedule option in the detail screen
     * @param bShowBiography If we should show biography option in the detail screen
     * @return A view with the details of a provider.
     */
    View getProviderDetailedView(Context mActivity, String provider_id, String prov_zone, String specialty, String phReference, String phoneReference,
                                 boolean bShowPhNumber, boolean bShowEmail, boolean bShowAddress, boolean bShowSchedule, String addressLink, boolean bShowBiography,
                                 String biography, String imageLink);

    /**
     * @return locale object.
     */
    Locale getLocale();

    /**
     * @return  true if the current locale is Arabic.
     */
    boolean isArabicLocale();
}
