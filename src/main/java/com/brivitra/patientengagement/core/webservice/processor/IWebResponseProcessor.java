package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Turns a response body into an object of the response type.
 *
 * @param <T> The response type.
 */
public interface IWebResponseProcessor<T> {

    /**
     * The value of the Accept header.
     */
    String getMimeType();

    void setResponseType(Class<T> type);

    /**
     * Parses the response. Returns null when there was nothing to parse.
     */
    T getResponse(InputStream responseStream, Map<String, List<String>> responseHeaders) throws WebServiceFailedException;
}
