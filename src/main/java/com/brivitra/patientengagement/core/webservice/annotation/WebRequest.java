package com.brivitra.patientengagement.core.webservice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the web service a method of a web service API interface calls. The URL is the
 * service's base URL, the namespace suffix, then the uriTemplate with {PatientIndex} replaced.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebRequest {
    MyChartNamespace myChartNamespace();

    WebServiceCategory serviceCategory();

    String uriTemplate();

    RequestFormat requestFormat() default RequestFormat.JSON;
}
