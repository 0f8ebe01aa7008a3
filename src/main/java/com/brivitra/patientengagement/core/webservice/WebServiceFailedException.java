package com.brivitra.patientengagement.core.webservice;

/**
 * Thrown, or handed to an OnWebServiceErrorListener, when a web service call fails. The message
 * starts with the failure type.
 */
public class WebServiceFailedException extends Exception {

    public WebServiceFailedException(WebServiceExceptionType type) {
        super(type.name());
    }

    public WebServiceFailedException(WebServiceExceptionType type, String message) {
        super(type.name() + ": " + message);
    }

    public WebServiceFailedException(WebServiceExceptionType type, Throwable cause) {
        super(type.name() + ": " + cause, cause);
    }
}
