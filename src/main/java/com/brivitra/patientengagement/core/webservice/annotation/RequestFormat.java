package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * How request parameters are sent: as a JSON POST body, or as the query string of a GET.
 */
public enum RequestFormat {
    JSON,
    Get
}
