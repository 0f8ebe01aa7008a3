package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for accessing the API of the TrackMyHealth component.
 */
public interface ITrackMyHealthComponentAPI extends IComponentAPI {

    /**
     * Returns an Intent for launching the TrackMyHealthActivity
     * @param patientContext The patient context to use for the intent
     * @param context The context to launch this intent from
     * @return An Intent for launching the TrackMyHealthActivity
     */
    Intent getTrackMyHealthActivityIntent(@Nullable PatientContext patientContext, Context context);

    /**
     * Checks whether the PatientContext has access to the TrackMyHealth activity.
     * @param patientContext The PatientContext to check
     * @return the access result for the TrackMyHealth activity
     */
    ComponentAccessResult hasAccessForTrackMyHealthActivity(@Nullable PatientContext patientContext);
}
