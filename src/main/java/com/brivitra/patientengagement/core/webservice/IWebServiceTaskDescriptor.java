package com.brivitra.patientengagement.core.webservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything WebServiceTask needs to know to run one HTTP request and hand back its result.
 *
 * @param <T> The type the response is parsed into.
 */
interface IWebServiceTaskDescriptor<T> {

    String getUrl();

    /**
     * The already encoded query string, or null for none.
     */
    String getQueryParams();

    HashMap<String, String> getRequestHeaders();

    /**
     * True to send a POST with a body, false to send a GET.
     */
    boolean hasPostBody();

    /**
     * The exact number of bytes populateRequestContent writes.
     */
    long getRequestLength();

    void populateRequestContent(OutputStream out) throws WebServiceFailedException;

    /**
     * Parses a successful response. A null result is treated as a parsing error.
     */
    T handleResponseContent(InputStream contentStream, Map<String, List<String>> headers) throws WebServiceFailedException;

    /**
     * Called on the main thread with the parsed response.
     */
    void onComplete(T response);

    /**
     * Called on the main thread when the request failed.
     */
    void onError(WebServiceFailedException exception);
}
