package com.brivitra.patientengagement.core.component;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * Represents a view that is hosting a list of IComponents. This allows for creating hierarchical component view by
 * letting child components be aware the what type of parent that hosting it (so no tight-coupling).
 */
public interface IComponentHost {
    /**
     * Callback method to receive results from a launched component.
     *
     * @param fragment The fragment that was created from the implementation class type
     */
    void onLaunchComponentFragment(Fragment fragment);

    /**
     * Handles any error thrown by a web service as a result of a web service call made by IComponent.
     * @param ex Exception thrown by the web service that needs to be handled by the host
     * @return True if the host handles the exception. If the host does not, the host returns False.
     */
    boolean handleWebServiceTaskFailed(@Nullable WebServiceFailedException ex);
}
