/*
 * Builds the request parts for a GET. setRequestParameters turns the parameter map into a
 * URL-encoded query string, which getQueryParams then returns. The fixed zero length, hasPostBody
 * false and the empty setPostContent tell the caller that no body is written. Until
 * setRequestParameters runs, getQueryParams returns null.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a GET without a body; the request parameters become the URL-encoded query string.
 */
public class GetRequestProcessor implements IWebRequestProcessor {

    private static final String MIME_TYPE_FORM = "application/x-www-form-urlencoded";

    private String _queryParams;

    @Override
    public String getMimeType() {
        return MIME_TYPE_FORM;
    }

    @Override
    public String getQueryParams() {
        return _queryParams;
    }

    @Override
    public long getRequestLength() {
        return 0;
    }

    @Override
    public boolean hasPostBody() {
        return false;
    }

    @Override
    public void setPostContent(OutputStream out) {
        // A GET has no body.
    }

    /**
     * Builds "name=value&name=value" from the parameters; null when there are none.
     */
    @Override
    public void setRequestParameters(HashMap<String, Object> parameters) {
        StringBuilder query = new StringBuilder();
        try {
            // The pairs follow the HashMap's iteration order, so the order of parameters in the
            // query is not fixed.
            for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(parameter.getKey(), "UTF-8"));
                query.append('=');
                // String.valueOf turns a null value into the text "null". For example, {"a b": 1}
                // gives "a+b=1", because URLEncoder writes a space as '+'.
                query.append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support, so this path is not expected to
            // run.
            throw new IllegalStateException(ex);
        }
        // An empty map gives null rather than "", which means there is no query string.
        _queryParams = query.length() > 0 ? query.toString() : null;
    }
}
