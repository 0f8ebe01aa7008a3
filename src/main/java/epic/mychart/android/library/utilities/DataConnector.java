package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.custominterfaces.IServiceStreamWriter;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.CustomSslSocketFactory;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.general.AuditLog;
import epic.mychart.android.library.general.AuthenticateDeviceRequest;
import epic.mychart.android.library.general.AuthenticatePasswordRequest;
import epic.mychart.android.library.general.AuthenticateRequest;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.AuthenticateTokenRequest;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.personalize.PersonalizeService;
import epic.mychart.android.library.prelogin.AuthenticationService.LoginResult;
import epic.mychart.android.library.prelogin.PreLoginUtil;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.PatientDataSourceService;
import epic.mychart.android.library.timer.IdleTimer;
import epic.mychart.android.library.timer.TicketTimer;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParserException;

/**
 * General worker class for web service connections.
 *
 */
public final class DataConnector {

    //region Members

    public static final String PHONEBOOK = "https://directory2.vendor.example/app/orginfo.xml";
    private static final String PHONEBOOK_BACKUP = "https://directory1.vendor.example/app/orginfo.xml";
    private static final String CONNECTION_TEST_TIMEOUT = "ConnectionTestTimeout";
    /**
     * This is in milliseconds (30 seconds). setUpConnection applies it to both the connect and
     * read timeouts.
     */
    private static final int CONNECTION_TIMEOUT = 30000; // Connection error is thrown if device is not successfully connected in this time frame
    /**
     * 5 * 60 * 1000 = 300,000 ms.
     */
    private static final int POST_BACKGROUND_TIMEOUT = 5 * 60 * 1000; // Background posts have a 5 minute timeout
    private static final String REPORT_ADDRESS = "ReportAddress";
    private final CallInformation _info;
    private static final String CONTENT_TYPE_PROPERTY_KEY = "Content-Type";
    private static final String USER_AGENT_HEADER_KEY = "User-Agent";
    private static final String DEVICE_ID = "X-Epic-DeviceID";

    //endregion

    //region Constructor/Init

    /**
     * Creates a connection object to call a given method.
     * @param method The method the connection object is to call.
     */
    public DataConnector(String method){
        _info = new CallInformation();
        _info.setMethod(method);
    }

    /**
     * @return The information gathered about the call: its result, status and any exception.
     */
    public final CallInformation getCallInformation() {
        return _info;
    }

    /**
     * Sets whether a failure of the call should be shown to the user.
     */
    public final void setSuppressWarning(boolean suppressWarning) {
        _info.setSupressWarning(suppressWarning);
    }

    //endregion

    //region Web service methods

    /**
     * Logs in to the MyChart server.
     * @param userName The username entered by the user.
     * @param password The password entered by the user.
     * @param isAppGuardEnabled true to authenticate with a password request.
     */
    public final void login(String userName, String password, boolean isAppGuardEnabled, String customStringsID, boolean isRedirectToHome) {
        login(userName, password, isAppGuardEnabled, customStringsID, isRedirectToHome, false);
    }

    public final void login(String userName, String password, boolean isAppGuardEnabled, String customStringsID, boolean isRedirectToHome, boolean isDeviceSSO) {
        String xml;
        String serviceName;
        CustomAsyncTask.Namespace namespace;
        URL url;

        try {
            AuthenticateRequest req;
            if(isAppGuardEnabled) {
                req = new AuthenticatePasswordRequest(userName, password);
                namespace = CustomAsyncTask.Namespace.MyChart_2010_Service;
                serviceName = "authenticate";
            }
            else if(isDeviceSSO) {
                req = new AuthenticateDeviceRequest(userName, password);
                namespace = CustomAsyncTask.Namespace.MyChart_2015_Service;
                serviceName = "auth/device/authenticate";
            } else {
                req = new AuthenticateTokenRequest(userName, password);
                namespace = CustomAsyncTask.Namespace.MyChart_2016_Service;
                serviceName = "token/authenticate";
            }
            // Any failure while building the request or URL is reported as LoginServerError, and
            // no request is sent.
            xml = req.getXml(namespace);
            url = getURL(serviceName, -1, null, namespace);
        } catch (Exception exc) {
            _info.setResult(LoginResult.LoginServerError);
            _info.setException(exc);
            return;
        }

        // The login post sends no auth header, because no ticket exists yet for this login.
        postStringToURL(url, xml, false, null);

        if(!_info.isResponseOk()) {
            _info.setResult(handleLoginError());
            return;
        }
        // Short-circuit if server gave us no response, or at least no XML
        String xmlResponse = _info.getXML();
        // An OK response can still have an empty body, and that is treated as a server error.
        if(StringUtils.isNullOrWhiteSpace(xmlResponse)) {
            _info.setResult(LoginResult.LoginServerError);
            return;
        }

        AuthenticateResponse authRsp = XmlUtil.parseObject(xmlResponse, "AuthenticateResponse", AuthenticateResponse.class);
        if(authRsp == null) {
            _info.setResult(LoginResult.LoginServerError);
            return;
        }
        // Handle possible redirection situation. "isRedirectToHome" will be true if we've already been here
        if(authRsp.getStatus() == LoginResult.RedirectToHome && !isRedirectToHome) {
            MyChartManager.setRedirectToHomeUrl(authRsp.getHomeUrl());
            login(userName, password, isAppGuardEnabled, customStringsID, true, isDeviceSSO);
            return;
        }
        if((authRsp.getStatus() != LoginResult.Success) && (authRsp.getStatus() != LoginResult.PasswordExpired)) {
            _info.setResult(authRsp.getStatus());
            return;
        }
        // An expired password is reported back as the result when password services aren't available
        else if((authRsp.getStatus() == LoginResult.PasswordExpired) && ((authRsp.getAvailable2017Features() & AuthenticateResponse.Available2017Features.PASSWORD_SERVICES.getValue()) != AuthenticateResponse.Available2017Features.PASSWORD_SERVICES.getValue())) {
            _info.setResult(authRsp.getStatus());
            return;
        }
        if(authRsp.isReadOnly()) {
            _info.setResult(LoginResult.ReadOnlyServer);
            return;
        }
        // Already set redirect home if we're in it; no longer need to set here.
        if(!isRedirectToHome) {
            MyChartManager.setRedirectToHomeUrl(authRsp.getHomeUrl());
        }

        // The ticket is encrypted before the response is stored in the session.
        authRsp.encryptTicket();
        // The session is cleared before any "keep_" entries are added. Reversing the order would
        // erase the new user's ticket, user and audit log.
        Session.clear();

        // Clear any pending logout state
        CustomAsyncTask.sIsLoggingOut = false;

        Session.add("keep_user", authRsp);
        Session.add("keep_auditLog", new AuditLog());
        Session.add("keep_sPatientUsername", userName);
        // This is true only for the token path. The app guard password path and the device SSO
        // path are recorded as non-SAML.
        Session.add("keep_userloggedinwithsaml", !isAppGuardEnabled && !isDeviceSSO);
        if(Session.isSamlLogin()){
            WebServer.setAuthenticatedWithSaml(customStringsID);
        }
        // handleAuthResponse must run after the session was cleared above, because it adds the
        // ticket, the feature masks and the timeouts.
        Session.add("keep_communityconsentstatus", authRsp.getCommunityConsentStatus());
        handleAuthResponse(authRsp, customStringsID);
        return;
    }

    final void getImageFromUrl(String url, int maxWidth, int maxHeight) {
        getImageFromUrl(url, maxWidth, maxHeight, null);
    }

    /**
     * Loads the list of web servers from the phone book, using the stored copy while it hasn't expired.
     */
    final void getPhonebook() {
        boolean storePhonebookXml = false;
        String customUrl;
        long newPhonebookInstant = 0L;
        //See if we should be using custom phone book URL
        if (PreLoginUtil.hasValidCustomPhonebook()) {
            customUrl = Storage.getUserSettingString(MyChartManager.sPrefKeyCustomServer);
        }
        else {
            customUrl = Storage.getUserSettingString(MyChartManager.sPrefKeyPhoneBook);
        }

        // The cached XML is used only when no custom or phone book URL is set and the stored
        // expiry hasn't passed. A custom URL always forces a network fetch.
        if (StringUtils.isNullOrWhiteSpace(customUrl) && !phonebookIsExpired()) {
            String oldXml = Storage.getApplicationString("Preference_Phonebook_XML", "");
            _info.setAllFromResult(oldXml, true);
            // This placeholder URL is recorded because no request is made when the cached copy is
            // used.
            _info.setUrl("epicmychart://utilies/DataConnector/getPhonebook");
        }

        // This runs when the cache was skipped or the cached XML was empty. A failed fetch returns
        // before parsing, and the cache is left as it was.
        if (StringUtils.isNullOrWhiteSpace(_info.getXML())) {
            getPhoneBookFromURL(customUrl);
            String phonebookXml = _info.getXML();
            if (!_info.isResponseOk() || _info.isException() || StringUtil.isNullOrEmpty(phonebookXml))
                return;

            newPhonebookInstant = new Date().getTime();
            storePhonebookXml = true;
        }
        if (StringUtils.isNullOrWhiteSpace(_info.getXML())) {
            return;
        }

        try {
            ObjectList orgInfo = XmlUtil.parseList(XmlUtil.getParser(_info.getXML()), "WebServer", "ArrayOfWebServer", WebServer.class);
            _info.setResult(orgInfo);
        }
        catch (XmlPullParserException e) {
            _info.setException(e);
            return;
        }
        storeReportAddressAndConnectionTimeout();

        //If using custom server, don't store any of this.  We won't be using it again.
        if (storePhonebookXml && StringUtils.isNullOrWhiteSpace(customUrl)) {
            Storage.setApplicationString("Preference_Phonebook_XML", _info.getXML());
            // The expiry is the fetch time plus 3600 * 1000 = 3,600,000 ms, which is one hour.
            Storage.setApplicationLong("Preference_Phonebook_Inst", newPhonebookInstant + (3600 * 1000));
        }
    }

    /**
     * Fills the Result object with a list of the patients associated with a given user
     */
    public final void getPatientAccesses() {
        List<PatientAccess> currPatAccess;
        int patientIndex = 0;
        List<PatientAccess> ppats = new ArrayList<>();

        //Get the public user information
        AuthenticateResponse lUser = Session.getUser();
        // Without a logged-in user, the result is "NULLACCESS" with LoginServerError.
        if (lUser == null) {
            _info.setAllFromResult("NULLACCESS", true);
            _info.setResult(LoginResult.LoginServerError);
            return;
        }
        //Get the public user as a patient if appropriate
        if (lUser.isPatient()) {
            PatientAccess pup = new PatientAccess(lUser);
            ppats.add(pup);
        }
        //Populate the remaining patients from the server for proxies.
        if (lUser.getEnabled().contains("PROXYACCESS")) {
            //The user was enabled for proxy states, try to populate the patients
            _info.clear();
            getFromService("patientAccesses", -1, CustomAsyncTask.Namespace.MyChart_2010_Service);

            //See if the request was successful
            if (!_info.isResponseOk()) {
                //The service returned a bad result.  Set the error and quit.
                // Assumed callers check the result
                _info.setResult(handleLoginError());
                return;
            }

            String pats = _info.getXML();
            if (StringUtils.isNullOrWhiteSpace(pats)) {
                //No patients were returned.  Error out.
                _info.setResult(LoginResult.LoginServerError);
                return;
            } else {
                //Populate the patients.
                ObjectList oList = XmlUtil.parseList(pats, "PatientAccess", PatientAccess.class);
                currPatAccess = oList.getObjectList();
            }
            //Add the populated proxy patients to the result.
            ppats.addAll(currPatAccess);
        }

        // Both sources can be empty. This happens when the user isn't a patient and has no
        // PROXYACCESS, and it is reported as NoPatientAccess rather than a server error.
        if (ppats.size() == 0) {
            //The user didn't have any access to the system.  End.
            _info.setAllFromResult("NOACCESS", true);
            _info.setResult(LoginResult.NoPatientAccess);
            return;
        }

        List<String> homeUrls = new ArrayList<>();

        // Patient indexes follow list order. When the user is a patient, the public user is index
        // 0 and proxy patients follow from 1.
        for(PatientAccess access : ppats) {
            if(access.getAccountId().length() == 0) {
                //We didn't get an account id in the patient list.  Get it from the server.
                //Store the local user index locally so we know who we're talking about.
                Session.add(localUserIndex, patientIndex);
                // _info is cleared before each per-patient call, because the earlier
                // patientAccesses response would otherwise still be read as this call's XML.
                _info.clear();
                //Ask the server for the patient demographics.
                getFromService("patientInformation", patientIndex, CustomAsyncTask.Namespace.MyChart_2010_Service);
                String pi = _info.getXML();
                String accountID;
                //Make sure we got a good result.
                if (!_info.isResponseOk() || StringUtils.isNullOrWhiteSpace(pi)) {
                    //This is really an error condition, but lets just populate a temp account id and pray
                    // the patient is not in a bad way.
                    accountID = "tempWPR" + patientIndex;
                    _info.setAllFromResult(accountID, true);
                } else {
                    // The account ID is the first AccountID tag in the patient information
                    // response.
                    accountID = XmlUtil.getFirstInstanceOfTag(pi, "AccountID");
                }
                //Store the updated accessID.
                access.setAccountId(accountID);
            }
            //Add the home URL to the list
            homeUrls.add(access.getHomeUrl());
            //Store the local index of the user
            access.setPatientIndex(patientIndex);
            patientIndex++;

            //Set the default nicknames if we need to.
            if (!PersonalizeService.isPreferencesEditEnabled()) {
                // Default nicknames are assigned only when preferences editing is off, so names
                // the user edited are kept.
                access.setNickname(UiUtil.getPatientNickname(access.getAccountId()));
            }
        }

        //Store all the home urls in the MyChartManager
        MyChartManager.setHomeUrls(homeUrls);

        //Clear out the local index so we default to the public user
        Session.add(localUserIndex, 0);
        //Store the patients and account IDs locally
        Session.add("keep_sPatientAccess", ppats);

        // Update the ContextProvider with all the necessary information.
        ContextProvider.get().updateOrganization(Session.getServer());
        List<IPEUser> pepUser = new ArrayList<>();
        pepUser.add(Session.getUser());
        ContextProvider.get().updateUser(Session.getServer(), pepUser);
        List pepPatList = new ArrayList<>();
        //noinspection CollectionAddAllCanBeReplacedWithConstructor
        pepPatList.addAll(ppats);
        ContextProvider.get().updatePatients(Session.getServer(), Session.getUser(), pepPatList);
        //noinspection ConstantConditions
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, MyChartManager.getUrlForWebServices());

        _info.setAllFromResult("SUCCESS", true);
        _info.setResult(LoginResult.Success);
    }

    /**
     * Gets an object from a given URL based on a class, an element name, and a list of service
     * arguments.
     * @param service The name of the web service.
     * @param args The arguments that need to be passed to the service.
     * @param element The name of the element that holds the object to parse.
     * @param objectType The class of the object to retrieve.
     * @param <T> The type of class to parse.
     */
    public final <T extends IObject> void getObject(String service, String[] args, Class<T> objectType, String element, CustomAsyncTask.Namespace namespace) {
        // Delegate call to overloaded method
        getFromService(service, args, namespace);
        handleObject(objectType, element);
    }

    /**
     * Gets an object from a given URL based on a class, an element name, and a list of service
     * arguments.
     * @param service The name of the web service.
     * @param args The arguments that need to be passed to the service.
     * @param element The name of the element that holds the object to parse.
     * @param objectType The class of the object to retrieve.
     * @param patientIndex The patient whose context this call should run within
     * @param <T> The type of class to parse.
     */
    public final <T extends IObject> void getObject(String service, String[] args, Class<T> objectType, String element, int patientIndex, CustomAsyncTask.Namespace namespace) {
        // Delegate call to overloaded method
        getFromService(service, patientIndex, args, namespace);
        handleObject(objectType, element);
    }

    /**
     * Performs common logic for the getObject overloads. The object is parsed from an element
     * of the retrieved response XML.
     * @param objectType Type of object to parse and set as the result.
     * @param element Name of the element from which to parse the object.
     * @param <T> Object type.
     */
    private <T extends IObject> void handleObject(Class<T> objectType, String element) {
        String result = _info.getXML();
        // When the response isn't OK or is empty, the result is left unchanged, so callers must
        // check the response state.
        if(_info.isResponseOk() && !StringUtils.isNullOrWhiteSpace(result))
            _info.setResult(XmlUtil.parseObject(result, element, objectType));
    }

    /**
     * Gets an object list from a given URL based on a class, an list element name, an object
     * element name, and a list of service arguments.
     * @param service The name of the web service.
     * @param args The arguments that need to be passed to the service.
     * @param objectType The class of the object to retrieve.
     * @param element The name of the element to parse the list from.
     * @param patientIndex The patient whose context this call should run within
     * @param <T> The type of class to parse.
     */
    public final <T extends IObject> void getList(String service, String[] args, Class<T> objectType, String element, CustomAsyncTask.Namespace namespace, int patientIndex) {
        getFromService(service, patientIndex, args, namespace);
        //parse the resulting XML into an ObjectList
        String responseXml = _info.getXML();
        // The result is set only for a non-empty, OK response. Otherwise _info keeps whatever the
        // request left.
        if (!StringUtils.isNullOrWhiteSpace(responseXml) && _info.isResponseOk()){
            _info.setResult(XmlUtil.parseList(responseXml, element, objectType));
        }
    }


    void getCustomStrings(String serviceUrl, String sID, CustomAsyncTask.Namespace namespace, String[] args) {
        getFromService(serviceUrl, -1, args, namespace);
        String responseXml = _info.getXML();
        if (_info.isResponseOk() && !StringUtils.isNullOrWhiteSpace(responseXml))
            XmlUtil.parseMap("dict", "key", "string", responseXml, CustomStrings.getStrings(sID));
    }

    //endregion

    //region Private methods

    /**
     * Retrieves data from a given service.
     * @param service The name of the service to retrieve data from.
     * @param args An array of string arguments to pass to the service.
     */
    private void getFromService(String service, String[] args, CustomAsyncTask.Namespace namespace) {
        getFromService(service, Session.getPatientIndex(), args, namespace);
    }

    /**
     * Retrieves data from a given service.
     * @param service The name of the service to retrieve data from.
     */
    private void getFromService(String service, int iLocalUserIndex, CustomAsyncTask.Namespace namespace) {
        getFromService(service, iLocalUserIndex, null, namespace);
    }

    /**
     * Makes a GET request to a given service.
     * @param service The service to access.
     * @param iLocalUserIndex The patient whose data is being requested.
     * @param args The arguments that the service may require.
     */
    final void getFromService(String service, int iLocalUserIndex, String[] args, CustomAsyncTask.Namespace namespace) {
        getFromURL(getURL(service, iLocalUserIndex, args, namespace), true);
    }

    /**
     * Retrieves data from a given URL.
     * @param url The URL to connect to.
     * @param sendAuthHeader Flag to decide whether to add the auth ticket and user agent string headers
     * @param timeoutScalar timeout for the connection and read
     */
    private void getFromURL(URL url, boolean sendAuthHeader, int timeoutScalar) {
        if (url == null)
            return;

        //Open the connection to the URL
        // zero is valid argument: means do not set timeout,
        // negative numbers will use default
        int timeout = (timeoutScalar >= 0) ? timeoutScalar : CONNECTION_TIMEOUT;
        HttpURLConnection webConn = setUpConnection(url, sendAuthHeader, timeout);

        if (webConn == null) {
            return;
        }

        try {
            webConn.setDoInput(true);
            webConn.setDoOutput(false);
            handleResponse(webConn);
        } catch (Throwable t) {
            _info.setException(t);
        } finally {
            webConn.disconnect();
        }
    }
    private void getFromURL(URL url, boolean sendAuthHeader) {
        getFromURL(url, sendAuthHeader, CONNECTION_TIMEOUT);
    }

    /**
     * Gets information from a URI - the result is returned in the CallInformation object.
     * The call that was made to the URI is also returned.
     * @param uri The uri to call.
     * @param timeoutScalar timeout for the connection and read; negative numbers use the default
     */
    void getFromURL(String uri, int timeoutScalar) {
        try {
            URL url = new URL(uri);
            getFromURL(url, false, timeoutScalar);
        } catch (MalformedURLException e) {
            _info.setException(e);
        }
    }
    private void getFromURL(String uri) {
        // The -1 selects the default timeout, through the negative-value rule in getFromURL.
        getFromURL(uri, -1);
    }

    /**
     * Makes a POST request to a given service.
     * @param service The service to post data to.
     * @param message The message the POST data is to send.
     * @param iLocalUserIndex The local patient the data is being posted for.
     */
    final void postToService(String service, String message, int iLocalUserIndex, CustomAsyncTask.Namespace namespace) {
        postStringToURL(getURL(service, iLocalUserIndex, null, namespace), message, true, null);
    }
    public final void postToService(String service, String message, CustomAsyncTask.Namespace namespace) {
        postToService(service, message, -1, namespace);
    }

    public final void postBackground(String baseUrl, String deviceId, String service, String message, CustomAsyncTask.Namespace namespace) {
        URL url = getUrl(baseUrl, service, -1, null, namespace);
        Map<String, String> headers = new HashMap<>();
        headers.put(DEVICE_ID, deviceId);
        // Background posts send no auth ticket, only the device ID header plus the user-agent
        // headers. They use POST_BACKGROUND_TIMEOUT for both the connect and read timeouts.
        postStringToURL(url, message, false, headers, POST_BACKGROUND_TIMEOUT);
    }

    /**
     * Makes a POST request to a given URL.
     * @param url The URL to make the request to.
     * @param message The message the POST request is to hold.
     * @param sendAuthHeader the auth ticket header gets sent if true
     */
    private void postStringToURL(URL url, String message, boolean sendAuthHeader, Map<String, String> customHeaders) {
        postStringToURL(url, message, sendAuthHeader, customHeaders, CONNECTION_TIMEOUT);
    }
    private void postStringToURL(URL url, String message, boolean sendAuthHeader, Map<String, String> customHeaders, int timeout) {
        HttpURLConnection webConn = setUpConnection(url, sendAuthHeader, timeout);

        if (webConn == null)
            return;

        DataOutputStream writer = null;
        try {
            webConn.setDoInput(true);
            webConn.setDoOutput(true);
            // A chunk length of 0 asks HttpURLConnection for its default chunk size, so the body
            // length doesn't have to be known up front.
            webConn.setChunkedStreamingMode(0);
            webConn.setRequestProperty(CONTENT_TYPE_PROPERTY_KEY, "text/xml");
            // Custom headers are set after Content-Type, so an entry with that key replaces
            // "text/xml". All headers and the method must be set before getOutputStream, which
            // opens the connection.
            if (customHeaders != null) {
                for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
                    webConn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            webConn.setRequestMethod("POST");
            // The body is written before the response is read. Any failure up to and including the
            // response read is stored in _info and not thrown.
            writer = new DataOutputStream(webConn.getOutputStream());
            writer.write(StringUtil.getBytes(message));
            handleResponse(webConn);
        } catch (Throwable e) {
            _info.setException(e);
        } finally {
            GenericUtil.closeCloseable(writer);
            webConn.disconnect();
        }
    }

    final void postStringToURL(String url, String message, HashMap<String, String> customHeaders) {
        try {
            postStringToURL(new URL(url), message, false, customHeaders);
        } catch (MalformedURLException e) {
            _info.setException(e);
        }
    }

    /**
     * Posts data from a stream writer to a given service.
     * @param service The service to post data to.
     * @param streamWriter The stream writer which contains the data.
     * @param iLocalUserIndex The patient whose data is being sent.
     */
    void postStreamToService(String service, IServiceStreamWriter streamWriter, int iLocalUserIndex, CustomAsyncTask.Namespace namespace) {
        URL url;
        DataOutputStream writer = null;
        HttpURLConnection webConn;
        try {
            url = getURL(service, iLocalUserIndex, null, namespace);
            webConn = setUpConnection(url, true);
        } catch (Exception exc) {
            _info.setException(exc);
            return;
        }

        if (webConn == null)
            return;

        try {
            webConn.setDoInput(true);
            webConn.setDoOutput(true);
            webConn.setChunkedStreamingMode(0);
            webConn.setRequestMethod("POST");
            webConn.setRequestProperty("Content-Type", "text/xml");
            // A failed write is recorded, but the response is still read
            try {
                writer = new DataOutputStream(webConn.getOutputStream());
                streamWriter.writeToOuputStream(writer);
            } catch (Throwable e) {
                _info.setException(e);
            } finally {
                GenericUtil.closeCloseable(writer);
            }
            handleResponse(webConn);
        } catch (Throwable e) {
            _info.setException(e);
        } finally {
            webConn.disconnect();
        }
    }
    public void postStreamToService(String service, IServiceStreamWriter streamWriter, CustomAsyncTask.Namespace namespace) {
        postStreamToService(service, streamWriter, -1, namespace);
    }


    /**
     * Gets data from a given phone book.
     */
    private void getPhoneBookFromURL(String customUrl) {
        String[] phonebooks;
        //Use customurl phone book
        if (!StringUtils.isNullOrWhiteSpace(customUrl)) {
            phonebooks = new String[]{customUrl};
        } else {
            //Use primary and backup phone books
            phonebooks = new String[]{PHONEBOOK, PHONEBOOK_BACKUP};
        }
        getFromURLs(phonebooks);
    }

    /**
     * Gets data from a list of URLs. The first one to return successfully is the one that sets the call
     * information.
     * @param uris The set of URIS to try to connect to.
     */
    private void getFromURLs(String[] uris) {
        if (uris == null)
            return;

        for (String uri : uris) {
            // _info is cleared before each attempt so a failed attempt's response can't pass as
            // success. The loop stops at the first OK response. If every URL fails, _info holds
            // the last attempt's state.
            _info.clear();
            getFromURL(uri);
            if (_info.isResponseOk())
                break;
        }
    }

    /**
     * Gets an image from a given URL
     * @param url the location of the image
     */
    private void getImageFromUrl(String url, int maxWidth, int maxHeight, CustomBitmapFactory.DecodedBitmap oldBitmap){
        getImageFromUrl(url, maxWidth, maxHeight, oldBitmap, false);
    }
    private void getImageFromUrl(String url, int maxWidth, int maxHeight, CustomBitmapFactory.DecodedBitmap oldBitmap, boolean isSecondTry) {
        _info.setUrl(url);

        URL urlObj;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            _info.setException(e);
            return;
        }

        HttpURLConnection urlConnection = null;
        BufferedInputStream inputStream = null;
        CustomBitmapFactory.DecodedBitmap decodedBitmap = oldBitmap;
        try {
            urlConnection = (HttpURLConnection) urlObj.openConnection();
            setSSLFactory(urlConnection);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.connect();
            // The input is buffered in 16 * 1024 = 16,384 byte blocks.
            inputStream = new BufferedInputStream(urlConnection.getInputStream(), 16*1024);

            decodedBitmap = CustomBitmapFactory.decodeBitmapStream(
                    inputStream, maxWidth, maxHeight, oldBitmap);

            if (decodedBitmap == null)
                throw new Exception("Image could not be decoded");

            // A decode result without a bitmap sets no result here. The sample-size check after
            // the finally block decides whether to retry.
            if(decodedBitmap.hasBitmap()) {
                _info.setResult(decodedBitmap.getBitmap());
                _info.setAllFromResult("goodResult", true);
            }
        }
        catch (Exception e) {
            _info.setException(e);
        }
        finally {
            GenericUtil.closeCloseable(inputStream);
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // A decode result that carries a sample size but no bitmap triggers one more request,
        // which passes the first result in as oldBitmap. If the second pass also fails, it is
        // recorded as an exception rather than retried again.
        if (decodedBitmap != null && decodedBitmap.hasSampleSize() && !decodedBitmap.hasBitmap()) {
            if (isSecondTry) {
                _info.setException(new Exception("Image could not be decoded"));
            } else {
                getImageFromUrl(url, maxWidth, maxHeight, decodedBitmap, true);
            }
        }
    }

    /**
     * Checks to see if the current phone book is expired or not
     * @return - true for expired, false for not
     */
    private boolean phonebookIsExpired(){
        // Every expiry check also deletes the stored phone book URL setting.
        Storage.removeApplicationSetting("Preference_Phonebook_URL");
        // The default of 0 is the epoch. A phone book that was never stored therefore always
        // counts as expired.
        long instant = Storage.getApplicationLong("Preference_Phonebook_Inst", 0L);
        Date curDate = new Date();
        Date expDate = new Date(instant);

        return curDate.after(expDate);
    }

    /**
     * Creates a HTTPUrlConnection that can be used to make a request.
     * @param url URL to connect to.
     * @param sendAuthHeader Flag to decide whether to add the auth ticket and user agent string headers
     */
    private HttpURLConnection setUpConnection(URL url, boolean sendAuthHeader) {
        return setUpConnection(url, sendAuthHeader, CONNECTION_TIMEOUT);
    }
    private HttpURLConnection setUpConnection(URL url, boolean sendAuthHeader, int timeout_ms) {
        HttpURLConnection webConn = null;
        // null is returned only when openConnection fails. If a later setup step throws, the
        // exception is recorded and the connection is still returned.
        try{
            webConn = (HttpURLConnection) url.openConnection();
            setSSLFactory(webConn);
            webConn.setConnectTimeout(timeout_ms);
            webConn.setReadTimeout(timeout_ms);
            //Add the auth header only when requested.
            if (sendAuthHeader)
                addAuthAndUASHeaders(webConn);
            else
                addUserAgentStringHeader(webConn);
        } catch (Throwable e) {
            _info.setException(e);
        }
        return webConn;
    }

    /**
     * Figures out the appropriate error to return from a given server response.
     */
    private LoginResult handleLoginError() {
        // A security exception is reported separately. Every other failure is reported as a
        // generic server error.
        if(_info.isSecurityException()) {
            return LoginResult.SecurityException;
        } else {
            return LoginResult.LoginServerError;
        }
    }

    /**
     * Builds a URL from a given service and set of args.
     * @param service Name of the service to call.
     * @param iLocalUserIndex The local user for which the service is called.
     * @param args The set of arguments that need to be passed to the service URI if available.
     */
    private URL getURL(String service, int iLocalUserIndex, String[] args, CustomAsyncTask.Namespace namespace) {
        // An index of -1 or below uses the default web services URL and leaves the index out of
        // the path.
        String baseUrl = (iLocalUserIndex > -1 ? MyChartManager.getUrlForWebServices(iLocalUserIndex) : MyChartManager.getUrlForWebServices());
        return getUrl(baseUrl, service, iLocalUserIndex, args, namespace);
    }
    /**
     * Builds a URL from a given base URL and set of args.
     * @param baseUrl URL of the server, ending with the path of MyChartWPR
     * @param service Name of the service to call.
     * @param iLocalUserIndex The local user for which the service is called.
     * @param args The set of arguments that need to be passed to the service URI if available.
     */
    private URL getUrl(String baseUrl, String service, int iLocalUserIndex, String[] args, CustomAsyncTask.Namespace namespace) {
        String serviceAddress = getServiceAddress(baseUrl, service, iLocalUserIndex, namespace);
        // The recorded URL is the address before the arguments are appended.
        _info.setUrl(serviceAddress);
        // Add the arguments to the service URI.  If there are none, zero length string sent.
        serviceAddress += constructServiceArgs(args);
        URL url = null;
        try{
            url = new URL(serviceAddress);
        }
        catch (MalformedURLException e){
            _info.setException(e);
        }
        return url;
    }

    private String getServiceAddress(String baseUrl, String service, int iLocalUserIndex, CustomAsyncTask.Namespace namespace){
        if(iLocalUserIndex > -1){
            // No separator is inserted between baseUrl and the namespace. For index 2 and the
            // service "patientInformation", the address is baseUrl + namespace +
            // "/2/patientInformation".
            return String.format(Locale.US, "%s%s/%d/%s", baseUrl, namespace.get(), iLocalUserIndex, service);
        }
        else {
            return String.format(Locale.US, "%s%s/%s", baseUrl, namespace.get(), service);
        }
    }


    /**
     * Fills the call information from the connection's response.
     *
     * @param webConn The connection to read the response from.
     */
    private void handleResponse(HttpURLConnection webConn) {
        _info.setAllFromResponse(webConn, true);
    }

    /**
     * Takes a set of string argument args and concatenates them to the base service URI.
     * @param args The list of string arguments that have to be added to the service URI.
     * @return A string indicating the string to add to the service URI.
     */
    private String constructServiceArgs(String[] args) {
        // Each non-empty argument is appended as given, with a leading "/". For example, {"a", "",
        // "b"} becomes "/a/b". Elements must not be null, and a null array adds nothing.
        if (args != null) {
            StringBuilder builder = new StringBuilder();
            for (String arg : args) {
                if (arg.length() > 0){
                    builder.append("/").append(arg);
                }
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Adds auth and user agent string headers to a given connection.
     * @param connection The connection to add the values to.
     */
    private void addAuthAndUASHeaders(HttpURLConnection connection) {
        addAuthHeader(connection);
        addUserAgentStringHeader(connection);
    }

    private void addUserAgentStringHeader(HttpURLConnection connection){
        connection.setRequestProperty(USER_AGENT_HEADER_KEY, GenericUtil.getUserAgentString());
        connection.setRequestProperty("X-Epic-Copyright", "The contents of this message are copyrighted and confidential. Any use or reproduction of this message other than with the vendor's patient app is strictly prohibited.");
        connection.setRequestProperty("X-Epic-Locale", LocaleUtil.getLanguageString());
    }

    /**
     * Adds an auth header string if the user's auth ticket is available.
     * @param connection The connection to add the auth Header to if available.
     */
    private void addAuthHeader(HttpURLConnection connection) {
        // With no ticket, for example before login, the request goes out without an Authorization
        // header.
        if (Session.getAuthTicket() != null)
            connection.setRequestProperty("Authorization", "MyChart "+ getAuthHeader());
    }

    /**
     * Builds a header string that can be used to authenticate the currently logged in MyChart user.
     * @return A string that can be used to authenticate the user or null if the user's ticket is null.
     */
    public static String getAuthHeader() {
        String ticket = Session.getAuthTicket();
        String method = Session.getEncryptionMethod();
        // With a method, the header value is "username:ticket:method". Without one, it is
        // "username:ticket". addAuthHeader puts "MyChart " in front of it.
        if (ticket != null)
            return method != null
                    ? String.format("%s:%s:%s", Session.getUsername(), ticket, method)
                    : String.format("%s:%s", Session.getUsername(), ticket);
        else
            return null;
    }

    /**
     * Stores the connection test timeout and report address from the returned list of web servers.
     */
    private void storeReportAddressAndConnectionTimeout() {
        // This cast assumes getPhonebook has just stored the parsed WebServer list as the result.
        @SuppressWarnings("unchecked") ObjectList resultList = (ObjectList)_info.getResult();
        HashMap extras = resultList.getExtraElements();

        String reportAddress = extras.containsKey(REPORT_ADDRESS) ? (String) extras.get(REPORT_ADDRESS) : "";
        // An empty or missing report address falls back to the built-in report URL.
        Storage.setApplicationString("Preference_Report_Address", StringUtils.isNullOrWhiteSpace(reportAddress) ? "https://directory2.vendor.example/app/web/Report" : reportAddress);

        int connectionTestTimeout;
        // A key whose value fails to parse keeps the 500 preset. A missing key is marked -1 and is
        // also stored as 500. A server value of -1 therefore also ends up as 500.
        if(extras.containsKey(CONNECTION_TEST_TIMEOUT)) {
            connectionTestTimeout = 500;
            try {
                connectionTestTimeout = Integer.parseInt((String) extras.get(CONNECTION_TEST_TIMEOUT));
            } catch(Exception ignored) {}
        } else {
            connectionTestTimeout = -1;
        }
        Storage.setApplicationInteger(CONNECTION_TEST_TIMEOUT, connectionTestTimeout == -1 ? 500 : connectionTestTimeout);
    }

    /**
     * Sets the custom SSLSocketFactory on HTTPS connections when one is available.
     * @param connection the HTTP-based connection
     */
    private void setSSLFactory(HttpURLConnection connection) {
        // Plain HTTP connections are left unchanged. If there is no custom factory, the platform
        // default is kept.
        if (connection instanceof HttpsURLConnection) {
            CustomSslSocketFactory factory = CustomSslSocketFactory.getSingleton();
            if(factory != null) {
                ((HttpsURLConnection)connection).setSSLSocketFactory(factory);
            }
        }
    }

    private static final String localUserIndex = "iLocalUserIndex";

    //endregion

    //region Login Authentication

    /**
     * Handles the result of the authentication service call.
     * @param authRsp The authentication response object
     */
    private void handleAuthResponse(AuthenticateResponse authRsp, String customStringsID) {
        Session.add("login_status", authRsp.getStatus());

        Session.add("keep_sTicket", authRsp.getTicket());

        // The server value is uppercased with Locale.US so locale case rules can't change the
        // letters. A value that matches no constant makes valueOf throw.
        Session.add("keep_login_termsconditions", TermsConditionsEnum.valueOf(authRsp.getShowTermsConditions().toUpperCase(Locale.US)));

        Session.add("Keep_allowRxRefill", authRsp.isAllowRxRefill());

        // set availability of features
        Session.add("keep_features2011", authRsp.getAvailable2011Features());
        Session.add("keep_features2012", authRsp.getAvailable2012Features());
        Session.add("keep_features2013", authRsp.getAvailable2013Features());
        Session.add("keep_features2014", authRsp.getAvailable2014Features());
        Session.add("keep_features2015", authRsp.getAvailable2015Features());
        Session.add("keep_features2016", authRsp.getAvailable2016Features());
        Session.add("keep_features2017", authRsp.getAvailable2017Features());
        Session.add("keep_features2018", authRsp.getAvailable2018Features());

        Session.add("keep_showNonProductionWarning", authRsp.shouldShowNonProductionWarning());

        Session.add("keep_finlandEnv", authRsp.isFinlandEnv());

        //Two-factor data, only store when we have data
        if(authRsp.TwoFactorStatus() != null) {
            Session.add("keep_status", authRsp.TwoFactorStatus());
            Session.add("keep_allowed", authRsp.getTwoFactorAllowedDestinations());
            Session.add("keep_trusted", authRsp.allowTrustedDevices());
        }

        // Add selected encryption method to session storage if not null
        TicketEncryption.TicketEncryptionMethod encryptionMethod = authRsp.getSelectedEncryptionMethod();
        // The method is stored as its numeric value in string form. When it is null, null is
        // stored, which replaces any earlier value.
        if (encryptionMethod != null)
            Session.add("keep_selectedMethod", String.valueOf(authRsp.getSelectedEncryptionMethod().getValue()));
        else
            Session.add("keep_selectedMethod", null);

        //Set the timeouts
        IdleTimer.setTimeoutDuration(authRsp.getDeviceTimeout());
        TicketTimer.setTimeoutDuration(authRsp.getTicketTimeout());

        //Reset all appropriate static service objects.
        PatientDataSourceService.reset();
        AlertsManager.getInstance().resetAlertsServiceManager();
        BaseFeatureType.resetAllFeatures();


        // Refresh our Locale for our String array selection
        CustomAsyncTask.Namespace namespace = CustomAsyncTask.Namespace.MyChart_2010_Service;
        String[] stringsParam = null;
        // When multiple locales are allowed, the 2011 service is used and the language is sent as
        // a path argument.
        if (LocaleUtil.getMultipleLocalesAllowed()) {
            namespace = CustomAsyncTask.Namespace.MyChart_2011_Service;
            stringsParam = new String[] {LocaleUtil.getLanguageString()};
        }
        // Fetch the custom strings.
        _info.clear();
        getCustomStrings("customStrings", customStringsID, namespace, stringsParam);

        _info.setResult(LoginResult.Success);
        return;
    }
    //endregion

}
