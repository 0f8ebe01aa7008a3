/*
 * Declares the to-do web requests as annotated methods. Each @WebRequest gives the namespace year,
 * the service category and a URI template whose {PatientIndex} placeholder takes the patient's
 * index. @Context marks the PatientContext that supplies the URL, token and headers, and
 * @Parameter names each request parameter. GeneratedToDoWebServiceAPI repeats these values in
 * code, so any change to a name, namespace, template or format here has to be matched there.
 */
package com.brivitra.patientengagement.todo.component;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;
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
 * Each method returns an IWebService typed by its response class; the implementation builds it
 * without running it, so sending and handling the result are left to the caller.
 */
public interface IToDoWebServiceAPI {

    //Names and URI stubs of functions mapped to web services

    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2017, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/gettodos")
    IWebService<GetToDoServiceResponse> getToDos(@Context PatientContext ctx, @Parameter(name = "ToDoEventTypes") List<String> toDoEventTypes);

    /**
     * To do changes endpoint
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2017, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/gettodochanges")
    IWebService<GetToDoChangesServiceResponse> getToDoChanges(@Context PatientContext ctx, @Parameter(name = "ChangeCount") int changeCount, @Parameter(name = "TimeRange") int timeRange);


    /**
     * Status and EducationPointStatus are plain ints, while the two strings identify which task
     * occurrence is updated.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2017, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/puttaskstatus")
    IWebService<PutTaskStatusServiceResponse> putTaskStatus(@Context PatientContext ctx, @Parameter(name = "TaskID") String taskId, @Parameter(name = "TaskInstant") String taskInstant, @Parameter(name = "Status") int status, @Parameter(name = "EducationPointStatus") int educationPointStatus);

    /**
     * One of four methods on Namespace_2018, together with logTaskInstances,
     * getNotificationSettings and putNotificationSettings; the rest use Namespace_2017.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/puttaskinstances")
    IWebService<PutTaskInstancesServiceResponse> putTaskInstances(@Context PatientContext ctx, @Parameter(name = "TaskInstances") List<TaskInstanceSaveInfo> taskInstances);

    /**
     * The parameter name keeps the exact spelling ChangeDAT, even though the Java argument is
     * changeDat.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2017, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/putviewedtodochange")
    IWebService<PutViewedToDoChangeServiceResponse> putViewedToDoChange(@Context PatientContext ctx, @Parameter(name = "ChangeID") String changeId, @Parameter(name = "ChangeDAT") String changeDat);

    /**
     * Shares the TaskInstances parameter name with putTaskInstances but carries
     * TaskInstanceLogInfo elements.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/logtaskinstances")
    IWebService<LogTaskInstancesServiceResponse> logTaskInstances(@Context PatientContext ctx, @Parameter(name = "TaskInstances") List<TaskInstanceLogInfo> taskInstances);

    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/getnotificationsettings")
    IWebService<GetNotificationSettingsServiceResponse> getNotificationSettings(@Context PatientContext ctx);

    /**
     * DailyDigestTimeUTC is declared as a String rather than a time type, so the caller chooses
     * its text form.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/putnotificationsettings")
    IWebService<PutNotificationSettingsServiceResponse> putNotificationSettings(@Context PatientContext ctx, @Parameter(name = "ReceiveTaskReminders") boolean receiveTaskReminders, @Parameter(name = "UseDailyDigest") boolean useDailyDigest, @Parameter(name = "DailyDigestTimeUTC") String dailyDigestTimeUtc);

    /**
     * The only declaration that sets requestFormat, choosing RequestFormat.Get; the implementation
     * picks the Get request processor to match.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2017, requestFormat = RequestFormat.Get, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/getpersonalizedgroups")
    IWebService<GetPersonalizedGroupsServiceResponse> getPersonalizedGroups(@Context PatientContext ctx);

    /**
     * PersonalizedTimeInSeconds is declared as a String, so the number of seconds is sent as text.
     */
    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2017, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/putpersonalizedtime")
    IWebService<PutPersonalizedTimeServiceResponse> putPersonalizedTime(@Context PatientContext ctx, @Parameter(name = "GroupID") String groupId, @Parameter(name = "PersonalizedTimeInSeconds") String personalizedTimeInSeconds);


}
