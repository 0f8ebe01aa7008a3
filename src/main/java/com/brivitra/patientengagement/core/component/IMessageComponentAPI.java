package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Reached through ComponentAPIProvider.get, which returns null if nothing registered implements
 * this. getMessageActivityIntent takes many positional String and boolean arguments, so swapped
 * neighbours still compile.
 */
public interface IMessageComponentAPI extends IComponentAPI {
    /**
     * @param patientContext The patient context to use for the intent
     * @return The intent for the MessageActivity
     */
    Intent getMessageActivityIntent(@Nullable PatientContext patientContext, Context context, String orgCode,
                                    String defaultSubject, String uri, String defaultPrimaryRecipientId, String worqLabel, boolean recipientListAllowedParam,
                                    boolean recipientListRequiredParam, boolean canEdit, boolean canViewContentParam, String messageIdParam, boolean canRespondParam,
                                    String personalDetailsParam, String specialtiesParam);

    /**
     * Checks whether the PatientContext has access to the message activity.
     * @param patientContext The PatientContext to check
     * @return the access result for the message activity
     */
    ComponentAccessResult hasAccessForMessageActivity(@Nullable PatientContext patientContext);
}
