package com.brivitra.patientengagement.todo.component;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.service.PutTaskStatusServiceResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

/**
 * Implementation for the To Do component interface, which provides functionality
 * that the host app can get from To Do.
 */
public class ToDoComponentAPI implements IToDoComponentAPI {

    @Override
    public Fragment getToDoFragment(PatientContext patientContext, boolean showToDoChangeActivity) {
        // The patient context and flag are stored as fragment arguments, so they are kept when the
        // system recreates the fragment.
        return ToDoComponentHostFragment.getInstance(patientContext, showToDoChangeActivity);
    }

    @Override
    public ComponentAccessResult hasAccessForToDo(@Nullable PatientContext patientContext) {
        // The organization must be non-null here because the feature check below calls a method on
        // it; any null in this chain returns NOT_AUTHENTICATED before security is looked at.
        if (patientContext != null && patientContext.getPatient() != null && patientContext.getOrganization() != null) {
            // Any one of the four view rights is enough; because || short-circuits, the later
            // checks are skipped once one of them passes.
            boolean hasSecurityAccess = ToDoUtil.hasSecurityToViewTasks(patientContext)
                            || ToDoUtil.hasSecurityToViewHealthReminder(patientContext)
                            || ToDoUtil.hasSecurityToViewAppointment(patientContext)
                            || ToDoUtil.hasSecurityForUpcomingOrders(patientContext);
            
            // Security is tested before server features, so a patient who lacks both gets
            // MISSING_SECURITY, not MISSING_SERVER_UPDATE.
            if (!hasSecurityAccess) {
                return ComponentAccessResult.MISSING_SECURITY;
            } else if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.TO_DO)) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            } else {
                return ComponentAccessResult.ACCESS_ALLOWED;
            }
        } else {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
    }

    @Override
    public void updateTaskStatus(PatientContext patientContext, final Context context, String keyValueSurrogate, String taskCategoryId, int taskItemOID, int actionOID) {
        // With no patient, the method returns without calling the service and without any message
        // to the user.
        if (patientContext == null || patientContext.getPatient() == null) { return; } //return if there is no patient or patient context

        // Both listeners are attached before run() is called at the end of the chain.
        GeneratedToDoWebServiceAPI.getApi().putTaskStatus(patientContext, keyValueSurrogate, taskCategoryId, taskItemOID, actionOID)
                .setCompleteListener(new OnWebServiceCompleteListener<PutTaskStatusServiceResponse>() {
                    // A successful response changes no local state; callers that show task lists
                    // refresh them themselves.
                    @Override
                    public void onWebServiceComplete(PutTaskStatusServiceResponse response) {
                        // no additional steps needed
                    }
                }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                // Context is final so the anonymous listener can capture it; if it is null, a
                // failure is not shown to the user.
                if (context != null) {
                    Toast.makeText(context, R.string.wp_todo_service_puttask_failed, Toast.LENGTH_LONG).show();
                }
            }
        }).run();
    }
}
