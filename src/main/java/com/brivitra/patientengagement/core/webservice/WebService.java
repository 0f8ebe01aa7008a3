/*
 * Describes one web request and runs it asynchronously. Callers set the URL, request and response
 * processors, parameters, headers, authorization, user agent and listeners through chained
 * setters, then call run(). run() gives the parameters to the request processor and hands this
 * object to a WebServiceTask. The task reads the request back through getUrl, getRequestHeaders,
 * hasPostBody, populateRequestContent and getQueryParams, parses the reply with
 * handleResponseContent, and reports through onComplete or onError. The length, body, query and
 * response methods call the processors directly, so both processors should be set before run().
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A base class to help make writing Web Services easier, by handling most of the boilerplate code for you.
 */
public class WebService<T> implements IWebService<T>, IWebServiceTaskDescriptor<T> {

    private IWebResponseProcessor<T> _responseProcessor;
    private OnWebServiceCompleteListener<T> _onWebServiceCompleteListener;
    private IWebRequestProcessor _requestProcessor;
    private OnWebServiceErrorListener _onWebServiceErrorListener;
    private String _url;
    /**
     * Adding a parameter under an existing name replaces its earlier value.
     */
    private HashMap<String, Object> _parameters = new HashMap<>();
    private HashMap<String, String> _headers;
    private String _authorization;
    private String _userAgent;

    public WebService(){
        _headers = new HashMap<>();
    }

    @Override
    public IWebService<T> setCompleteListener(OnWebServiceCompleteListener<T> onWebServiceCompleteListener) {
        _onWebServiceCompleteListener = onWebServiceCompleteListener;
        return this;
    }

    @Override
    public IWebService<T> setErrorListener(OnWebServiceErrorListener onWebServiceErrorListener){
        _onWebServiceErrorListener = onWebServiceErrorListener;
        return this;
    }

    /**
     * Completion and error listeners are optional; when none is set, the result or error is
     * dropped.
     */
    @Override
    public void onComplete(T response) {
        if (_onWebServiceCompleteListener != null){
            _onWebServiceCompleteListener.onWebServiceComplete(response);
        }
    }

    @Override
    public void onError(WebServiceFailedException exception) {
        if(_onWebServiceErrorListener != null) {
            _onWebServiceErrorListener.onWebServiceError(exception);
        }
    }

    @Override
    public long getRequestLength() {
        return _requestProcessor.getRequestLength();
    }

    @Override
    public boolean hasPostBody() {
        return _requestProcessor.hasPostBody();
    }

    @Override
    public void populateRequestContent(OutputStream out) throws WebServiceFailedException {
        _requestProcessor.setPostContent(out);
    }

    @Override
    public void run() {
        // The parameters reach the request processor only here, so every parameter added before
        // run() is included in the request.
        setupRequestProcessor();
        // This object is the only descriptor the task receives, so everything the task sends and
        // parses comes from the methods below.
        new WebServiceTask<>().execute(new IWebServiceTaskDescriptor[]{this});
    }

    @Override
    public IWebService<T> addParameter(String name, Object value) {
        _parameters.put(name, value);
        return this;
    }

    @Override
    public IWebService<T> addHeader(String headerName, String headerValue) {
        // A header whose name or value is null or blank is ignored, so addHeader("X-Id", " ") adds
        // nothing.
        if(!StringUtils.isNullOrWhiteSpace(headerName) && !StringUtils.isNullOrWhiteSpace(headerValue)) {
            _headers.put(headerName, headerValue);
        }
        return this;
    }

    @Override
    public HashMap<String, String> getRequestHeaders() {
        // A new map is built on every call. Custom headers are copied last, so a custom "Accept"
        // replaces the computed one. Keys are case-sensitive, so a custom "accept" would sit
        // beside "Accept" rather than replace it.
        HashMap<String, String> headers = new HashMap<>();
        if (_requestProcessor != null){
            headers.put("Content-type", _requestProcessor.getMimeType());
        }
        if (_responseProcessor != null){
            headers.put("Accept", _responseProcessor.getMimeType());
        }
        if (_authorization != null){
            headers.put("Authorization", _authorization);
        }
        if(_userAgent != null){
            headers.put("User-Agent", _userAgent);
        }
        for(String headerKey : _headers.keySet()) {
            headers.put(headerKey, _headers.get(headerKey));
        }
        return headers;
    }

    @Override
    public IWebService<T> setUrl(String url) {
        _url = url;
        return this;
    }

    @Override
    public String getUrl() {
        return _url;
    }

    @Override
    public IWebService<T> setRequestProcessor(IWebRequestProcessor requestProcessor) {
        _requestProcessor = requestProcessor;
        return this;
    }

    protected void setupRequestProcessor(){
        // Without a request processor this step is skipped and the parameters are not sent.
        if (_requestProcessor != null && _parameters != null) {
            _requestProcessor.setRequestParameters(_parameters);
        }
    }

    @Override
    public IWebService<T> setResponseProcessor(IWebResponseProcessor<T> responseProcessor) {
        _responseProcessor = responseProcessor;
        return this;
    }

    @Override
    public String getQueryParams() {
        return _requestProcessor.getQueryParams();
    }

    @Override
    public T handleResponseContent(InputStream contentStream, Map<String, List<String>> headers) throws WebServiceFailedException {
        // Parsing is left entirely to the response processor, and any WebServiceFailedException it
        // throws passes straight to the caller.
        return _responseProcessor.getResponse(contentStream, headers);
    }

    @Override
    public IWebService<T> setAuthorization(String authorization) {
        _authorization = authorization;
        return this;
    }

    @Override
    public IWebService<T> setUserAgent(String userAgent) {
        _userAgent = userAgent;
        return this;
    }
}
