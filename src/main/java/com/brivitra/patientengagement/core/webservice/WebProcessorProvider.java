package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.processor.BedsideJsonResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.JsonResponseProcessor;

public final class WebProcessorProvider {

    /**
     * Returns a request processor based on the given format.
     * @param requestFormat Request format you're looking for
     * @return A request processor for the given format, null if there isn't one
     */
    public static IWebRequestProcessor getRequestProcessor(RequestFormat requestFormat) {
        IWebRequestProcessor processor;
        // requestFormat must not be null, because a switch on a null enum throws
        // NullPointerException. Each call returns a new processor. Formats other than JSON and Get
        // yield null.
        switch (requestFormat) {
            case JSON:
                processor = new JsonRequestProcessor();
                break;
            case Get:
                processor = new GetRequestProcessor();
                break;
            default:
                processor = null;
                break;
        }
        return processor;
    }

    /**
     * Returns a response processor of the given format and expected class.
     * @param responseFormat Response format you're looking for
     * @param responseClass Class the response processor will convert the resulting text to
     * @param <T> The object type the response processor will return
     * @return A response processor for the given format, null if the format isn't supported
     */
    public static <T> IWebResponseProcessor<T> getResponseProcessor(ResponseFormat responseFormat,
                                                                    Class<T> responseClass) {
        IWebResponseProcessor<T> processor;
        // responseFormat must not be null, for the same reason as above. Only JSON and
        // JSONWrappedBedside are supported; any other format returns null.
        switch (responseFormat) {
            case JSON:
                return new JsonResponseProcessor<>(responseClass);
            case JSONWrappedBedside:
                return new BedsideJsonResponseProcessor<>(responseClass);
            default:
                processor = null;
                break;
        }
        return processor;
    }

}
