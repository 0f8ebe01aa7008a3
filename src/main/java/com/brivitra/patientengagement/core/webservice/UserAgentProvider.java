/*
 * Builds the value for the User-Agent header as prefix/appVersion model/deviceModel OS/osRelease,
 * from one lazily created instance shared by all callers.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.Build;

public class UserAgentProvider {

    private static final String DEFAULT_USER_AGENT = "Epic";

    private static UserAgentProvider _instance;
    private final String _appVersion;
    private final String _modelName;
    private final String _osVersion;
    private String _userAgentPrefix;

    private UserAgentProvider(String appVersion, String modelName, String osVersion) {
        this._appVersion = appVersion;
        this._modelName = modelName;
        this._osVersion = osVersion;
        this._userAgentPrefix = DEFAULT_USER_AGENT;
    }

    public static UserAgentProvider getInstance() {
        if (_instance == null) {
            // Whitespace becomes underscores so each part stays one token, e.g. a model "Model
            // One" becomes "Model_One"; a null model becomes an empty string.
            String modelName = Build.MODEL != null ? Build.MODEL.replaceAll("\\s", "_") : "";
            String osVersion =
                    Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE.replaceAll("\\s", "_")
                            : "";
            _instance = new UserAgentProvider("8.7", modelName, osVersion);
        }
        return _instance;
    }

    /**
     * Sets a custom User Agent prefix, followed by version, model name, and OS version
     * @param userAgentPrefix Text to set for the User Agent prefix
     */
    public void setUserAgentPrefix(String userAgentPrefix) {
        this._userAgentPrefix = userAgentPrefix;
    }

    public String getUserAgentString() {
        // Assembled on every call, so a prefix set by setUserAgentPrefix shows up in all strings
        // built afterwards.
        return _userAgentPrefix + "/" + _appVersion + " model/" + _modelName + " OS/" + _osVersion;
    }
}
