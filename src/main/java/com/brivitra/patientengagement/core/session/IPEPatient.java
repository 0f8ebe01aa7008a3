package com.brivitra.patientengagement.core.session;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.List;

/**
 * An interface that represents a Patient.
 */
public interface IPEPatient {

    /**
     * Gets the patient's identifier.
     *
     * @return the patient's identifier.
     */
    String getIdentifier();

    /**
     * Gets the patient's WPR_ID.
     *
     * @return The patient's WPR_ID.
     */
    @NonNull
    String getWPRID();

    /**
     * Gets the patient's nickname.
     *
     * @return the patient nickname.
     */
    @NonNull
    String getNickname();

    /**
     * Gets the patient's fullname.
     *
     * @return the patient fullname.
     */
    @NonNull
    String getFullname();

    /**
     * Gets a url based off of the input urlType.
     *
     * @return a url based off of the input.
     */
    @Nullable
    String getWebServiceUrl(UrlType urlType);

    /**
     * Gets whether or not the patient has this security point.
     *
     * @param securityPoint The security point to check for.
     * @return true if the patient has access the security point.
     */
    boolean hasSecurityPoint(@NonNull String securityPoint);

    /**
     * Gets if the patient was admitted
     *
     * @return true if patient was admitted
     */
    boolean isAdmitted();

    /**
     * Gets if the patient is in ED
     * @return true if patient is in ED
     */
    boolean isInED();

    /**
     * Gets a list of alerts that the patient could have
     * @return a list of alerts that patient could have
     */
    List<? extends IPEAlert> getAlerts();
}
