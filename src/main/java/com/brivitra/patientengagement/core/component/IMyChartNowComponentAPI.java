package com.brivitra.patientengagement.core.component;

import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

/**
 * Results from getMyChartNowActivities come back through OnMyChartNowActivitiesLoaded rather than
 * a return value. Callers should not expect the list to be ready when that call returns.
 * getMyChartNowIcon returns a drawable resource id.
 */
public interface IMyChartNowComponentAPI extends IComponentAPI {
    /**
     * @param patientContext The patient context for the my chart now fragment
     * @return An instance of MyChartNowFragment
     */
    Fragment getMyChartNowFragment(PatientContext patientContext);

    /**
     * @param iconName The name of the icon that the fragment passes.
     * @return The DrawableRes resource id associated with the iconName.
     */
    @DrawableRes
    int getMyChartNowIcon(String iconName);

    /**
     * The callback handler for getting activities associated with a PatientContext
     */
    interface OnMyChartNowActivitiesLoaded {
        /**
         * A method called upon retrieval of activities
         * @param activities A List of activities associated with a PatientContext
         */
        void onMyChartNowActivitiesLoaded(List<String> activities);
    }

    /**
     * Loads the activities associated with a PatientContext and reports them to the listener.
     */
    void getMyChartNowActivities(PatientContext patientContext, OnMyChartNowActivitiesLoaded listener);
}
