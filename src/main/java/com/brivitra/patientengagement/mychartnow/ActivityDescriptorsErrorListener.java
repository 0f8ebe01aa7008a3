/*
 * Error callback for the activity-descriptor load: any web service failure reaches the waiting
 * listener as a null list, the same answer MyChartNowComponentAPI gives when the feature is
 * switched off.
 */
package com.brivitra.patientengagement.mychartnow;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

class ActivityDescriptorsErrorListener implements OnWebServiceErrorListener {

    final MyChartNowComponentAPI api;
    final IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded listener;

    ActivityDescriptorsErrorListener(MyChartNowComponentAPI api, IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded listener) {
        this.api = api;
        this.listener = listener;
    }

    @Override
    public void onWebServiceError(WebServiceFailedException exception) {
        listener.onMyChartNowActivitiesLoaded(null);
    }
}
