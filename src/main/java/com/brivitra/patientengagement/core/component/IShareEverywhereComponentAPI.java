package com.brivitra.patientengagement.core.component;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for accessing the API of the ShareEverywhere component.
 */
public interface IShareEverywhereComponentAPI extends IComponentAPI {

    /**
     * Checks whether the PatientContext has access to ShareEverywhere.
     * @param patientContext The PatientContext to check
     * @return the access result for ShareEverywhere
     */
    ComponentAccessResult hasAccessForShareEverywhere(@Nullable PatientContext patientContext);

    /**
     * Returns an instance of a ShareEverywhereFragment for the given PatientContext
     * @param patientContext The PatientContext to use to create the ShareEverywhereFragment
     */
    Fragment getShareEverywhereFragment(@Nullable PatientContext patientContext);
}
