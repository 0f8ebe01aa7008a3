package com.brivitra.patientengagement.core.webservice;

/**
 * Told on the main thread when a web service call succeeds.
 *
 * @param <T> The type the response is parsed into.
 */
public interface OnWebServiceCompleteListener<T> {
    void onWebServiceComplete(T response);
}
