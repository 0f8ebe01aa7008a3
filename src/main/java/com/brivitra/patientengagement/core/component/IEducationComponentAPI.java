package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Reached through ComponentAPIProvider.get with this interface as cls. That call returns null when
 * no registered object implements it, so callers must handle a null result before calling either
 * method.
 */
public interface IEducationComponentAPI extends IComponentAPI {
    /**
     * Checks whether the PatientContext has access to the education activity.
     * @param patientContext The PatientContext to check
     * @return the access result for the education activity
     */
    ComponentAccessResult hasAccessForEducationActivity(@Nullable PatientContext patientContext);

    /**
     * @param patientContext The patient context for the education article
     * @param context The context to launch the education activity from.
     * @param educationArticleInstanceID The educationArticleInstanceID of the article to display.
     * @param dateReferenceInstanceID The dateReferenceInstanceID of the article to display.
     * @param navDestname The NavDestName of the article to display.
     * @param associatedSymptomID The associatedSymptomID of the article to display.
     * @return An intent for EducationActivity.
     */
    Intent getEducationActivityIntent(@Nullable PatientContext patientContext, Context context, String educationArticleInstanceID,
                                      String dateReferenceInstanceID, String navDestname, String associatedSymptomID);
}
