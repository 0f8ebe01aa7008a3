package epic.mychart.android.library.utilities;

import android.os.AsyncTask;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.custominterfaces.IServiceStreamWriter;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.WebServiceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Lets you connect to a web service asynchronously. Instantiate using the
 * constructor that matches what you need to do, then call the method
 * corresponding to the method you need to invoke. This handles the
 * parameterization of the DataConnector.
 *
 * @see {@link DataConnector}
 *      This object itself has no return value. You must provide an IAsyncListener
 *      which can handle a task completion or a task failure. These are then
 *      returned to the calling activity.
 * @see {@link IAsyncListener}
 *      You also need to instantiate an IObject or IObject[] to act as the return
 *      type.
 *      <p/>
 *      You can also choose to show a dialog if desired. Be sure to pass in a string
 *      to set the dialog text.
 */
@SuppressWarnings({ "AccessStaticViaInstance" })
public class CustomAsyncTask<T> extends AsyncTask<Object, Integer, T> {
    // Callers pass this as a patient index to say the request belongs to no patient.
    public static final int NO_PATIENT_INDEX = -1;

    private static final String COMMUNITY_LINK_STATUS_ORG_DELIMITER = "~";

    // Static and shared by every task. Read on the worker thread, and only by tasks that require a
    // ticket.
    public static volatile boolean sIsLoggingOut;

    private MyChartActivity _activity;
    private final IAsyncListener<T> _listener;
    private boolean _showDialog = true;
    private RequestMethod _method;
    private String _serviceName;
    private String _startTag;
    private DataConnector _dataConnector;
    private int _ptNdx;
    private String[] _serviceArgs;
    private Class<? extends IObject> _type;
    private String _username;
    private String _dialogText;
    private String _authToken;
    private String _body;
    private boolean _authTokenPassword;
    private String _url;
    private HashMap<String, String> _optionalHeaders;
    private int _desiredImageWidth;
    private int _desiredImageHeight;
    private Namespace _namespace;
    private IServiceStreamWriter _dataStreamWriter;
    private int _requestTimeout;
    private Class<T> _taskType;
    private List<OrganizationInfo> communityLinkStatus;
    private String _serverUrl;
    private String _deviceId;
    private boolean _requiresTicket;

    private static ThreadPoolExecutor sCustomThreadPoolExecutor = null;

    // Copies the core size, maximum size and keep-alive of AsyncTask.THREAD_POOL_EXECUTOR, which
    // it assumes is a ThreadPoolExecutor. The queue is unbounded, so a ThreadPoolExecutor never
    // starts threads beyond the core size and queued tasks wait instead of being rejected.
    private static Executor getCustomThreadPoolExecutor() {
        if (sCustomThreadPoolExecutor == null ) {
            ThreadPoolExecutor tp = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            int corePoolSize = tp.getCorePoolSize();
            int maxiumumPoolSize = tp.getMaximumPoolSize();
            long keepAlive = tp.getKeepAliveTime(TimeUnit.MILLISECONDS);

            LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>() ;
            sCustomThreadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maxiumumPoolSize, keepAlive, TimeUnit.MILLISECONDS, queue);
        }
        return sCustomThreadPoolExecutor;
    }

    /**
     * Lets a background process complete even if the MyChartActivityBase is dead.
     *
     * @param listener What to do when done or on failure.
     */
    public CustomAsyncTask(IAsyncListener<T> listener) {
        // These defaults are repeated in every constructor, because a constructor that leaves them
        // out would give a null namespace, status list or dialog text. With no activity, no dialog
        // is shown and an exception thrown from onTaskFailed is dropped.
        _showDialog = true;
        _dialogText = "";
        _namespace = Namespace.MyChart_2010_Service;
        communityLinkStatus = new ArrayList<>();
        _requiresTicket = false;

        _listener = listener;
    }

    /**
     * Creates a task to execute in the background and display a dialog while it does it.
     *
     * @param listener The result handlers for when the task succeeds or fails.
     */
    public CustomAsyncTask(MyChartActivity activity, IAsyncListener<T> listener) {
        _showDialog = true;
        _dialogText = "";
        _namespace = Namespace.MyChart_2010_Service;
        communityLinkStatus = new ArrayList<>();
        _requiresTicket = false;

        // The activity shows and dismisses the dialog and is the last handler for failures the
        // listener throws.
        _activity = activity;
        _listener = listener;
    }

    /**
     * Creates a task to execute in the background and display a dialog while it does it.
     *
     * @param listener   The result handlers for when the task succeeds or fails.
     * @param dialogText The string to put in the dialog.
     */
    public CustomAsyncTask(MyChartActivity activity, String dialogText, IAsyncListener<T> listener) {
        _showDialog = true;
        _dialogText = "";
        _namespace = Namespace.MyChart_2010_Service;
        communityLinkStatus = new ArrayList<>();
        _requiresTicket = false;

        _activity = activity;
        _listener = listener;
        // Replaces the empty default. A null value here fails in onPreExecute when the dialog is
        // shown.
        _dialogText = dialogText;
    }

    /**
     * Sets a flag indicating whether to show the dialog. Defaults to true.
     *
     * @param showDialog Whether to show a dialog or not.
     */
    public void setShowDialog(boolean showDialog) {
        // Has effect only when an activity was given. Without one no dialog is ever shown.
        _showDialog = showDialog;
    }

    /**
     * Sets a flag indicating whether we should check for an auth ticket and whether we're currently
     * logging out before the task executes the call. Defaults to false.
     *
     * @param requiresTicket Whether we should check for an auth ticket and whether we're currently logging out.
     */
    public void setRequiresTicket(boolean requiresTicket) {
        // Must be set before a request method is called, because those methods start the task at
        // once.
        _requiresTicket = requiresTicket;
    }

    /**
     * Sets the namespace to use in the web request. Defaults to MyChart_2010_Service.
     *
     * @param namespace The namespace to use.
     */
    public void setNamespace(Namespace namespace) {
        _namespace = namespace;
    }

    /**
     * Queues a call to getObject.
     *
     * @param serviceName  The name of the web service to get from (e.g. MCWebService).
     * @param serviceArgs  The args that need to be passed to the web service.
     * @param type         The type of object you are getting.
     * @param startTag     The top-level tag under which the object tags are nested.
     */
    public void getObject(String serviceName, String[] serviceArgs, Class<? extends IObject> type, String startTag) {
        // Uses the session's current patient index at the time of the call, not when the task
        // runs.
        getObject(serviceName, serviceArgs, type, startTag, Session.getPatientIndex());
    }

    /**
     * Queues a call to getObject.
     *
     * @param serviceName  The name of the web service to get from (e.g. MCWebService).
     * @param serviceArgs  The args that need to be passed to the web service.
     * @param type         The type of object you are getting.
     * @param startTag     The top-level tag under which the object tags are nested.
     * @param patientIndex The patient index for the patient who owns the info we're retrieving, if applicable.
     *                     Pass {@value #NO_PATIENT_INDEX} for no patient index.
     */
    public void getObject(String serviceName, String[] serviceArgs, Class<? extends IObject> type, String startTag, int patientIndex) {
        _serviceName = serviceName;
        _serviceArgs = serviceArgs;
        _type = type;
        _startTag = startTag;
        _ptNdx = patientIndex;
        _method = RequestMethod.GET_OBJECT;
        executeTask(this, false);
    }

    /**
     * Queues a call to getList.
     *
     * @param serviceName  The name of the web service to get from (e.g. MCWebService).
     * @param serviceArgs  The args that need to be passed to the web service.
     * @param type         The type of object you are getting.
     * @param startTag     The top-level tag under which the object tags are nested.
     */

    public void getList(String serviceName, String[] serviceArgs, Class<? extends IObject> type, String startTag) {
        getList(serviceName, serviceArgs, type, startTag, Session.getPatientIndex());
    }

    /**
     * Queues a call to getList.
     *
     * @param serviceName  The name of the web service to get from (e.g. MCWebService).
     * @param serviceArgs  The args that need to be passed to the web service.
     * @param type         The type of object you are getting.
     * @param startTag     The top-level tag under which the object tags are nested.
     * @param patientIndex The patient index for the patient who owns the info we're retrieving, if applicable.
     *                     Pass {@value #NO_PATIENT_INDEX} for no patient index.
     */
    public void getList(String serviceName, String[] serviceArgs, Class<? extends IObject> type, String startTag, int patientIndex) {
        getList(serviceName, serviceArgs, type, startTag, patientIndex, false);
    }

    /**
     * Queues a call to getList.
     *
     * @param serviceName  The name of the web service to get from (e.g. MCWebService).
     * @param serviceArgs  The args that need to be passed to the web service.
     * @param type         The type of object you are getting.
     * @param startTag     The top-level tag under which the object tags are nested.
     * @param patientIndex The patient index for the patient who owns the info we're retrieving, if applicable.
     *                     Pass {@value #NO_PATIENT_INDEX} for no patient index.
     * @param inBackground Whether or not the task will execute upon the thread pool executor running
     *                     in the background.
     */
    public void getList(String serviceName, String[] serviceArgs, Class<? extends IObject> type, String startTag, int patientIndex, boolean inBackground) {
        _serviceName = serviceName;
        _serviceArgs = serviceArgs;
        _type = type;
        _startTag = startTag;
        _method = RequestMethod.GET_LIST;
        _ptNdx = patientIndex;
        // With inBackground true the task runs on the custom pool instead of the default executor.
        executeTask(this, inBackground);
    }

    /**
     * Queues a call to getPhonebook.
     */

    public void getPhoneBook() {
        _method = RequestMethod.GET_PHONEBOOK;
        executeTask(this, false);
    }


    /**
     * Queues a call to login.
     *
     * @param username  The username of the user to login.
     * @param authToken The user's login credential - password or authentication security token.
     * @param body      The request xml to pass to the web service.
     */
    public void login (String username, String authToken, String body) {
        // LOGIN always sends authToken as a password. doInBackground passes true for that flag
        // regardless of _authTokenPassword.
        login(username, authToken, true, body, RequestMethod.LOGIN);
    }

    /**
     * Queues a call to login.
     *
     * @param username          The username of the user to login.
     * @param authToken         Either the user's password or authentication security token.
     * @param authTokenPassword Whether or not the authToken field should
     *                          be filled with a password. If false, then authToken will be filled with
     *                          an authentication token.
     * @param body              The request xml to pass to the web service.
     */
    public void libraryLogin(String username, String authToken, boolean authTokenPassword, String body) {
        login(username, authToken, authTokenPassword, body, RequestMethod.LIBRARY_LOGIN);
    }

    /**
     * Queues a call to login using the secondary token API.
     *
     * @param username  The username of the user to login.
     * @param body      The request xml to pass to the web service.
     * @param authToken The user's secondary token.
     */
    public void secondaryTokenLogin(String username, String authToken, String body) {
        // Secondary-token and one-time-token logins never treat authToken as a password. In
        // doInBackground they differ only in the final argument to DataConnector.login.
        login(username, authToken, false, body, RequestMethod.SECONDARY_TOKEN_LOGIN);
    }

    /**
     * Queues a call to login using the one-time-login-token API.
     *
     * @param username  The username of the user to login.
     * @param body      The request xml to pass to the web service.
     * @param authToken The user's one-time-login-token.
     */
    public void loginWithOneTimeLoginToken(String username, String authToken, String body) {
        login(username, authToken, false, body, RequestMethod.TOKEN_LOGIN);
    }

    // Shared by all login variants. Only the RequestMethod decides which DataConnector.login
    // overload and flags doInBackground uses.
    private void login(String username, String authToken, boolean authTokenPassword, String body, RequestMethod method) {
        _username = username;
        _authToken = authToken;
        _authTokenPassword = authTokenPassword;
        _body = body;
        _method = method;
        executeTask(this, false);
    }

    /**
     * Queues a call to get.
     *
     * @param serviceName The name of the web service to get from (e.g. MCWebService).
     */
    public void get(String serviceName) {
        get(serviceName, Session.getPatientIndex(), null);
    }

    /**
     * Queues a call to get.
     *
     * @param serviceName The name of the web service to get from (e.g. MCWebService).
     * @param patientIndex The patient index for the account to load the data for.
     */
    public void get(String serviceName, int patientIndex) {
        get(serviceName, patientIndex, null);
    }

    /**
     * Queues a call to get.
     *
     * @param serviceName The name of the web service to get from (e.g. MCWebService).
     * @param serviceArgs The args that need to be passed to the web service.
     */
    public void get(String serviceName, String[] serviceArgs) {
        get(serviceName, Session.getPatientIndex(), serviceArgs);
    }

    /**
     * Queues a call to get.
     *
     * @param serviceName  The name of the web service to get from (e.g. MCWebService).
     * @param patientIndex The patient index for the patient who owns the info we're retrieving, if applicable.
     *                     Pass {@value #NO_PATIENT_INDEX} for no patient index.
     * @param serviceArgs  The args that need to be passed to the web service.
     */
    public void get(String serviceName, int patientIndex, String[] serviceArgs) {
        _serviceName = serviceName;
        _ptNdx = patientIndex;
        _serviceArgs = serviceArgs;
        _method = RequestMethod.GET;
        executeTask(this, false);
    }

    /**
     * Queues a call to getPatientAccesses.
     */
    public void getPatientAccesses() {
        _method = RequestMethod.GET_PATIENT_ACCESSES;
        executeTask(this, false);
    }

    /**
     * Queues a call to get an image from a URL.
     *
     * @param url           The URL to get the image from.
     * @param desiredWidth  The desired width of the returned image.
     * @param desiredHeight The desired height of the returned image.
     */
    public void getImageFromUrl(String url, int desiredWidth, int desiredHeight) {
        getImageFromUrl(url, desiredWidth, desiredHeight, false);
    }

    /**
     * Queues a call to get an image from a URL.
     *
     * @param url           The URL to get the image from.
     * @param desiredWidth  The desired width of the returned image.
     * @param desiredHeight The desired height of the returned image.
     * @param inBackground  Whether or not the task will execute upon the thread pool executor running
     *                      in the background.
     */
    public void getImageFromUrl(String url, int desiredWidth, int desiredHeight, boolean inBackground) {
        _url = url;
        _desiredImageWidth = desiredWidth;
        _desiredImageHeight = desiredHeight;
        _method = RequestMethod.GET_IMAGE_FROM_URL;
        // Width and height are passed through to DataConnector.getImageFromUrl unchanged.
        executeTask(this, inBackground);
    }

    /**
     * Queues a call to get a URL with a timeout limit.
     *
     * @param url            The URL to get.
     * @param requestTimeout The timeout limit.
     */
    public void getUrlWithTimeout(String url, int requestTimeout) {
        _url = url;
        _requestTimeout = requestTimeout;
        _method = RequestMethod.GET_URL_WITH_TIMEOUT;
        executeTask(this, false);
    }

    /**
     * Queues a call to post.
     *
     * @param serviceName The name of the web service (e.g. MCWebService).
     * @param body        The request xml to pass to the web service.
     */
    public void post(String serviceName, String body) {
        // Unlike get, getObject and getList, post defaults to NO_PATIENT_INDEX rather than the
        // session's patient index.
        post(serviceName, body, -1);
    }

    public void post(String serviceName, String body, int patientIndex) {
        post(serviceName, body, patientIndex, false);
    }
    /**
     * Queues a call to post.
     *
     * @param serviceName The name of the web service (e.g. MCWebService).
     * @param body        The request xml to pass to the web service.
     * @param patientIndex The patient index for the patient who owns the info we're retrieving, if applicable.
     *                     Pass {@value #NO_PATIENT_INDEX} for no patient index.
     * @param inBackground Whether or not the task will execute upon the thread pool executor running
     *                     in the background.
     */
    public void post(String serviceName, String body, int patientIndex, boolean inBackground) {
        _serviceName = serviceName;
        _body = body;
        _ptNdx = patientIndex;
        _method = RequestMethod.POST;
        executeTask(this, inBackground);
    }

    /**
     * Queues a call to post in the background using the custom thread pool executor.
     *
     * @param serviceName The name of the web service (e.g. MCWebService).
     * @param body        The request xml to pass to the web service.
     */
    public void postBackground(String serviceName, String body) {
        // Defaults to NO_PATIENT_INDEX, like post.
        postBackground(serviceName, body, -1);
    }

    /**
     * Queues a call to post in the background using the custom thread pool executor.
     *
     * @param serviceName  The name of the web service (e.g. MCWebService).
     * @param body         The request xml to pass to the web service.
     * @param patientIndex The patient index for which this post request is being made.
     */
    public void postBackground(String serviceName, String body, int patientIndex) {
        _serviceName = serviceName;
        _body = body;
        _ptNdx = patientIndex;
        _method = RequestMethod.POST;
        executeTask(this, true);
    }

    /**
     * Queues a call to post in the background using the custom thread pool executor.
     *
     * @param server      The server for which this post request is being made.
     * @param deviceId    The device id used to identify this app on this device.
     * @param serviceName The name of the web service (e.g. MCWebService).
     * @param body        The request xml to pass to the web service.
     */
    public void postBackground(String server, String deviceId, String serviceName, String body) {
        // Sends to the given server and device id, not the session patient. _ptNdx is not set and
        // not used by this method.
        _serviceName = serviceName;
        _body = body;
        _method = RequestMethod.POST_BACKGROUND;
        _serverUrl = server;
        _deviceId = deviceId;
        executeTask(this, true);
    }

    /**
     * Posts data to a web service on the calling thread and then returns.
     *
     * @param serviceName  The name of the web service (e.g. MCWebService).
     * @param body         The request xml to pass to the web service.
     * @param patientIndex The patient index for the patient who owns the info we're retrieving,
     *                     if applicable. Pass {@value #NO_PATIENT_INDEX} for no patient index.
     */
    public void postSync(String serviceName, String body, int patientIndex) {
        // Runs the post on the calling thread with no dialog, no listener callback and no ticket
        // or logout check. The call's outcome stays in the connector.
        _serviceName = serviceName;
        _body = body;
        _ptNdx = patientIndex;
        _method = RequestMethod.POST;
        _dataConnector = new DataConnector(_method.getMethodString());
        _dataConnector.postToService(_serviceName, body, patientIndex, _namespace);
    }

    /**
     * Queues a call to post a data stream to a web service.
     */
    public void postDataStream(String serviceName, IServiceStreamWriter streamWriter, int patientIndex) {
        _serviceName = serviceName;
        _dataStreamWriter = streamWriter;
        _ptNdx = patientIndex;
        _method = RequestMethod.POST_DATA_STREAM;
        executeTask(this, false);
    }

    /**
     * Queues a call to post to a URL.
     *
     * @param url                   The URL to post to.
     * @param body The body of the request.
     */
    public void postUrl(String url, String body) {
        _url = url;
        _body = body;
        _method = RequestMethod.POST_URL;
        executeTask(this, false);
    }

    /**
     * Queues a call to post to a URL.
     *
     * @param url                   The URL to post to.
     * @param body The body of the request.
     */
    public void postUrl(String url, String body, HashMap<String,String> addlHeaders) {
        // Headers are stored before delegating because the two-argument overload leaves
        // _optionalHeaders as it was.
        _optionalHeaders = addlHeaders;
        postUrl(url, body);
    }


    // Each constant carries the suffix returned by get(). Every constructor defaults to
    // MyChart_2010_Service.
    public enum Namespace {
        MyChart_2010_Service(""),
        MyChart_2011_Service("_2011"),
        MyChart_2012_Service("_2012"),
        MyChart_2013_Service("_2013"),
        MyChart_2014_Service("_2014"),
        MyChart_2015_Service("_2015"),
        MyChart_2016_Service("_2016"),
        MyChart_2017_Service("_2017"),
        MyChart_2018_Service("_2018");

        private String _value;

        Namespace(String val) {_value = val;}

        public String get() {
            return _value;
        }
    }

    // Each constant's string is handed to the DataConnector constructor, and the constant picks
    // the branch in doInBackground.
    private enum RequestMethod {
        GET_OBJECT {
            String getMethodString() {
                return "getObject";
            }
        },
        GET_LIST {
            String getMethodString() {
                return "getList";
            }
        },
        LOGIN {
            String getMethodString() {
                return "login";
            }
        },
        LIBRARY_LOGIN {
            String getMethodString() {
                return "libraryLogin";
            }
        },
        TOKEN_LOGIN {
            String getMethodString() {
                return "tokenLogin";
            }
        },
        SECONDARY_TOKEN_LOGIN {
            String getMethodString() {
                return "secondaryTokenLogin";
            }
        },
        GET {
            String getMethodString() {
                return "get";
            }
        },
        GET_PATIENT_ACCESSES {
            String getMethodString() { return "getPatientAccesses"; }
        },
        POST {
            String getMethodString() {
                return "post";
            }
        },
        POST_BACKGROUND {
            String getMethodString() {
                return "postBackground";
            }
        },
        GET_IMAGE_FROM_URL {
            String getMethodString() {
                return "getImageFromUrl";
            }
        },
        GET_PHONEBOOK {
            String getMethodString() {
                return "getPhoneBook";
            }
        },
        GET_CUSTOM_STRINGS {
            String getMethodString() {
                return "getCustomStrings";
            }
        },
        POST_DATA_STREAM {
            String getMethodString() {
                return "postDataStream";
            }
        },
        POST_URL {
            String getMethodString() {
                return "postUrl";
            }
        },
        GET_URL_WITH_TIMEOUT {
            String getMethodString() {
                return "getUrlWithTimeout";
            }
        },
        DOWNLOAD_FILE {
            String getMethodString() {
                return "downloadFile";
            }
        };

        abstract String getMethodString();
    }

    /*****************************************/
    /**********Implementation Code************/
    /*****************************************/

    @Override
    protected T doInBackground(Object... params) {
        // The connector is created before the ticket check so onPostExecute still has call
        // information to read when the request is skipped.
        _dataConnector = new DataConnector(_method.getMethodString());
        // Only when setRequiresTicket(true) was called: with no auth ticket, or while
        // sIsLoggingOut is set, no request is made and warnings are suppressed. The listener is
        // still called from onPostExecute.
        if (_requiresTicket &&
                (Session.getAuthTicket() == null || sIsLoggingOut)) {
            _dataConnector.setSuppressWarning(true);
            return null;
        }

        // Every value set by a public request method has a case here. A method with no case makes
        // no request but still reaches onPostExecute.
        switch (_method) {
            case GET_OBJECT:
                _dataConnector.getObject(_serviceName, _serviceArgs, _type, _startTag, _ptNdx, _namespace);
                break;
            case GET_LIST:
                _dataConnector.getList(_serviceName,
                        _serviceArgs,
                        _type,
                        _startTag,
                        _namespace,
                        _ptNdx);
                break;
            case GET:
                _dataConnector.getFromService(_serviceName, _ptNdx, _serviceArgs, _namespace);
                break;
            case GET_IMAGE_FROM_URL:
                _dataConnector.getImageFromUrl(_url, _desiredImageWidth, _desiredImageHeight);
                break;
            case LOGIN:
                _dataConnector.login(_username, _authToken, true, _body, false);
                break;
            case LIBRARY_LOGIN:
                _dataConnector.login(_username, _authToken, _authTokenPassword, _body, false);
                break;
            case SECONDARY_TOKEN_LOGIN:
                _dataConnector.login(_username, _authToken, _authTokenPassword, _body, false, true);
                break;
            case TOKEN_LOGIN:
                _dataConnector.login(_username, _authToken, _authTokenPassword, _body, false, false);
                break;
            case POST:
                _dataConnector.postToService(_serviceName, _body, _ptNdx, _namespace);
                break;
            case POST_BACKGROUND:
                _dataConnector.postBackground(_serverUrl, _deviceId, _serviceName, _body,
                        _namespace);
                break;
            case POST_DATA_STREAM:
                _dataConnector.postStreamToService(_serviceName, _dataStreamWriter, _ptNdx, _namespace);
                break;
            case GET_PHONEBOOK:
                _dataConnector.getPhonebook();
                break;
            case GET_CUSTOM_STRINGS:
                _dataConnector.getCustomStrings(_serviceName, _body, _namespace, _serviceArgs);
                break;
            case POST_URL:
                _dataConnector.postStringToURL(_url, _body, _optionalHeaders);
                break;
            case GET_URL_WITH_TIMEOUT:
                _dataConnector.getFromURL(_url, _requestTimeout);
                break;
            case GET_PATIENT_ACCESSES:
                _dataConnector.getPatientAccesses();
                break;
        }
        // Always null: the outcome travels through the DataConnector's CallInformation, which
        // onPostExecute reads, not through the AsyncTask result.
        return null;
    }

    /** Start dialog when task starts */
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog is up before the request
        // starts.
        super.onPreExecute();
        if (_activity != null && _showDialog) {
            // _dialogText must not be null here. An empty text falls back to the general loading
            // string.
            if (_dialogText.length() == 0) {
                _dialogText = _activity.getResources().getString(R.string.wp_loadingdialog_general);
            }
            _activity.showDialog(_dialogText);
        }
    }

    /**
     * Pass the result back through the listener, which is passed in through the
     * constructor. Dismiss the dialog as well.
     */
    @Override
    protected void onPostExecute(T result) {
        CallInformation callInformation = _dataConnector.getCallInformation();

        String communityLinkStatusString = callInformation.getCommunityLinkStatusString();

        // Only when setTaskType(WebServiceResponse.class) was called before execution. The raw
        // result must then be a String or null. It is replaced by a WebServiceResponse that
        // carries the data and the organizations whose link status is not Success.
        if (WebServiceResponse.class.equals(_taskType)) {
            // Check CommunityLinkStatus header.
            updateCommunityLinkStatus(communityLinkStatusString);

            WebServiceResponse wsResponse = new WebServiceResponse();
            wsResponse.setData((String)callInformation.getResult());
            wsResponse.setFailedOrgs(getFailedOrganizations());
            callInformation.setResult(wsResponse);
        }
        // A null result counts as failure even when the response is OK, so onTaskCompleted never
        // receives null.
        if (callInformation.isResponseOk() && callInformation.getResult() != null) {
            try {
                // Unchecked cast. If the listener's completion handler throws, the throwable is
                // stored and onTaskFailed is called. If that throws too, the activity's handler
                // gets it, or it is dropped when there is no activity.
                _listener.onTaskCompleted((T)callInformation.getResult());
            }
            catch(Throwable e) {
                callInformation.setException(e);
                try {
                    _listener.onTaskFailed(callInformation);
                }
                catch (Throwable throwable) {
                    if (_activity != null) {
                        _activity.handleFailedTask(callInformation, true);
                    }
                }
            }
        }
        else {
            try {
                _listener.onTaskFailed(callInformation);
            }
            catch (Throwable e) {
                // An exception already recorded by the connector is kept, so the activity sees the
                // request's error rather than the listener's.
                if (!callInformation.isException()) {
                  callInformation.setException(e);
                }
                if (_activity != null) {
                    _activity.handleFailedTask(callInformation, true);
                }
            }
        }

        // Make sure the activity is still available.
        if (_activity != null) {
            // The dialog is dismissed only after the listener callbacks have run, and only if
            // onPreExecute could have shown it.
            if (_showDialog) {
                _activity.dismissDialog();
            }
        }

    }

    // AsyncTask allows each instance to execute once, so one task object serves exactly one
    // request method. A second call throws IllegalStateException. Every field a request uses must
    // be set before this call, because doInBackground reads them on the worker thread.
    private static void executeTask(CustomAsyncTask task, boolean useThreadPool) {
        if (useThreadPool) {
            task.executeOnExecutor(CustomAsyncTask.getCustomThreadPoolExecutor());
        } else {
            // execute() queues on AsyncTask's default executor. The custom pool runs apart from
            // that queue.
            task.execute();
        }
    }

    // Must be called before execution for the WebServiceResponse wrapping in onPostExecute to
    // apply.
    public void setTaskType(Class<T> type){
        _taskType = type;
    }

    private void updateCommunityLinkStatus(String communityLinkHeaderValue) {
        // A missing header, a value without "~", or an unknown marker leaves the status list
        // empty.
        if (StringUtil.isNullOrEmpty(communityLinkHeaderValue)) {
            communityLinkStatus.clear();
            return;
        }

        // The header is the marker "X-Epic-H2G-CommunityLinkHeader" followed by "~"-separated
        // organization entries. The limit of 2 splits off only the marker. For example
        // "X-Epic-H2G-CommunityLinkHeader~A~B" gives the marker and "A~B", which becomes two
        // organizations, "A" and "B".
        final String[] communityLinkStatusArr = communityLinkHeaderValue.split(COMMUNITY_LINK_STATUS_ORG_DELIMITER, 2);

        if (communityLinkStatusArr.length < 2) {
            communityLinkStatus.clear();
            return;
        }

        if (communityLinkStatusArr[0].equals("X-Epic-H2G-CommunityLinkHeader")) {
            // Entries are appended, not replaced. A task runs once, so the list starts empty from
            // the constructor.
            for (final String orgSource : communityLinkStatusArr[1].split(COMMUNITY_LINK_STATUS_ORG_DELIMITER)) {
                this.communityLinkStatus.add(new OrganizationInfo(orgSource));
            }
        } else {
            communityLinkStatus.clear();
        }
    }

    // Returns a new list holding every organization whose link status is anything other than
    // Success. The result is empty when no header was parsed.
    public List<OrganizationInfo> getFailedOrganizations() {
        List<OrganizationInfo> orgsWithErrors = new ArrayList<>();

        if(communityLinkStatus == null){
            return orgsWithErrors;
        }

        for (OrganizationInfo org : communityLinkStatus) {
            if (org.getLinkStatus() != CommunityUtil.CommunityLinkStatus.Success) {
                orgsWithErrors.add(org);
            }
        }

        return orgsWithErrors;
    }
}
