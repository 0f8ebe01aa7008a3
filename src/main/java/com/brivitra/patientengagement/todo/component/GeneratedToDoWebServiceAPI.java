package com.brivitra.patientengagement.todo.component;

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
import com.brivitra.patientengagement.todo.models.TaskInstanceLogInfo;
import com.brivitra.patientengagement.todo.models.TaskInstanceSaveInfo;
import com.brivitra.patientengagement.todo.models.service.GetNotificationSettingsServiceResponse;
import com.brivitra.patientengagement.todo.models.service.GetPersonalizedGroupsServiceResponse;
import com.brivitra.patientengagement.todo.models.service.GetToDoChangesServiceResponse;
import com.brivitra.patientengagement.todo.models.service.GetToDoServiceResponse;
import com.brivitra.patientengagement.todo.models.service.LogTaskInstancesServiceResponse;
import com.brivitra.patientengagement.todo.models.service.PutNotificationSettingsServiceResponse;
import com.brivitra.patientengagement.todo.models.service.PutPersonalizedTimeServiceResponse;
import com.brivitra.patientengagement.todo.models.service.PutTaskInstancesServiceResponse;
import com.brivitra.patientengagement.todo.models.service.PutTaskStatusServiceResponse;
import com.brivitra.patientengagement.todo.models.service.PutViewedToDoChangeServiceResponse;

import java.util.List;

/**
 * Holds the single shared implementation of IToDoWebServiceAPI; the implementing class is private,
 * so callers can reach it only through getApi.
 */
public class GeneratedToDoWebServiceAPI {
    /**
     * Cached implementation, null until the first getApi call; each later call returns this same
     * object.
     */
    private static IToDoWebServiceAPI _instance;
    /**
     * Returns the shared implementation and creates it on first use; the implementation has no
     * fields, so every instance behaves the same and sharing one carries no per-patient state.
     */
    public static IToDoWebServiceAPI getApi()
    {
        // Null only before the first call, so in single-threaded use the implementation is
        // constructed at most once.
        if (_instance == null)
        {
            _instance = new ToDoWebServiceAPIImpl();
        }
        return _instance;
    }


    /**
     * Stateless implementation of the interface: each method builds a new WebService from its
     * arguments and returns it without running it.
     */
    private static class ToDoWebServiceAPIImpl implements IToDoWebServiceAPI
    {

        @Override
        public IWebService<GetToDoServiceResponse> getToDos(PatientContext ctx, List<String> toDoEventTypes)
        {
            // A new service object per call, so two requests built by the same method never share
            // a URL, headers or parameters.
            IWebService<GetToDoServiceResponse> myWebService = new WebService<>();
            Uri.Builder uriBuilder = new Uri.Builder();
            // ctx and ctx.getPatient() must be non-null, because both are dereferenced here before
            // any null test.
            String baseUri =  ctx.getPatient().getWebServiceUrl(UrlType.Interconnect);
            // A URL supplied by the patient takes priority; the app-wide Interconnect URL from
            // UrlProvider applies only when the patient returns null.
            if (baseUri == null) {
                baseUri = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // The suffix selects the 2017 namespace, matching Namespace_2017 on the interface
            // method; for example, base "B" becomes path "B_2017".
            uriBuilder.encodedPath(baseUri + "_2017");
            // The endpoint segment is added only for patients that implement IPEPatientIndex. With
            // patient index 4, the builder joins the parts with a slash to give
            // "B_2017/4/gettodos". For any other patient type the path stops at "B_2017" with no
            // endpoint name.
            if (ctx != null && ctx.getPatient() instanceof IPEPatientIndex)
                uriBuilder.appendEncodedPath(((IPEPatientIndex)ctx.getPatient()).getPatientIndex() + "/gettodos");
            // The URL is copied into the service as a finished string, so later changes to
            // uriBuilder would not reach it.
            myWebService.setUrl(uriBuilder.build().toString());
            // The user agent comes from the shared UserAgentProvider rather than from ctx, so it
            // is identical for every patient.
            myWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // The authorization value is a fixed scheme word, one space, then the user's
            // TokenType.MyChart token; if the token is null, Java string concatenation inserts the
            // text "null".
            String authHeader = "MyChart" + " " + ctx.getUser().getToken(TokenType.MyChart);
            myWebService.setAuthorization(authHeader);
            // Locale and device ID travel as custom headers; every method in this class adds the
            // same two headers in the same order.
            myWebService.addHeader("X-Epic-Locale", ctx.getUser().getLocaleString());
            myWebService.addHeader("X-Epic-DeviceID", ctx.getUser().getDeviceID());
            // Request and response both use JSON here; the response processor is given the target
            // class so the parsed result has the method's declared response type.
            myWebService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            myWebService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetToDoServiceResponse.class));
            // The parameter name must equal the @Parameter name on the interface method so that
            // both declarations describe the same request.
            myWebService.addParameter("ToDoEventTypes", toDoEventTypes);
            return myWebService;
        }

        /**
         * Builds the request for recent to-do changes, passing changeCount and timeRange as
         * integer parameters; it uses the same 2017 namespace and header sequence as getToDos.
         */
        @Override
        public IWebService<GetToDoChangesServiceResponse> getToDoChanges(PatientContext ctx, int changeCount, int timeRange)
        {
            IWebService<GetToDoChangesServiceResponse> myWebService = new WebService<>();
            Uri.Builder uriBuilder = new Uri.Builder();
            // Same base-URL resolution as getToDos: the patient's URL first, with the UrlProvider
            // fallback when it is null.
            String baseUri =  ctx.getPatient().getWebServiceUrl(UrlType.Interconnect);
            if (baseUri == null) {
                baseUri = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            uriBuilder.encodedPath(baseUri + "_2017");
            if (ctx != null && ctx.getPatient() instanceof IPEPatientIndex)
                uriBuilder.appendEncodedPath(((IPEPatientIndex)ctx.getPatient()).getPatientIndex() + "/gettodochanges");
            myWebService.setUrl(uriBuilder.build().toString());
            myWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            // ctx.getUser() must also be non-null; it is read three times per request, for the
            // token, the locale and the device ID.
            String authHeader = "MyChart" + " " + ctx.getUser().getToken(TokenType.MyChart);
            myWebService.setAuthorization(authHeader);
            myWebService.addHeader("X-Epic-Locale", ctx.getUser().getLocaleString());
            myWebService.addHeader("X-Epic-DeviceID", ctx.getUser().getDeviceID());
            myWebService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            myWebService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetToDoChangesServiceResponse.class));
            // ChangeCount and TimeRange must keep the exact spelling used in the interface's
            // @Parameter annotations.
            myWebService.addParameter("ChangeCount", changeCount);
            myWebService.addParameter("TimeRange", timeRange);
            return myWebService;
        }

        /**
         * Builds a request that records the status of one task occurrence: TaskID and TaskInstant
         * identify the occurrence, and Status and EducationPointStatus carry integer codes passed
         * through unchanged.
         */
        @Override
        public IWebService<PutTaskStatusServiceResponse> putTaskStatus(PatientContext ctx, String taskId, String taskInstant, int status, int educationPointStatus)
        {
            IWebService<PutTaskStatusServiceResponse> myWebService = new WebService<>();
            Uri.Builder uriBuilder = new Uri.Builder();
            String baseUri =  ctx.getPatient().getWebServiceUrl(UrlType.Interconnect);
            if (baseUri == null) {
                baseUri = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            uriBuilder.encodedPath(baseUri + "_2017");
            if (ctx != null && ctx.getPatient() instanceof IPEPatientIndex)
                uriBuilder.appendEncodedPath(((IPEPatientIndex)ctx.getPatient()).getPatientIndex() + "/puttaskstatus");
            myWebService.setUrl(uriBuilder.build().toString());
            myWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            String authHeader = "MyChart" + " " + ctx.getUser().getToken(TokenType.MyChart);
            myWebService.setAuthorization(authHeader);
            myWebService.addHeader("X-Epic-Locale", ctx.getUser().getLocaleString());
            myWebService.addHeader("X-Epic-DeviceID", ctx.getUser().getDeviceID());
            myWebService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            myWebService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, PutTaskStatusServiceResponse.class));
            // The four parameters are added in the same order as the method's arguments.
            myWebService.addParameter("TaskID", taskId);
            myWebService.addParameter("TaskInstant", taskInstant);
            myWebService.addParameter("Status", status);
            myWebService.addParameter("EducationPointStatus", educationPointStatus);
            return myWebService;
        }

        /**
         * Saves a batch of TaskInstanceSaveInfo items in one request; unlike putTaskStatus, it
         * targets the 2018 namespace.
         */
        @Override
        public IWebService<PutTaskInstancesServiceResponse> putTaskInstances(PatientContext ctx, List<TaskInstanceSaveInfo> taskInstances)
        {
            IWebService<PutTaskInstancesServiceResponse> myWebService = new WebService<>();
            Uri.Builder uriBuilder = new Uri.Builder();
            String baseUri =  ctx.getPatient().getWebServiceUrl(UrlType.Interconnect);
            if (baseUri == null) {
                baseUri = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // The _2018 suffix matches Namespace_2018 on the interface; changing one without the
            // other would send the request to a different namespace from the one the interface
            // declares.
            uriBuilder.encodedPath(baseUri + "_2018");
            if (ctx != null && ctx.getPatient() instanceof IPEPatientIndex)
                uriBuilder.appendEncodedPath(((IPEPatientIndex)ctx.getPatient()).getPatientIndex() + "/puttaskinstances");
            myWebService.setUrl(uriBuilder.build().toString());
            myWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            String authHeader = "MyChart" + " " + ctx.getUser().getToken(TokenType.MyChart);
            myWebService.setAuthorization(authHeader);
            myWebService.addHeader("X-Epic-Locale", ctx.getUser().getLocaleString());
            myWebService.addHeader("X-Epic-DeviceID", ctx.getUser().getDeviceID());
            myWebService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            myWebService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, PutTaskInstancesServiceResponse.class));
            // The whole list goes as one TaskInstances parameter instead of one request per item.
            myWebService.addParameter("TaskInstances", taskInstances);
            return myWebService;
        }

        /**
         * Marks a single to-do change as viewed, identified by changeId and changeDat, which are
         * sent as ChangeID and ChangeDAT.
         */
        @Override
        public IWebService<PutViewedToDoChangeServiceResponse> putViewedToDoChange(PatientContext ctx, String changeId, String changeDat)
        {
            IWebService<PutViewedToDoChangeServiceResponse> myWebService = new WebService<>();
            Uri.Builder uriBuilder = new Uri.Builder();
            String baseUri =  ctx.getPatient().getWebServiceUrl(UrlType.Interconnect);
            if (baseUri == null) {
                baseUri = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // Uses the 2017 namespace, like the other change-related method, getToDoChanges.
            uriBuilder.encodedPath(baseUri + "_2017");
            if (ctx != null && ctx.getPatient() instanceof IPEPatientIndex)
                uriBuilder.appendEncodedPath(((IPEPatientIndex)ctx.getPatient()).getPatientIndex() + "/putviewedtodochange");
            myWebService.setUrl(uriBuilder.build().toString());
            myWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            String authHeader = "MyChart" + " " + ctx.getUser().getToken(TokenType.MyChart);
            myWebService.setAuthorization(authHeader);
            myWebService.addHeader("X-Epic-Locale", ctx.getUser().getLocaleString());
            myWebService.addHeader("X-Epic-DeviceID", ctx.getUser().getDeviceID());
            myWebService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            myWebService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, PutViewedToDoChangeServiceResponse.class));
            myWebService.addParameter("ChangeID", changeId);
            myWebService.addParameter("ChangeDAT", changeDat);
            return myWebService;
        }

        /**
         * Has the same shape as putTaskInstances, including the 2018 namespace and the
         * TaskInstances parameter name, but takes TaskInstanceLogInfo items and targets the
         * logtaskinstances endpoint.
         */
        @Override
        public IWebService<LogTaskInstancesServiceResponse> logTaskInstances(PatientContext ctx, List<TaskInstanceLogInfo> taskInstances)
        {
            IWebService<LogTaskInstancesServiceResponse> myWebService = new WebService<>();
            Uri.Builder uriBuilder = new Uri.Builder();
            String baseUri =  ctx.getPatient().getWebServiceUrl(UrlType.Interconnect);
            if (baseUri == null) {
                baseUri = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // For example, base "B" with patient index 4 gives "B_2018/4/logtaskinstances".
            uriBuilder.encodedPath(baseUri + "_2018");
            if (ctx != null && ctx.getPatient() instanceof IPEPatientIndex)
                uriBuilder.appendEncodedPath(((IPEPatientIndex)ctx.getPatient()).getPatientIndex() + "/logtaskinstances");
            myWebService.setUrl(uriBuilder.build().toString());
            myWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            String authHeader = "MyChart" + " " + ctx.getUser().getToken(TokenType.MyChart);
            myWebService.setAuthorization(authHeader);
            myWebService.addHeader("X-Epic-Locale", ctx.getUser().getLocaleString());
            myWebService.addHeader("X-Epic-DeviceID", ctx.getUser().getDeviceID());
            myWebService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            myWebService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, LogTaskInstancesServiceResponse.class));
            myWebService.addParameter("TaskInstances", taskInstances);
            return myWebService;
        }

        /**
         * Fetches notification settings; no parameters are added, so the request carries only the
         * URL, headers and JSON processors.
         */
        @Override
        public IWebService<GetNotificationSettingsServiceResponse> getNotificationSettings(PatientContext ctx)
        {
            IWebService<GetNotificationSettingsServiceResponse> myWebService = new WebService<>();
            Uri.Builder uriBuilder = new Uri.Builder();
            String baseUri =  ctx.getPatient().getWebServiceUrl(UrlType.Interconnect);
            if (baseUri == null) {
                baseUri = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // For example, base "B" with patient index 4 gives "B_2018/4/getnotificationsettings".
            uriBuilder.encodedPath(baseUri + "_2018");
            if (ctx != null && ctx.getPatient() instanceof IPEPatientIndex)
                uriBuilder.appendEncodedPath(((IPEPatientIndex)ctx.getPatient()).getPatientIndex() + "/getnotificationsettings");
            myWebService.setUrl(uriBuilder.build().toString());
            myWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            String authHeader = "MyChart" + " " + ctx.getUser().getToken(TokenType.MyChart);
            myWebService.setAuthorization(authHeader);
            myWebService.addHeader("X-Epic-Locale", ctx.getUser().getLocaleString());
            myWebService.addHeader("X-Epic-DeviceID", ctx.getUser().getDeviceID());
            myWebService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            myWebService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetNotificationSettingsServiceResponse.class));
            return myWebService;
        }

        /**
         * Saves reminder preferences: two boolean flags plus dailyDigestTimeUtc, a string passed
         * through as given, so its format is whatever the caller supplies.
         */
        @Override
        public IWebService<PutNotificationSettingsServiceResponse> putNotificationSettings(PatientContext ctx, boolean receiveTaskReminders, boolean useDailyDigest, String dailyDigestTimeUtc)
        {
            IWebService<PutNotificationSettingsServiceResponse> myWebService = new WebService<>();
            Uri.Builder uriBuilder = new Uri.Builder();
            String baseUri =  ctx.getPatient().getWebServiceUrl(UrlType.Interconnect);
            if (baseUri == null) {
                baseUri = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            uriBuilder.encodedPath(baseUri + "_2018");
            if (ctx != null && ctx.getPatient() instanceof IPEPatientIndex)
                uriBuilder.appendEncodedPath(((IPEPatientIndex)ctx.getPatient()).getPatientIndex() + "/putnotificationsettings");
            myWebService.setUrl(uriBuilder.build().toString());
            myWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            String authHeader = "MyChart" + " " + ctx.getUser().getToken(TokenType.MyChart);
            myWebService.setAuthorization(authHeader);
            myWebService.addHeader("X-Epic-Locale", ctx.getUser().getLocaleString());
            myWebService.addHeader("X-Epic-DeviceID", ctx.getUser().getDeviceID());
            myWebService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            myWebService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, PutNotificationSettingsServiceResponse.class));
            // The booleans go in as they are, and the three parameter names match the interface's
            // @Parameter values.
            myWebService.addParameter("ReceiveTaskReminders", receiveTaskReminders);
            myWebService.addParameter("UseDailyDigest", useDailyDigest);
            myWebService.addParameter("DailyDigestTimeUTC", dailyDigestTimeUtc);
            return myWebService;
        }

        /**
         * Fetches personalized groups without parameters; this is the only method here whose
         * request processor is not JSON.
         */
        @Override
        public IWebService<GetPersonalizedGroupsServiceResponse> getPersonalizedGroups(PatientContext ctx)
        {
            IWebService<GetPersonalizedGroupsServiceResponse> myWebService = new WebService<>();
            Uri.Builder uriBuilder = new Uri.Builder();
            String baseUri =  ctx.getPatient().getWebServiceUrl(UrlType.Interconnect);
            if (baseUri == null) {
                baseUri = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            uriBuilder.encodedPath(baseUri + "_2017");
            if (ctx != null && ctx.getPatient() instanceof IPEPatientIndex)
                uriBuilder.appendEncodedPath(((IPEPatientIndex)ctx.getPatient()).getPatientIndex() + "/getpersonalizedgroups");
            myWebService.setUrl(uriBuilder.build().toString());
            myWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            String authHeader = "MyChart" + " " + ctx.getUser().getToken(TokenType.MyChart);
            myWebService.setAuthorization(authHeader);
            myWebService.addHeader("X-Epic-Locale", ctx.getUser().getLocaleString());
            myWebService.addHeader("X-Epic-DeviceID", ctx.getUser().getDeviceID());
            // RequestFormat.Get matches requestFormat = RequestFormat.Get on the interface; every
            // other method in this class uses the JSON request processor.
            myWebService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.Get));
            myWebService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetPersonalizedGroupsServiceResponse.class));
            return myWebService;
        }

        /**
         * Stores a personalized time for one group; personalizedTimeInSeconds is a String, so the
         * caller formats the seconds, for example "3600" for one hour.
         */
        @Override
        public IWebService<PutPersonalizedTimeServiceResponse> putPersonalizedTime(PatientContext ctx, String groupId, String personalizedTimeInSeconds)
        {
            IWebService<PutPersonalizedTimeServiceResponse> myWebService = new WebService<>();
            Uri.Builder uriBuilder = new Uri.Builder();
            String baseUri =  ctx.getPatient().getWebServiceUrl(UrlType.Interconnect);
            if (baseUri == null) {
                baseUri = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // For example, base "B" with patient index 4 gives "B_2017/4/putpersonalizedtime".
            uriBuilder.encodedPath(baseUri + "_2017");
            if (ctx != null && ctx.getPatient() instanceof IPEPatientIndex)
                uriBuilder.appendEncodedPath(((IPEPatientIndex)ctx.getPatient()).getPatientIndex() + "/putpersonalizedtime");
            myWebService.setUrl(uriBuilder.build().toString());
            myWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgentString());
            String authHeader = "MyChart" + " " + ctx.getUser().getToken(TokenType.MyChart);
            myWebService.setAuthorization(authHeader);
            myWebService.addHeader("X-Epic-Locale", ctx.getUser().getLocaleString());
            myWebService.addHeader("X-Epic-DeviceID", ctx.getUser().getDeviceID());
            myWebService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            myWebService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, PutPersonalizedTimeServiceResponse.class));
            // GroupID selects which group the time applies to; both values are forwarded as
            // strings.
            myWebService.addParameter("GroupID", groupId);
            myWebService.addParameter("PersonalizedTimeInSeconds", personalizedTimeInSeconds);
            return myWebService;
        }
    }
}
