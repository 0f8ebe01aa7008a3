package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * The group of web services a request belongs to.
 */
public enum WebServiceCategory {
    MyChartMobile
}
