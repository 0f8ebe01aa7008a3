package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for accessing appointment related code when the consuming component doesn't have access to the appointments code.
 */
public interface IAppointmentComponentAPI extends IComponentAPI {

    /**
     * @param patientContext The PatientContext associated with the check in.
     * @param context The context to launch the activity from.
     * @param checkinIdentifier The identifier for the appointment to be checked in for.
     * @return An intent for the e-check-in activity
     */
    Intent getEcheckinActivityIntent(@Nullable PatientContext patientContext, Context context, String checkinIdentifier);

    /**
     * @return An intent for launching the future appointment activity
     */
    Intent getFutureAppointmentActivityIntent(@Nullable PatientContext patientContext, Context context, String linkUrl, String csn);

    /**
     * Checks whether the PatientContext has access to the e-check-in activity.
     * @param patientContext The PatientContext to check
     * @return the access result for the e-check-in activity
     */
    ComponentAccessResult hasAccessForEcheckinActivity(@Nullable PatientContext patientContext);

    /**
     * Checks whether the PatientContext has access to the future appointment activity.
     * @param patientContext The PatientContext to check
     * @return the access result for the future appointment activity
     */
    ComponentAccessResult hasAccessForFutureAppointmentActivity(@Nullable PatientContext patientContext);
}
