/*
 * Builds, but does not run, the request that fetches the current-context NowInfo for a patient.
 * One implementation is created on first use and shared after that. getCurrentContext assembles
 * the URL, user agent, token authorization, locale and device headers, plus JSON request and
 * response processors, so the caller only attaches listeners and calls run.
 */
package com.brivitra.patientengagement.mychartnow;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

public class GeneratedMyChartNowWebServiceAPI {
    private static IMyChartNowWebServiceAPI _instance;

    public static IMyChartNowWebServiceAPI getApi() {
        if (_instance == null) {
            _instance = new MyChartNowWebServiceAPIImpl();
        }
        return _instance;
    }

    private static class MyChartNowWebServiceAPIImpl implements IMyChartNowWebServiceAPI {
        public IWebService<NowInfo> getCurrentContext(PatientContext patientContext) {
            IWebService<NowInfo> service = new WebService<>();

            Uri.Builder webServiceUrlBuilder = new Uri.Builder();
            // The patient's own Interconnect URL wins; the app-wide UrlProvider value is used only
            // when the patient has none.
            String webServiceUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
            if (null == webServiceUrl) {
                UrlProvider urlProvider = UrlProvider.getInstance();
                webServiceUrl = urlProvider.getUrlString(UrlType.Interconnect);
            }
            // The year suffix goes onto the base path, so a base of "X" becomes "X_2018". It
            // becomes "X_2018/<index>/Now/GetCurrentContext" when the patient exposes an index;
            // otherwise the path stops at the suffix.
            webServiceUrlBuilder.encodedPath(webServiceUrl + "_2018");

            if (patientContext != null) {
                if (patientContext.getPatient() instanceof IPEPatientIndex) {
                    webServiceUrlBuilder.appendEncodedPath(((IPEPatientIndex)patientContext.getPatient()).getPatientIndex() + "/Now/GetCurrentContext");
                }
            }

            service.setUrl(webServiceUrlBuilder.build().toString());

            UserAgentProvider provider = UserAgentProvider.getInstance();
            service.setUserAgent(provider.getUserAgentString());

            // The header value is a fixed scheme word, a space, then the user's token of the
            // matching type.
            String tokenString = "MyChart " + patientContext.getUser().getToken(TokenType.MyChart);
            service.setAuthorization(tokenString);

            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocaleString());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response processor is asked for JSON mapped to NowInfo, which matches this
            // service's result type.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, NowInfo.class));

            return service;
        }
    }
}
