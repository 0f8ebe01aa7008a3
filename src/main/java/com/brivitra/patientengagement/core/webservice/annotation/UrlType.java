package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kinds of base URL a web service can be reached at.
 */
public enum UrlType {
    Interconnect
}
