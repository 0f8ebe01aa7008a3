package com.brivitra.patientengagement.core.webservice.processor;

/**
 * Reads a response of a bedside service. Its body is JSON of the response type, read the same way
 * as any other JSON response.
 */
public class BedsideJsonResponseProcessor<T> extends JsonResponseProcessor<T> {

    public BedsideJsonResponseProcessor(Class<T> type) {
        super(type);
    }
}
