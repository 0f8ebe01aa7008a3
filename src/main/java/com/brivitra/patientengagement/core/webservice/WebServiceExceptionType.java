package com.brivitra.patientengagement.core.webservice;

/**
 * Why a web service call failed.
 */
public enum WebServiceExceptionType {
    /**
     * The response could not be parsed, or parsed to nothing.
     */
    ResponseParsingError,
    /**
     * HTTP 400.
     */
    WebClientBadRequestError,
    /**
     * The connection failed, a redirect could not be followed, or another 4xx status.
     */
    WebClientConnectionError,
    /**
     * The request could not be built or sent, for example a malformed URL.
     */
    WebClientError,
    /**
     * HTTP 401: the ticket is missing or no longer valid.
     */
    WebClientUnauthorizedError,
    /**
     * The secure connection failed.
     */
    WebSecurityError,
    /**
     * HTTP 5xx.
     */
    WebServerError,
    /**
     * Any other status.
     */
    WebUnknownError
}
