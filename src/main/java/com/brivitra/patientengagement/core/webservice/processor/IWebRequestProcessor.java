package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.OutputStream;
import java.util.HashMap;

/**
 * Turns the request parameters into what is sent: a body, a query string, or both.
 */
public interface IWebRequestProcessor {

    /**
     * The value of the Content-type header.
     */
    String getMimeType();

    /**
     * The already encoded query string, or null for none.
     */
    String getQueryParams();

    /**
     * The exact number of bytes setPostContent writes.
     */
    long getRequestLength();

    boolean hasPostBody();

    /**
     * Writes the request body.
     */
    void setPostContent(OutputStream out) throws WebServiceFailedException;

    /**
     * Hands over the parameters to send. Called once, just before the request starts.
     */
    void setRequestParameters(HashMap<String, Object> parameters);
}
