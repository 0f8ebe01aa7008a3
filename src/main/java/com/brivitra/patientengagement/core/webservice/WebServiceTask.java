/*
 * Runs one HTTP request per task on a background thread. A descriptor object supplies the URL,
 * query string, headers, optional body and response parser. doInBackground hands the descriptor to
 * runService, which opens the connection, writes the headers and then the body, follows plain-HTTP
 * redirects by recursing, and turns the status code or any thrown exception into a
 * WebServiceResponse. onPostExecute reads that result on the UI thread and calls the descriptor's
 * onComplete or onError, so the descriptor links the background step to the UI step.
 */
package com.brivitra.patientengagement.core.webservice;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

class WebServiceTask<T> extends AsyncTask<IWebServiceTaskDescriptor<T>, Void, WebServiceTask.WebServiceResponse<T>> {
    /**
     * Holds the outcome of one run. Each constructor sets either a parsed response object or a
     * failure and leaves the other null, so callers tell success from failure by which one is set.
     */
    static class WebServiceResponse<T> {
        private IWebServiceTaskDescriptor<T> _service;
        private T _responseObject;
        private WebServiceFailedException _webServiceFailedException;

        WebServiceResponse(IWebServiceTaskDescriptor<T> service, WebServiceFailedException ex) {
            _service = service;
            _webServiceFailedException = ex;
        }

        WebServiceResponse(IWebServiceTaskDescriptor<T> service, T responseObject) {
            _service = service;
            _responseObject = responseObject;
        }

        T getResponseObject() {
            return _responseObject;
        }

        IWebServiceTaskDescriptor<T> getService() {
            return _service;
        }

        /**
         * Returns an empty string rather than null when there is no failure.
         */
        String getMessage() {
            if (_webServiceFailedException != null) {
                return _webServiceFailedException.getMessage();
            }
            return "";
        }

        public WebServiceFailedException getError() {
            return _webServiceFailedException;
        }
    }

    private static final String REQUESTED_WITH_HEADER = "X-Requested-With";
    private static final String COPYRIGHT_HEADER = "X-Epic-Copyright";
    private static final String COPYRIGHT_VALUE =
            "The contents of this message are copyrighted and confidential. Any use or reproduction of this message " +
            "other than with Epic's MyChart is strictly prohibited";
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 15000;
    private static final int HTTP_RESPONSE_TIMEOUT = 15000;

    @Override
    @SafeVarargs
    protected final WebServiceResponse<T> doInBackground(IWebServiceTaskDescriptor<T>... services) {
        // AsyncTask passes execute's arguments as an array. Anything other than exactly one
        // descriptor is logged and yields a null result.
        if (services.length != 1) {
            Log.e("WebServiceTask", "Invalid number of parameters passed, must be 1.");
            return null;
        }
        return runService(services[0]); //There will only be one in the list since only one was called with
    }

    private WebServiceResponse<T> runService(IWebServiceTaskDescriptor<T> service) {
        return runService(service, null);
    }

    /**
     * urlString is non-null only when following a redirect. Query parameters are applied again on
     * every hop whose URL does not already carry a query string.
     */
    private WebServiceResponse<T> runService(IWebServiceTaskDescriptor<T> service, String urlString) {
        HttpURLConnection urlConnection = null;
        try {
            URL url;
            if (urlString != null) {
                url = new URL(urlString.contains("?") ? urlString : setQueryParams(urlString, service));
            } else {
                url = new URL(setQueryParams(service.getUrl(), service));
            }
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(HTTP_RESPONSE_TIMEOUT);

            // Headers must be set before the body, because getOutputStream in setRequestBody opens
            // the connection, and headers cannot be changed after that.
            setRequestHeaders(urlConnection, service);
            setRequestBody(urlConnection, service);

            // When a body was written the connection is already open, so this call only matters
            // for requests without a body.
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 301
                    || responseCode == 302
                    || responseCode == 303
                    || responseCode == 307
                    || responseCode == 308) {
                // Redirects received over HTTPS are reported as a connection error instead of
                // being followed, so only plain-HTTP responses reach the recursion below.
                if (urlConnection instanceof HttpsURLConnection) {
                    // This is a 3XX that we don't support for https responses
                    return new WebServiceResponse<>(service, new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, "Bad redirect"));
                }

                // Location may be relative. Resolving it against the current URL makes it absolute
                // before the next hop.
                URL newUrl = new URL(url, urlConnection.getHeaderField("Location"));
                return runService(service, newUrl.toExternalForm());
            } else if (responseCode == 200 ||
                    responseCode == 201 ||
                    responseCode == 202
                    ) {
                // Only 200, 201 and 202 count as success. Codes such as 204 or 304 fall through to
                // the unknown-error branch.
                return handleSuccessfulResponse(urlConnection, service);
            } else if (responseCode == 400) {
                return new WebServiceResponse<>(service, new WebServiceFailedException(WebServiceExceptionType.WebClientBadRequestError));
            } else if (responseCode == 401) {
                return new WebServiceResponse<>(service, new WebServiceFailedException(WebServiceExceptionType.WebClientUnauthorizedError));
            } else if (responseCode > 401  && responseCode < 500) {
                // Codes 402 through 499, for example 403 or 404, are reported as connection errors
                // rather than as bad requests.
                return new WebServiceResponse<>(service, new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError));
            } else if (responseCode >= 500  && responseCode < 600) {
                return new WebServiceResponse<>(service, new WebServiceFailedException(WebServiceExceptionType.WebServerError));
            } else {
                return new WebServiceResponse<>(service, new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
            }
        } catch (WebServiceFailedException ex) {
            return new WebServiceResponse<>(service, ex);
        } catch (SSLException ex) {
            // SSLException extends IOException, so this clause must come before the general
            // IOException clause for it to be reported as a security error.
            return new WebServiceResponse<>(service, new WebServiceFailedException(WebServiceExceptionType.WebSecurityError, ex));
        } catch (MalformedURLException | VirtualMachineError | RuntimeException ex) {
            // Malformed URLs, runtime exceptions and VM errors such as OutOfMemoryError all become
            // a client error instead of escaping the background thread.
            return new WebServiceResponse<>(service, new WebServiceFailedException(WebServiceExceptionType.WebClientError, ex));
        } catch (IOException ex) {
            return new WebServiceResponse<>(service, new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, ex));
        } finally {
            // This runs after a redirect's recursive call has returned, so each hop's connection
            // is closed, innermost first.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private void setRequestBody(HttpURLConnection urlConnection, IWebServiceTaskDescriptor<T> service)
            throws IOException, WebServiceFailedException {
        if (service.hasPostBody()) {
            urlConnection.setDoOutput(true);
            // Fixed-length streaming requires the descriptor's reported length to equal the bytes
            // populateRequestContent writes. A mismatch surfaces as an IOException and is reported
            // as a connection error.
            urlConnection.setFixedLengthStreamingMode(service.getRequestLength());
            service.populateRequestContent(urlConnection.getOutputStream());
        }
    }

    private String setQueryParams(String url, IWebServiceTaskDescriptor<T> service) {
        Uri.Builder builder = new Uri.Builder();
        // The whole URL string goes in as an already-encoded path, and the descriptor's query text
        // is added after a "?" without further encoding.
        builder.encodedPath(url);
        builder.encodedQuery(service.getQueryParams());
        return builder.build().toString();
    }

    @Override
    protected void onPostExecute(WebServiceResponse<T> responseObject) {
        // Success is decided by whether a response object is present. handleSuccessfulResponse
        // never stores a null one, so null here means a failure whose exception is set.
        IWebServiceTaskDescriptor<T> taskDescriptor = responseObject.getService();
        T response = responseObject.getResponseObject();
        if (response != null) {
            taskDescriptor.onComplete(response);
        } else {
            taskDescriptor.onError(responseObject.getError());
        }
    }

    private WebServiceResponse<T> handleSuccessfulResponse(
            HttpURLConnection urlConnection,
            IWebServiceTaskDescriptor<T> service)
            throws IOException, WebServiceFailedException {
        T responseObject = service.handleResponseContent(urlConnection.getInputStream(),
                                                         urlConnection.getHeaderFields());

        // A parser that returns null is treated as a parsing failure, which keeps the null check
        // in onPostExecute a dependable success test.
        if (responseObject == null) {
            return new WebServiceResponse<>(service, new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError));
        }

        return new WebServiceResponse<>(service, responseObject);
    }

    private void setRequestHeaders(HttpURLConnection urlConnection, IWebServiceTaskDescriptor<T> service) {
        // addRequestProperty appends rather than replaces. A descriptor header with the same name
        // as one of these fixed headers is sent as an extra value.
        urlConnection.addRequestProperty(REQUESTED_WITH_HEADER, "Android");
        urlConnection.addRequestProperty(COPYRIGHT_HEADER, COPYRIGHT_VALUE);

        HashMap<String, String> headers = service.getRequestHeaders();
        if (headers != null) {
            // HashMap iteration order is unspecified, so descriptor headers are added in no fixed
            // order.
            for (String key : headers.keySet()) {
                urlConnection.addRequestProperty(key, headers.get(key));
            }
        }
    }
}
