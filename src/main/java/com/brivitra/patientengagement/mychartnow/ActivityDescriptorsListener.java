/*
 * Success callback for the activity-descriptor load: it passes the parsed NowInfo and the patient
 * context captured at construction to MyChartNowComponentAPI.getActivityDescriptors, then hands
 * the resulting list, which is never null, to the waiting listener.
 */
package com.brivitra.patientengagement.mychartnow;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

class ActivityDescriptorsListener implements OnWebServiceCompleteListener<NowInfo> {

    final MyChartNowComponentAPI api;
    final IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded listener;
    final PatientContext patientContext;

    ActivityDescriptorsListener(MyChartNowComponentAPI api, IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded listener,  PatientContext patientContext) {
        this.api = api;
        this.listener = listener;
        this.patientContext = patientContext;
    }

    @Override
    public void onWebServiceComplete(NowInfo response) {
        listener.onMyChartNowActivitiesLoaded(api.getActivityDescriptors(response, patientContext));
    }
}
