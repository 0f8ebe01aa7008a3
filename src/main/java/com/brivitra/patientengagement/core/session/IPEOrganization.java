package com.brivitra.patientengagement.core.session;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

/**
 * An interface that represents an Organization.
 */
public interface IPEOrganization {

    /**
     * The custom strings supported by an organization
     */
    enum OrganizationCustomString {
        /**
         * Key passed as customIdentifier to both getCustomString overloads; it is the only custom
         * string this enum defines.
         */
        ShareEverywhereAdditionalText
    }

    /**
     * Gets the organization's identifier.
     *
     * @return the organization's identifier.
     */
    String getIdentifier();

    /**
     * Gets whether a feature is available.
     *
     * @param feature the SupportedFeature enum we are checking for
     * @return true if the feature is available.
     */
    boolean isFeatureAvailable(SupportedFeature feature);

    /**
     * Gets the MyChart brand name for this organization.
     *
     * @return the MyChart brand name for this organization.
     */
    String getMyChartBrandName();

    /**
     * Gets the theme that has been set by this organization as a class implementing IPETheme
     *
     * @return the theme for this organization.
     */
    IPETheme getTheme();

    /**
     * Gets the customizable string for this organization
     *
     * @return the customizable string for this organization
     */
    String getCustomString(Context context, OrganizationCustomString customIdentifier);

    /**
     * The return type is ArrayList rather than List, so implementations and callers share that
     * concrete type. ContextProvider matches organizations only through getIdentifier, compared as
     * strings, so identifiers must be stable for the lifetime of a context.
     */
    ArrayList<String> getOrganizationAllowedHosts();

    /**
     * A method that allows an organization to create custom strings with replacement variables.
     *
     * @param context               The context used for getting the custom string.
     * @param customIdentifier      The identifier to get the string before replacing parameters
     * @param replacementParameters A parameter with strings to replace in the custom string.
     * @return The custom string after replacements
     */
    String getCustomString(Context context, OrganizationCustomString customIdentifier, Map<String, String> replacementParameters);
}
