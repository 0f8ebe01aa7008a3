package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The kinds of authorization token a user can give for a request.
 */
public enum TokenType {
    MyChart
}
