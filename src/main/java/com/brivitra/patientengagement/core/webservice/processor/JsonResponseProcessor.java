/*
 * Parses a web service response body as JSON into an object of the class the processor was built
 * with, using the shared Gson instance from GsonUtil. The target class sits in one field that the
 * constructor sets through setResponseType, so a later setResponseType call changes what the next
 * getResponse produces. The response headers are accepted but never read.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;

/**
 * Turns the response input stream into an object we can pass back.
 */
public class JsonResponseProcessor<T> implements IWebResponseProcessor<T> {

    private static final String MIME_TYPE_JSON = "application/json";

    /**
     * Class handed to Gson on every getResponse call; it is set through setResponseType, including
     * from the constructor.
     */
    private Class<T> _type;

    /**
     * Creates the respective JSONResponseProcessor that turns the response input stream into a parsed response that has the same type
     * @param type  The type of the response
     */
    public JsonResponseProcessor(Class<T> type) {
        setResponseType(type);
    }

    @Override
    public void setResponseType(Class<T> type) {
        _type = type;
    }

    @Override
    public T getResponse(InputStream responseStream, Map<String, List<String>> responseHeaders) throws WebServiceFailedException {
        Gson gson = GsonUtil.getGson();
        Reader reader = new BufferedReader(new InputStreamReader(responseStream));
        try {
            T resp = gson.fromJson(reader, _type);
            return resp;
        } catch (JsonSyntaxException ex) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, ex);
        } catch (JsonIOException ex) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, ex);
        } finally {
            // Closing the reader also closes the wrapped response stream. A close failure is only
            // printed, so it cannot replace the parsed result or the parsing exception already
            // being thrown.
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getMimeType() {
        return MIME_TYPE_JSON;
    }
}
