package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.HashMap;

/**
 * Singleton that holds the base URL of each kind of web service. The library sets the
 * Interconnect URL after login; generated web service APIs fall back to it when the patient has
 * no URL of its own.
 */
public class UrlProvider {

    private static final UrlProvider sUrlProvider = new UrlProvider();

    public static UrlProvider getInstance() {
        return sUrlProvider;
    }

    private final HashMap<UrlType, String> _urls = new HashMap<>();

    private UrlProvider() {
    }

    /**
     * Replaces the URL stored for the given type.
     */
    public void setUrl(UrlType urlType, String url) {
        _urls.put(urlType, url);
    }

    /**
     * Returns the URL stored for the given type, or null when none was set.
     */
    public String getUrlString(UrlType urlType) {
        return _urls.get(urlType);
    }
}
