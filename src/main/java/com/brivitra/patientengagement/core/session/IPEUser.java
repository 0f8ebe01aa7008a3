package com.brivitra.patientengagement.core.session;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

/**
 * An interface that represents a User.
 */
public interface IPEUser {

    /**
     * Gets the user's identifier.
     *
     * @return the user's identifier.
     */
    String getIdentifier();

    /**
     * Gets the user's selected patient if it exists, null if it doesn't.
     *
     * @return the user's selected patient.
     */
    @Nullable
    IPEPatient getPatient();

    /**
     * Gets a token based off of the input TokenType.
     *
     * @return a token based off of the input.
     */
    String getToken(TokenType tokenType);

    /**
     * Gets the device's identifier.
     *
     * @return the device's identifier.
     */
    String getDeviceID();

    /**
     * Gets whether or not the user has this security point.
     *
     * @param securityPoint The security point to check for.
     * @return true if the user has access the security point.
     */
    boolean hasSecurityPoint(@NonNull String securityPoint);

    /**
     * Gets the user's locale String.
     *
     * @return the user's locale string.
     */
    String getLocaleString();
}
