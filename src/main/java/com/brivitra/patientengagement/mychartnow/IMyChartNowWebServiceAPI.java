/*
 * Declares the single current-context request. Its annotation gives the 2018 namespace, the
 * service category and the "{PatientIndex}/Now/GetCurrentContext" template, matching the URL that
 * GeneratedMyChartNowWebServiceAPI builds by hand, and the PatientContext parameter supplies the
 * index and credentials.
 */
package com.brivitra.patientengagement.mychartnow;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.core.webservice.annotation.WebServiceCategory;

public interface IMyChartNowWebServiceAPI {

    @WebRequest(myChartNamespace = MyChartNamespace.Namespace_2018, serviceCategory = WebServiceCategory.MyChartMobile, uriTemplate = "{PatientIndex}/Now/GetCurrentContext")
    IWebService<NowInfo> getCurrentContext(
            @Context PatientContext patientContext);
}
