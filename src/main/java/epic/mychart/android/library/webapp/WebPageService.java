package epic.mychart.android.library.webapp;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Retrieves login tokens and URLs for pages on the MyChart website.
 */
public final class WebPageService {
    /**
     * Interface which must be used to handle the completion, either successful or non-successful,
     * of an attempt to create a MyChart URL.
     */
    public interface ICreateMyChartUrlCallback {
        /**
         * Method called after a MyChart URL has been successfully created.
         *
         * @param urlResponse An object containing the information needed to view the URL.
         */
        void onUrlCreated(IMyChartUrlResponse urlResponse);

        /**
         * Method that is called when a MyChart URL has not been successfully created.
         *
         * @param callInfo An object containing information about the call that was made.
         */
        void onUrlCreationFailed(CallInformation callInfo);
    }

    private static final String MODE_PARAMETER_KEY = "mode";
    private static final String CUSTOM_MODE = "custommode";
    private static final String LOGIN_TOKEN_ACCESS_TYPE_MOBILE = "2";
    private static final String LOGIN_TOKEN_ACCESS_TYPE_STANDARD = "7";
    public static final String WEBVIEW_MODE_MAIN_PAGE = "localeawaremainpage";
    /**
     * Process-wide static state shared by every caller. The getters return copies, so callers
     * change it only through the methods below.
     */
    private static final Set<String> COOKIES_WHITE_LIST = new HashSet<>();
    private static final Map<String, String> HTTP_HEADER_FIELDS = new HashMap<>();

    private WebPageService() {}

    /**
     * Add a cookie to the cookie whitelist.
     *
     * @param cookie {@link String} The cookie to add to the cookie whitelist.
     */
    public static void addCookieToWhiteList(@NonNull String cookie) {
        // Duplicates collapse, because this is a set.
        COOKIES_WHITE_LIST.add(cookie);
    }

    /**
     * Removes a cookie from the cookie whitelist.
     *
     * @param cookie {@link String} The cookie to remove.
     */
    public static void removeCookieFromWhiteList(String cookie) {
        // Null or empty names are ignored.
        if (!StringUtil.isNullOrEmpty(cookie)) {
            COOKIES_WHITE_LIST.remove(cookie);
        }
    }

    /**
     * Clears all cookies from the cookie whitelist.
     */
    public static void clearAllCookiesFromWhiteList() {
        COOKIES_WHITE_LIST.clear();
    }

    /**
     * Returns a copy of the current cookie whitelist.
     *
     * @return The current cookie whitelist.
     */
    public static Set<String> getCookiesInWhiteList() {
        // A copy, so changes to the returned set do not affect the whitelist, and later whitelist
        // changes do not show up in it.
        return new HashSet<>(COOKIES_WHITE_LIST);
    }

    /**
     * Returns whether the mobile-optimized web feature is available.
     *
     * @see WebPageService#isMobileOptimizedFeatureAvailable(boolean)
     *
     * @return True if the mobile-optimized web feature is available, false otherwise;
     */
    public static boolean isMobileOptimizedFeatureAvailable() {
        return Session.isFeatureAvailable2015(AuthenticateResponse.Available2015Features.MobileOptimizedWeb);
    }

    /**
     * Returns whether the mobile-optimized web feature is available. If {@code checkForNppJumpSupport}
     * is true, {@link AuthenticateResponse.Available2018Features#NPP_MOBILE_OPTIMIZED_JUMP} must also be available.
     *
     * @param checkForNppJumpSupport {@link Boolean} If the NPP mobile-optimized web jump feature should be checked
     * @return True if the mobile-optimized web feature is available, false otherwise;
     */
    public static boolean isMobileOptimizedFeatureAvailable(boolean checkForNppJumpSupport) {
        if (checkForNppJumpSupport) {
            // Both features are required. The 2018 check runs first and short-circuits the 2015
            // check.
            return Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.NPP_MOBILE_OPTIMIZED_JUMP) && isMobileOptimizedFeatureAvailable();
        }
        return isMobileOptimizedFeatureAvailable();
    }

    /**
     * @param mode The mode of the web page to launch
     * @param additionalParameters A list of additional parameters
     * @param useExternalTokenAccess If the current language should be sent as a parameter
     * @param tokenListener The listener that will handle the result of this token
     * @return The {@link AsyncTask}
     * @throws IOException If something goes wrong when building the request
     */
    public static AsyncTask getLoginToken(String mode, List<Parameter> additionalParameters, boolean useExternalTokenAccess, IOnGetLoginTokenListener tokenListener) throws IOException {
        return getLoginToken(mode, additionalParameters, useExternalTokenAccess, Session.getPatientIndex(), tokenListener);
    }

    /**
     * @param mode The mode of the web page to launch
     * @param additionalParameters A list of additional parameters
     * @param useExternalTokenAccess If the current language should be sent as a parameter
     * @param tokenListener The listener that will handle the result of this token
     * @param useTunneledTokenAccess Sent as the IsExternal flag of the request.
     * @param baseUrl Sent as the OrgID of the request.
     * @return The {@link AsyncTask}
     * @throws IOException If something goes wrong when building the request
     */
    public static AsyncTask getLoginToken(String mode, List<Parameter> additionalParameters, boolean useExternalTokenAccess, IOnGetLoginTokenListener tokenListener, boolean useTunneledTokenAccess, String baseUrl) throws IOException {
        // No calling activity is passed to the task.
        return getLoginToken(null, mode, additionalParameters, useExternalTokenAccess, Session.getPatientIndex(), tokenListener, useTunneledTokenAccess, baseUrl);
    }

    /**
     * @param mode The mode of the web page to launch
     * @param additionalParameters A list of additional parameters
     * @param useExternalTokenAccess If the current language should be sent as a parameter
     * @param forUserIndex The patient index to get a login token for.
     * @param tokenListener The listener that will handle the result of this token
     * @return The {@link AsyncTask}
     * @throws IOException If something goes wrong when building the request
     */
    public static AsyncTask getLoginToken(String mode, List<Parameter> additionalParameters, boolean useExternalTokenAccess, int forUserIndex, IOnGetLoginTokenListener tokenListener) throws IOException {
        return getLoginToken (null, mode, additionalParameters, useExternalTokenAccess, forUserIndex, tokenListener);
    }

    /**
     * @param callingActivity The activity passed to the task, may be null.
     * @param mode The mode of the web page to launch
     * @param additionalParameters A list of additional parameters
     * @param useExternalTokenAccess If the current language should be sent as a parameter
     * @param forUserIndex The patient index to get a login token for.
     * @param tokenListener The listener that will handle the result of this token
     * @return The {@link AsyncTask}
     * @throws IOException If something goes wrong when building the request
     */
    private static AsyncTask getLoginToken(MyChartActivity callingActivity, String mode, List<Parameter> additionalParameters, boolean useExternalTokenAccess, int forUserIndex, IOnGetLoginTokenListener tokenListener) throws IOException {
        // Defaults used here are IsExternal false and an empty OrgID.
        return getLoginToken(callingActivity, mode, additionalParameters, useExternalTokenAccess, forUserIndex, tokenListener, false, "");
    }
    
    /**
     * @param callingActivity The activity passed to the task, may be null.
     * @param mode The mode of the web page to launch
     * @param additionalParameters A list of additional parameters
     * @param useExternalTokenAccess If the current language should be sent as a parameter
     * @param forUserIndex The patient index to get a login token for.
     * @param tokenListener The listener that will handle the result of this token
     * @param useTunneledTokenAccess Sent as the IsExternal flag of the request.
     * @param baseUrl Sent as the OrgID of the request.
     * @return The {@link AsyncTask}, or null if no token was requested
     * @throws IOException If something goes wrong when building the request
     */
    private static AsyncTask getLoginToken(MyChartActivity callingActivity, String mode, List<Parameter> additionalParameters, boolean useExternalTokenAccess, int forUserIndex, IOnGetLoginTokenListener tokenListener, boolean useTunneledTokenAccess, String  baseUrl) throws IOException {
        // Stays null when mode is null or no one is logged in. In that case nothing is posted and
        // the listener is never called, so callers must handle a null task.
        AsyncTask task = null;
        if (mode != null && GenericUtil.isLoggedIn()) {
            String xmlData;
            String loginTokenAccessType;
            String webServiceTag;

            // A null tokenListener still sends the request. The result is then dropped.
            CustomAsyncTask lTask = new CustomAsyncTask(callingActivity, new IAsyncListener<String>() {
                @Override
                public void onTaskCompleted(String result) {
                    if (tokenListener != null) {
                        tokenListener.onGetLoginToken(result);
                    }
                }

                @Override
                public void onTaskFailed(CallInformation callInfo) {
                    if (tokenListener != null) {
                        tokenListener.onNotGetLoginToken(callInfo);
                    }
                }
            });

            // Only WEBVIEW_MODE_MAIN_PAGE uses the standard access type. Every other mode,
            // including the custom mode, uses the mobile one.
            loginTokenAccessType = LOGIN_TOKEN_ACCESS_TYPE_MOBILE;
            if(mode.equals(WEBVIEW_MODE_MAIN_PAGE)){
                loginTokenAccessType = LOGIN_TOKEN_ACCESS_TYPE_STANDARD;
            }

            // Fall back to the current patient when the index is not valid
            if (!Session.isPatientIndexValid(forUserIndex)) {
                forUserIndex = Session.getPatientIndex();
            }

            // An index of -1 with NPP jump support goes to the 2018 NPP service. Any other index,
            // or -1 without that support, goes to the 2015 service. Both branches send the same
            // request body.
            if (forUserIndex == -1
                    && WebPageService.isMobileOptimizedFeatureAvailable(true)) {
                lTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2018_Service);
                webServiceTag = "GetMyChartLoginTokenForNpp";
                xmlData = xmlForGettingLoginToken(mode, additionalParameters, useExternalTokenAccess, loginTokenAccessType, useTunneledTokenAccess, baseUrl);
            } else {
                lTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);
                webServiceTag = "GetMyChartLoginToken";
                xmlData = xmlForGettingLoginToken(mode, additionalParameters, useExternalTokenAccess, loginTokenAccessType, useTunneledTokenAccess, baseUrl);
            }

            // The index posted is the resolved one, which may differ from the index the caller
            // passed.
            lTask.post(webServiceTag, xmlData, forUserIndex);
            task = lTask;
        }

        return task;
    }

    private static String xmlForGettingLoginToken(String mode, List<Parameter> additionalParameters, boolean useExternalTokenAccess, String loginTokenAccessType, boolean useTunneledTokenAccess, String baseUrl) throws IOException {
        // The body is always serialized in the 2015 namespace, even when it is posted to the 2018
        // service.
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2015_Service);
        serializer.startDocument();
        serializer.startTag("GetMyChartLoginTokenRequest");
        serializer.writeTag("Mode", mode);
        serializer.startTag("Parameters");
        // A null or empty list writes no caller parameters. The Parameters element is still
        // written, holding only lang when that is requested.
        if (additionalParameters != null && additionalParameters.size() != 0) {
            for (Parameter parameter : additionalParameters) {
                serializer.startTag("Parameter");
                serializer.writeTag("Name", parameter.getName());
                serializer.writeTag("Value", parameter.getValue());
                serializer.endTag("Parameter");
            }
        }

        // lang is appended after the caller's parameters. If the caller also supplied "lang", both
        // are sent.
        if (useExternalTokenAccess) {
            serializer.startTag("Parameter");
            serializer.writeTag("Name", Parameter.LANG_KEY);
            serializer.writeTag("Value", LocaleUtil.getLanguageString());
            serializer.endTag("Parameter");
        }

        serializer.endTag("Parameters");
        serializer.writeTag("Access", loginTokenAccessType);
        serializer.writeTag("WebsiteName", Session.getWebsiteName());
        // Written as "true" or "false".
        serializer.writeTag("IsExternal", Boolean.toString(useTunneledTokenAccess));
        // Empty when called through the overloads without a baseUrl.
        serializer.writeTag("OrgID", baseUrl);
        serializer.endTag("GetMyChartLoginTokenRequest");
        serializer.endDocument();
        return serializer.toString();
    }

    /**
     * Create a MyChart URL for the provided mode with the given additional query parameters
     * using the provided callback (asynchronously) once the URL has been created to return the
     * appropriate IMyChartUrlResponse implementation.
     *
     * @param mode {@link String} The mode to create a MyChart URL for.
     * @param modeParameter {@link String} The custom mode parameter to use.
     * @param queryParameters {@link Map} The query parameters for the MyChart URL.
     * @param forUserIndex {@link int} The user this URL is for.
     * @param callback {@link WebPageService.ICreateMyChartUrlCallback} The callback to invoke once
     *                                 the MyChart URL is created (and was created successfully or
     *                                 was not created successfully).
     * @return The {@link AsyncTask} in use.
     */
    public static AsyncTask createMyChartUrlForMode(String mode, String modeParameter, Map<String, String> queryParameters, int forUserIndex, final ICreateMyChartUrlCallback callback) {
        // An IOException while building the request is reported synchronously through
        // onUrlCreationFailed, and then null is returned.
        try {
            List<Parameter> modeParams = new ArrayList<>();
            if (!StringUtils.isNullOrWhiteSpace(modeParameter)) {
                // The mode parameter comes first when present, followed by the query parameters in
                // map iteration order. A blank modeParameter is omitted.
                modeParams.add(new Parameter(MODE_PARAMETER_KEY, modeParameter));
            }
            for (String key : queryParameters.keySet()) {
                modeParams.add(new Parameter(key, queryParameters.get(key)));
            }

            // External token access is always true here, so the current language is always sent as
            // lang.
            return WebPageService.getLoginToken(mode, modeParams, true, forUserIndex, new WebPageService.IOnGetLoginTokenListener() {
                @Override
                public void onGetLoginToken(@NonNull final String result) {
                    // onUrlCreated receives whatever parseObject returns for this XML.
                    GetLoginTokenResponse response = XmlUtil.parseObject(result, "GetMyChartLoginTokenResponse", GetLoginTokenResponse.class);
                    callback.onUrlCreated(response);
                }

                @Override
                public void onNotGetLoginToken(@NonNull CallInformation callInfo) {
                    callback.onUrlCreationFailed(callInfo);
                }
            });
        } catch (IOException e) {
            CallInformation callInfo = new CallInformation();
            callInfo.setException(e);
            callback.onUrlCreationFailed(callInfo);
        }

        // Reached only after an IOException. Otherwise the method returns getLoginToken's task,
        // which is itself null when mode is null or no one is logged in.
        return null;
    }

    /**
     * Create a MyChart URL for the provided mode with the given additional query parameters
     * using the provided callback (asynchronously) once the URL has been created to return the
     * appropriate IMyChartUrlResponse implementation.
     *
     * @param modeParameter {@link String} The custom mode parameter to use.
     * @param queryParameters {@link Map} The query parameters for the MyChart URL.
     * @param callback {@link ICreateMyChartUrlCallback} The callback to invoke once
     *                                 the MyChart URL is created (and was created successfully or
     *                                 was not created successfully).
     * @return The {@link AsyncTask} in use.
     */
    public static AsyncTask createCustomMyChartUrlForMode(String modeParameter, Map<String, String> queryParameters, ICreateMyChartUrlCallback callback) {
        // Custom mode for the current patient.
        return createMyChartUrlForMode(CUSTOM_MODE, modeParameter, queryParameters, Session.getPatientIndex(), callback);
    }

    /**
     * Stores an Http header field if it is allowed.
     *
     * @param headerFieldName {@link String} The name of the header field.
     * @param headerFieldValue {@link String} The value for the header field.
     * @return {@code true} if the header field was set.
     */
    public static boolean setHttpHeaderField(String headerFieldName, String headerFieldValue) {
        // Empty names, empty values and reserved names are rejected without touching the stored
        // fields. An accepted name replaces any earlier value for that exact name.
        if (StringUtil.isNullOrEmpty(headerFieldName) ||
            StringUtil.isNullOrEmpty(headerFieldValue) ||
            !isHttpHeaderFieldAllowed(headerFieldName)) {
            return false;
        }
        // The name is stored as given, not lower-cased, so "X-Foo" and "x-foo" are separate
        // entries.
        HTTP_HEADER_FIELDS.put(headerFieldName, headerFieldValue);
        return true;
    }

    /**
     * Removes a stored Http header field.
     *
     * @param headerFieldName {@link String} The name of the header field.
     */
    public static void removeHttpHeaderField(String headerFieldName) {
        // Null or empty names are ignored. Only an exact-case match is removed.
        if (!StringUtil.isNullOrEmpty(headerFieldName)) {
            HTTP_HEADER_FIELDS.remove(headerFieldName);
        }
    }

    /**
     * Removes all Http header fields.
     */
    public static void removeAllHttpHeaderFields() {
        HTTP_HEADER_FIELDS.clear();
    }

    /**
     * @return {@link Map} All of the Http header fields.
     */
    public static Map<String, String > getAllHttpHeaderFields() {
        return new HashMap<>(HTTP_HEADER_FIELDS);
    }

    /**
     * Check and see if an Http header field is allowed to be set.
     *
     * @param headerFieldName {@link String} The name of the header field.
     * @return {@code true} if the header field is allowed.
     */
    public static boolean isHttpHeaderFieldAllowed(String headerFieldName) {
        // Null, empty or whitespace-only names are never allowed.
        boolean isAllowed = false;
        if (!StringUtils.isNullOrWhiteSpace(headerFieldName)) {
            // Lower-cased and trimmed before matching, so " User-Agent " and "EPIC-Id" are
            // rejected. The prefix test also rejects names such as "epicure".
            headerFieldName = StringUtil.usLowerCase(headerFieldName).trim();

            // Header fields starting with "x-epic" or "epic", and the user-agent header field,
            // may not be set by callers.
            isAllowed = !(headerFieldName.startsWith("x-epic") ||
                          headerFieldName.startsWith("epic") ||
                          headerFieldName.equals("user-agent"));
        }
        return isAllowed;
    }

    /**
     * Interface which must be used to handle the completion, either successful or non-successful,
     * of an attempt to get a login token.
     */
    public interface IOnGetLoginTokenListener {
        /**
         * Method called after a login token has been successfully retrieved.
         *
         * @param tokenUrl The response returned by the web service.
         */
        void onGetLoginToken(@NonNull String tokenUrl);

        /**
         * Method that is called when a login token has not been successfully retrieved.
         *
         * @param callInfo An object containing information about the call that was made.
         */
        void onNotGetLoginToken(@NonNull CallInformation callInfo);
    }

    /**
     * Interface which must be implemented by data retrieved from a GetMyChartLoginTokenResponse XML.
     */
    public interface IMyChartUrlResponse {

        /**
         * Get a {@link List} of additional allowed hosts.
         *
         * @return {@link List} The additional allowed hosts.
         */
        @NonNull List<String> getAllowedHosts();

        /**
         * Whether or not the MyChart URL can be accessed via the POST method.
         *
         * @return {@code true} if the MyChart URL can be accessed via POST.
         */
        boolean isSsoPost();

        /**
         * Get the MyChart URL as an {@link String}.
         *
         * @return {@link String} The MyChart URL.
         */
        String getMyChartUrl();

        /**
         * Get the URI encoded POST data for use in the MyChart URL.  If the value is empty,
         * then there is no POST data for the MyChart URL.
         *
         * @return {@link String} The URI encoded POST data.
         */
        @NonNull String getUriEncodedSsoPostData();
    }
}
