package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

/**
 * A web service call that is set up with the fluent setters below and then started with run.
 *
 * @param <T> The type the response is parsed into.
 */
public interface IWebService<T> {

    /**
     * Sets the listener told on the main thread when the call succeeds.
     */
    IWebService<T> setCompleteListener(OnWebServiceCompleteListener<T> onWebServiceCompleteListener);

    /**
     * Sets the listener told on the main thread when the call fails.
     */
    IWebService<T> setErrorListener(OnWebServiceErrorListener onWebServiceErrorListener);

    /**
     * Starts the call in the background.
     */
    void run();

    /**
     * Adds a request parameter, which the request processor puts in the body or the query.
     */
    IWebService<T> addParameter(String name, Object value);

    /**
     * Adds a request header.
     */
    IWebService<T> addHeader(String headerName, String headerValue);

    IWebService<T> setUrl(String url);

    IWebService<T> setRequestProcessor(IWebRequestProcessor requestProcessor);

    IWebService<T> setResponseProcessor(IWebResponseProcessor<T> responseProcessor);

    /**
     * Sets the value of the Authorization header.
     */
    IWebService<T> setAuthorization(String authorization);

    /**
     * Sets the value of the User-Agent header.
     */
    IWebService<T> setUserAgent(String userAgent);
}
