package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Sends the request parameters as one JSON object in a POST body, each parameter name a key. With
 * no parameters the body is an empty object.
 */
public class JsonRequestProcessor implements IWebRequestProcessor {

    private static final String MIME_TYPE_JSON = "application/json";

    private byte[] _content = "{}".getBytes(StandardCharsets.UTF_8);

    @Override
    public String getMimeType() {
        return MIME_TYPE_JSON;
    }

    @Override
    public String getQueryParams() {
        return null;
    }

    @Override
    public long getRequestLength() {
        return _content.length;
    }

    @Override
    public boolean hasPostBody() {
        return true;
    }

    @Override
    public void setPostContent(OutputStream out) throws WebServiceFailedException {
        try {
            out.write(_content);
            out.flush();
        } catch (IOException ex) {
            throw new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, ex);
        }
    }

    /**
     * The body is built here, so getRequestLength knows its size before it is written.
     */
    @Override
    public void setRequestParameters(HashMap<String, Object> parameters) {
        _content = GsonUtil.getGson().toJson(parameters).getBytes(StandardCharsets.UTF_8);
    }
}
