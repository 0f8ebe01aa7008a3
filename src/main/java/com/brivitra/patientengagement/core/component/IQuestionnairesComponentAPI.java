package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Reached through ComponentAPIProvider.get, which returns null if nothing registered implements
 * it. getPatientAssignedQuestionnaireActivityIntent takes three adjacent String identifiers, so a
 * swapped argument still compiles.
 */
public interface IQuestionnairesComponentAPI extends IComponentAPI {
    /**
     * Checks whether the PatientContext has access to the questionnaire activity.
     * @param patientContext The PatientContext to check
     * @return the access result for the questionnaire activity
     */
    ComponentAccessResult hasAccessForQuestionnaireActivity(@Nullable PatientContext patientContext);

    /**
     * @param patientContext The patient context to use for the intent
     * @param context The context to launch the activity from
     * @param questionnaireID The questionnaire to load
     * @param assignmentID The patient-assigned questionnaire assignment identifier.
     * @param resourceID The identifier of the resource this questionnaire is being filled out with respect to.
     * @return An Intent that launches the PatientAssignedQuestionnaireActivity
     */
    Intent getPatientAssignedQuestionnaireActivityIntent(@Nullable PatientContext patientContext, Context context,
                                                         String questionnaireID, String assignmentID, String resourceID);
}
