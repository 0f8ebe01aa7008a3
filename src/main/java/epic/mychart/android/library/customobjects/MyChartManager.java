package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.shareeverywhere.ShareEverywhereComponentAPI;
import com.brivitra.patientengagement.todo.component.ToDoComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.geofence.GeofenceStore;
import epic.mychart.android.library.geofence.LocationManager;
import epic.mychart.android.library.geofence.MyChartAppointmentGeofence;
import epic.mychart.android.library.geofence.MyChartGeofence;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.springboard.SpringboardBroadcastReceiver;
import epic.mychart.android.library.telemedicine.vidyo.VidyoHandlerMessageType;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.timer.IdleTimer;
import epic.mychart.android.library.timer.TicketTimer;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.LibraryService;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;
import epic.mychart.android.library.utilities.Secrets;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyChartManager
{
    protected static MyChartManager sMyChartManager;

    public static MyChartManager getMyChartManager() throws Exception
    {
        if (sMyChartManager == null)
        {
            throw new Exception("You must initialize the MyChart Library.");
        }

        return sMyChartManager;
    }

    /**
     * Initializes all of the state needed for running the MyChart Library. Should be called
     * once.
     */
    public static void initialize(Application app) throws Exception
    {
        if (sMyChartManager != null)
        {
            throw new Exception("The MyChart Library is already initialized");
        }

        // Assigned before init runs, so code reached from init can already get the instance
        // through getMyChartManager.
        sMyChartManager = new MyChartManager();
        sMyChartManager.init(app);
    }

    /**
     * Actual host of the initialization code. Called by initialize(Application).
     */
    public void init(Application app)
    {
        // If one registration throws, the ones after it are skipped, but the exception is only
        // printed and the rest of init still runs. The same MyChartRef instance serves several
        // keys.
        try
        {
            // Register the component APIs
            MyChartRefComponentAPI api = new MyChartRefComponentAPI();
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.MyChartRef, api);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.ShareEverywhere, new ShareEverywhereComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.ToDo, new ToDoComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.MyChartNow, new MyChartNowComponentAPI());
            // registering internal components
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Questionnaire, api);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Education, api);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Appointment, api);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.TrackMyHealth, api);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Message, api);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Turns off HTTP keep-alive for HttpURLConnection across the whole process, so each
        // request opens a new connection.
        System.setProperty("http.keepAlive", "false");

        // Need to check if "this" instance is of the main library class to determine whether we're
        // running a self-submitted app
        sSelfSubmittedApp = (this instanceof WPAPIMyChartLibrary);

        // Set up the global application variables
        setApplicationVariables(app);

        // Set up Storage
        Storage.initStorage(app);

        // Set up Idle Timer
        IdleTimer.initialize(app);

        // Set the locale language preferences
        LocaleUtil.setAll(app.getResources());

        // Set right to left
        sRightToLeft = app.getResources().getBoolean(R.bool.wp_is_right_to_left);

        // Set shared preference keys
        sPrefKeyCustomServer = app.getString(R.string.wp_key_preferences_custom_server);
        sPrefKeyPhoneBook = app.getString(R.string.wp_key_preferences_custom_phone_book);

        // Register any custom arrival callbacks
        AppointmentLocationManager.registerCustomArrivalCallback(getArrivalCallback());

        // Register the broadcast receiver that registers events from the Springboard
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("WPCampaigns.PatientCampaignsRefresh");
        intentFilter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
        LocalBroadcastManager.getInstance(app).registerReceiver(_springboardBroadcastReceiver, intentFilter);

        // Set User-Agent header prefix
        UserAgentProvider.getInstance().setUserAgentPrefix(getAppId());

        // Stops a second lifecycle registration if init runs again on this instance. initialize()
        // already refuses a second call, so this matters only when init is called directly.
        if (!_timerCallbackRegistered)
        {
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
            {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState)
                {
                    // Only the first created activity loads the saved screenshot flag. Later
                    // changes go through setScreenshotEnabledInternal, which also writes the flag
                    // back to storage.
                    if (!_screenshotInitialized)
                    {
                        boolean enabled = Storage.getApplicationBoolean(getKeyForScreenshot(activity), false);
                        setScreenshotEnabledInternal(activity, enabled);
                        _screenshotInitialized = true;
                    }
                }

                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
                @Override public void onActivityDestroyed(Activity activity) { }

                @Override
                public void onActivityResumed(Activity activity)
                {
                    // Applies the current screenshot setting again on every resume, so activities
                    // created before a change pick it up.
                    GenericUtil.setScreenshot(activity, isScreenshotEnabledInternal());
                    // The listener captures the resumed activity, so the logout and the screen
                    // that follows start from whichever activity is in front when the timeout
                    // fires.
                    WPAPIIdleTimer.IWPOnIdleTimeoutListener listener = new WPAPIIdleTimer.IWPOnIdleTimeoutListener()
                    {
                        @SuppressWarnings("NullableProblems")
                        @Override
                        public void onIdleTimeout()
                        {
                            GenericUtil.doLogout(activity);
                            try
                            {
                                Class<? extends Activity> idleTimeoutActivityClass = getMyChartManager().getIdleTimeoutActivityClass();
                                // The logout has already happened, so with a null class the user
                                // is logged out but stays on the current screen.
                                if (idleTimeoutActivityClass != null)
                                {
                                    Intent intent;
                                    intent = new Intent(activity, idleTimeoutActivityClass);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("extras_loggingout", true);

                                    activity.startActivity(intent);
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    };

                    // Set on every resume and removed on pause, so only the listener of the
                    // activity in front is installed.
                    IdleTimer.registerDefaultTimeoutListener(listener);

                    boolean idleTimedOut = IdleTimer.checkIdleTimeout();
                    // The ticket timeout is checked only when the idle timeout did not fire, so
                    // both checks cannot act on the same resume.
                    if (!idleTimedOut) TicketTimer.checkTicketTimeout(listener);

                    // The geofence receiver is tied to the resumed activity and removed on pause,
                    // so arrival intents are handled only while an activity is in front.
                    activity.registerReceiver(GEOLOCATION_RECEIVER, GEOLOCATION_INTENT_FILTER);
                }

                @Override
                public void onActivityPaused(Activity activity)
                {
                    IdleTimer.unregisterDefaultTimeoutListener();
                    try
                    {
                        // unregisterReceiver throws IllegalArgumentException when the receiver is
                        // not registered to this activity, and that case is ignored here.
                        activity.unregisterReceiver(GEOLOCATION_RECEIVER);
                    }
                    catch (IllegalArgumentException e) { }
                }
            });

            _timerCallbackRegistered = true;
        }
    }

    private boolean _timerCallbackRegistered = false; // if this class is "init" twice, don't add redundant activity lifecycle callback

    public static boolean isRightToLeft()
    {
        return sRightToLeft;
    }

    public static void setApplicationVariables(Context context)
    {
        String applicationId = context.getPackageName();
        // The package "epic.mychart.android" maps to EPIC_MYCHART_APPID. Any other package becomes
        // "<package>-Android", so "org.example.app" gives "org.example.app-Android". isVanillaApp
        // and the User-Agent prefix set in init both depend on this having run.
        if (applicationId.equals("epic.mychart.android"))
        {
            sAppId = "EpicMyChart-Android";
        }
        else
        {
            sAppId = applicationId + "-Android";
        }
    }

    public static String getAppId()
    {
        // The test library always reports the vanilla ID, whatever the package.
        if (LibraryService.isTestLibrary())
        {
            return EPIC_MYCHART_APPID;
        }

        return sAppId;
    }

    public static String getApplicationName(Context context)
    {
        String appName = context.getString(context.getApplicationInfo().labelRes);
        return appName;
    }

    public static Intent getLaunchIntent(Context context)
    {
        final PackageManager packageManager = context.getPackageManager();
        // PackageManager returns null when the package has no launcher activity.
        Intent mainActivityLaunchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());

        return mainActivityLaunchIntent;
    }

    /**
     * The version string becomes a double that compares in order. The first two parts form the
     * integer and leading decimal digits, and the third part is left-padded to ten digits and
     * appended to them. For example, "8.3.12" gives "8.3" + "0000000012", so 8.30000000012. A
     * fourth part is ignored. NaN means "not yet computed", so a version of "0" or an unparsable
     * one returns NaN and is worked out again on every call.
     */
    public static double getAppVersionAsDouble()
    {
        if (Double.isNaN(sAppVersionNumeric))
        {
            if (Secrets.getVersion().equals("0"))
            {
                return Double.NaN;
            }

            //Take the incoming version and split it on the period to get its parts
            String[] versionParts = Secrets.getVersion().split("\\.");
            if (versionParts.length == 0)
            {
                return Double.NaN;
            }

            String versionAsString = versionParts[0];
            if (versionParts.length > 1)
            {
                versionAsString += "." + versionParts[1];
            }

            if (versionParts.length > 2)
            {
                // The fixed width keeps third parts in numeric order: "1.2.5" gives 1.20000000005
                // and "1.2.12" gives 1.20000000012.
                versionAsString += padWithZeros(versionParts[2], 10);
            }

            try
            {
                sAppVersionNumeric = Double.parseDouble(versionAsString);
            }
            catch (NumberFormatException ex)
            {
                sAppVersionNumeric = Double.NaN;
            }
        }

        return sAppVersionNumeric;
    }

    @SuppressWarnings("deprecation")
    public static boolean isAppInForeground()
    {
        // Reads only this process's importance. Visible or foreground both count as in front.
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE ||
                myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    /**
     * Returns true if and only if the user is currently logged in and the app is not running in the background.
     */
    public static boolean isAppLoggedInAndActive()
    {
        return isAppInForeground() && GenericUtil.isLoggedIn();
    }

    /**
     * Pads on the left with zeros up to totalLength, so "45" with 10 gives "0000000045". A value
     * already that long or longer comes back unchanged.
     */
    private static String padWithZeros(String version, int totalLength)
    {
        String zeros = "";
        if (version.length() < totalLength)
        {
            int zerosNeeded = totalLength - version.length();
            for (int i = 0; i < zerosNeeded; i++)
            {
                zeros += "0";
            }
        }

        zeros += version;
        return zeros;
    }

    private Locale _formatterLocaleOverride;
    private Locale _languageLocaleOverride;
    private boolean _screenshotInitialized;
    private boolean _screenshotEnabled;

    private final BroadcastReceiver _springboardBroadcastReceiver = new SpringboardBroadcastReceiver();
    /**
     * Static, so one handler is shared by every instance, and the last setHandler call decides who
     * receives messages.
     */
    private static Handler sHandler;
    private long _address = 0;
    public native long construct( String serverName, Activity activity );
    public native void dispose();

    public native void disableAllVideoStreams();
    public native void enableAllVideoStreams();
    public native void login( String username, String roomKey, String pinCode );
    public native void muteCamera( boolean mute );
    public native void muteMicrophone( boolean mute );
    public native void muteSpeakers( boolean mute );
    public native void render();
    public native void renderRelease();
    public native void resize( int width, int height );

    public native void sendToggleCameraEvent();
    public native void setCameraDevice( int index );
    public native void setOrientation( int orientation );
    public native void setPreviewModeOn( boolean on );
    public native void signoff();
    public native void toggleCamera();
    public native void touchEvent( int x, int y, int touchType, int gestureType );

    public void setHandler( Handler handler )
    {
        sHandler = handler;
    }

    public boolean initialize(String serverName, Activity activity)
    {
        // A zero address means native construction failed.
        _address = construct(serverName, activity);

        boolean success = (_address != 0);
        return success;
    }

    public void uninitialize(Handler handler)
    {
        dispose();

        // Clears the handler only if it is still the one passed in, so a handler set later by
        // another caller is kept.
        if(sHandler == handler)
        {
            sHandler = null;
        }
    }

    private static boolean sVideoSupported = false;

    /**
     * If either library fails to load, sVideoSupported stays false and calls to the native methods
     * above throw UnsatisfiedLinkError. getVideoErrorMessage and isVideoSupported report this
     * state.
     */
    static
    {
        try
        {
            System.loadLibrary("VidyoClientApp");
            System.loadLibrary("ndkVidyoClient");
            sVideoSupported = true;
        }
        catch (UnsatisfiedLinkError ex)
        {
        }
        catch (Exception ex)
        {
        }
    }


    /**
     * Messages are dropped without error while no handler is set.
     */
    private void sendMessage(VidyoHandlerMessageType type, Object obj)
    {
        if (sHandler != null)
        {
            Message message = Message.obtain();
            message.setTarget(sHandler);
            message.what = type.getValue();
            message.obj = obj;
            message.sendToTarget();
        }
    }

    private void sendMessage(VidyoHandlerMessageType type)
    {
        sendMessage(type, null);
    }

    /**
     * @return Whether or not the current running version is greater than
     * or equal to the given version (also parsed as a string rather
     * than a number).
     */
    public static boolean isValidVersion(String minVersion)
    {
        // Check as a number
        double minAppVersionNumeric = -1;
        // A minVersion that parses as a plain number, such as "8.3", is compared with
        // getAppVersionAsDouble(). A value with a second dot, such as "8.3.1", or a negative
        // number keeps a value below zero and falls through to piece comparison. When the app
        // version is NaN, the numeric comparison is always false.
        try
        {
            minAppVersionNumeric = Double.parseDouble(minVersion);
        }

        catch (NumberFormatException ex)
        {
            // The format is more than just an integer with one decimal, so compare by pieces
        }

        if (minAppVersionNumeric < 0)
        {
            int compare = compareByPieces(Secrets.getVersion(), minVersion);
            return compare >= 0;
        }

        return getAppVersionAsDouble() >= minAppVersionNumeric;
    }

    /**
     * Compares dot-separated versions piece by piece as integers and returns -1, 0 or 1. A null
     * counts as "". Extra trailing pieces count as greater even when they are zero: "1.2.0"
     * against "1.2" gives 1, and "1.2" against "1.2.0" gives -1. A piece that does not parse as an
     * int after cachePlus throws NumberFormatException to the caller.
     */
    public static int compareByPieces(String versionOne, String versionTwo)
    {
        versionOne = versionOne == null ? "" : versionOne;
        versionTwo = versionTwo == null ? "" : versionTwo;
        String[] versionOnePieces = versionOne.split("\\.");
        String[] versionTwoPieces = versionTwo.split("\\.");

        for (int i = 0; i < versionOnePieces.length; ++i)
        {
            if (i + 1 > versionTwoPieces.length)
            {
                // If one of the versions is longer than the other, and the other
                // is still the same as this one, then it gets counted as more because it has even more digits
                return 1;
            }

            versionOnePieces[i] = StringUtil.cachePlus(versionOnePieces[i]);
            versionTwoPieces[i] = StringUtil.cachePlus(versionTwoPieces[i]);

            int onePiece = Integer.parseInt(versionOnePieces[i]);
            int twoPiece = Integer.parseInt(versionTwoPieces[i]);
            if (onePiece < twoPiece)
            {
                return -1;
            }

            else if (onePiece > twoPiece)
            {
                return 1;
            }
        }

        // These versions are the same, but two may have more pieces than one
        if (versionOnePieces.length < versionTwoPieces.length)
        {
            return -1;
        }

        return 0;
    }

    /**
     * @return A String resourceID of an error message of the problem, if there is one.
     * If not, it can return 0.
     */
    public static int getVideoErrorMessage()
    {
        if (!sVideoSupported)
        {
            return R.string.wp_futureappointment_novideolibrarymsg;
        }

        return 0;
    }

    public static boolean isVideoSupported()
    {
        return sVideoSupported && VidyoVisitActivity.isVidyoActivityAvailable();
    }

    /**
     * Returns the URL to use for making WebService calls.
     */
    public static String getUrlForWebServices()
    {

        // A non-empty redirect URL takes precedence over the server URL.
        if (!StringUtil.isNullOrEmpty(sRedirectToHomeUrl))
        {
            return sRedirectToHomeUrl;
        }

        return sServerUrl;
    }

    /**
     * Returns the URL to use for making WebService calls for the index'th connection.
     */
    public static String getUrlForWebServices(int index)
    {
        // Falls back to the single-server URL when index is past the end of the list or the entry
        // is null or empty.
        if (HOME_URLS.size() > index)
        {
            String homeUrl = HOME_URLS.get(index);
            if (!StringUtil.isNullOrEmpty(homeUrl))
            {
                return homeUrl;
            }
        }

        // Otherwise, we don't have the URLs we need, so just fall back to the original behavior
        return getUrlForWebServices();
    }

    public static String getServerUrl()
    {
        return sServerUrl;
    }

    /**
     * Null is stored as "". A new server also clears the redirect and home URLs, so those have to
     * be set again afterwards.
     */
    public static void setServerUrl(String serverUrl)
    {
        if (serverUrl == null)
        {
            sServerUrl = "";
        }
        else
        {
            sServerUrl = serverUrl;
        }

        clearRedirectAndHomeUrls();
    }

    public static String getLoginIdLabel()
    {
        return sLoginId;
    }

    public static void setLoginIdLabel(String loginId)
    {
        // Null or empty labels are ignored and the previous label is kept.
        if (!StringUtil.isNullOrEmpty(loginId))
        {
            MyChartManager.sLoginId = loginId;
        }
    }

    public static String getLoginPasswordLabel()
    {
        return sLoginPassword;
    }

    public static void setLoginPasswordLabel(String loginPassword)
    {
        // Same rule as setLoginIdLabel.
        if (!StringUtil.isNullOrEmpty(loginPassword))
        {
            MyChartManager.sLoginPassword = loginPassword;
        }
    }

    /**
     * Null is stored as "". This clears the home URLs, so setHomeUrls has to come after it.
     */
    public static void setRedirectToHomeUrl(String url)
    {
        if (url == null)
        {
            sRedirectToHomeUrl = "";
        }
        else
        {
            sRedirectToHomeUrl = url;
        }

        clearHomeUrls();
    }

    /**
     * Copies the given elements. Null leaves the list empty.
     */
    public static void setHomeUrls(List<String> urls)
    {
        HOME_URLS.clear();
        if (urls != null)
        {
            HOME_URLS.addAll(urls);
        }
    }

    private static void clearRedirectAndHomeUrls()
    {
        sRedirectToHomeUrl = "";
        clearHomeUrls();
    }

    private static void clearHomeUrls()
    {
        HOME_URLS.clear();
    }

    public boolean isScreenshotEnabledInternal()
    {
        return _screenshotEnabled;
    }

    public void setScreenshotEnabledInternal(@NonNull Activity activity, boolean screenshotEnabled)
    {
        _screenshotEnabled = screenshotEnabled;
        Storage.setApplicationBoolean(getKeyForScreenshot(activity), screenshotEnabled);
        // Saves the flag and applies it to this activity at once. Other activities pick it up when
        // they resume.
        GenericUtil.setScreenshot(activity, screenshotEnabled);
    }

    private String getKeyForScreenshot(Context context)
    {
        // For example, "org.example.app#screenshot".
        return context.getPackageName() + "#screenshot";
    }

    public void cameraSwitchCallback(String camera)
    {
        sendMessage(VidyoHandlerMessageType.SWITCH_CAMERA, camera);
    }

    public void messageBox(String text)
    {
        if (sHandler != null)
        {
            // Unlike the other callbacks, the text goes in the message data under "text", not in
            // obj.
            Bundle bundle = new Bundle();
            bundle.putString("text", text);
            Message message = Message.obtain();
            message.what = VidyoHandlerMessageType.MSG_BOX.getValue();
            message.setData(bundle);
            message.setTarget(sHandler);
            message.sendToTarget();
        }
    }

    public void callEndedCallback()
    {
        sendMessage(VidyoHandlerMessageType.CALL_ENDED);
    }

    public void callStartedCallback()
    {
        sendMessage(VidyoHandlerMessageType.CALL_STARTED);
    }

    public void loginSuccessfulCallback()
    {
        sendMessage(VidyoHandlerMessageType.LOGIN_SUCCESSFUL);
    }

    public void linkEndpointSuccessfulCallback()
    {
        sendMessage(VidyoHandlerMessageType.LINKENDPOINT_SUCCESSFUL);
    }

    public void logoutCallback()
    {
        sendMessage(VidyoHandlerMessageType.LOGOUT);
    }

    public void participantsJoinedCallback()
    {
        sendMessage(VidyoHandlerMessageType.SHOW_VIDEO);
    }

    public void singleParticipantCallback()
    {
        sendMessage(VidyoHandlerMessageType.SHOW_WAITINGROOM);
    }

    public void muteAudioCallback()
    {
        sendMessage(VidyoHandlerMessageType.MUTE_AUDIO);
    }

    public void unmuteAudioCallback()
    {
        sendMessage(VidyoHandlerMessageType.UNMUTE_AUDIO);
    }

    public void unmuteVideoCallback()
    {
        sendMessage(VidyoHandlerMessageType.UNMUTE_VIDEO);
    }

    public void muteVideoCallback()
    {
        sendMessage(VidyoHandlerMessageType.MUTE_VIDEO);
    }

    public void serverMutedAudioCallback(String text)
    {
        sendMessage(VidyoHandlerMessageType.SERVER_MUTED_AUDIO, text);
    }

    public void serverMutedVideoCallback(String text)
    {
        sendMessage(VidyoHandlerMessageType.SERVER_MUTED_VIDEO, text);
    }

    public void errorCallback()
    {
        sendMessage(VidyoHandlerMessageType.VIDYO_ERROR);
    }

    public void kickedOutCallback()
    {
        sendMessage(VidyoHandlerMessageType.VIDYO_KICKED_OUT);
    }

    public void lostInternetCallback()
    {
        sendMessage(VidyoHandlerMessageType.VIDYO_LOST_CONNECTION);
    }

    public static String getRedirectToHomeUrl()
    {
        return sRedirectToHomeUrl;
    }

    /**
     * Returns the live list, so changes made by a caller affect getUrlForWebServices(int).
     */
    public static List<String> getHomeUrls()
    {
        return HOME_URLS;
    }

    /**
     * The app ID, derived from the application's package name.
     */
    private static String sAppId = "";
    /**
     * The name of the target server to which the app connects
     */
    private static String sServerUrl = "";
    /**
     * The name of the target server to which the app should connect after first connecting to
     * sServerUrl.
     */
    private static String sRedirectToHomeUrl = "";
    /**
     * Don't use this directly--use getUrlForWebServices()
     */
    private static final List<String> HOME_URLS = new ArrayList<>();
    /**
     * The custom name of the login ID
     */
    private static String sLoginId = "";
    /**
     * The custom name of the login password
     */
    private static String sLoginPassword = "";
    // Cached numeric form of the app version
    private static Double sAppVersionNumeric = Double.NaN;
    /**
     * Whether this instance is a {@link WPAPIMyChartLibrary}.
     */
    private static boolean sSelfSubmittedApp;
    public static final String EPIC_MYCHART_APPID = "EpicMyChart-Android"; // AKA "vanilla" app
    private static boolean sRightToLeft;
    /**
     * The package name of the vanilla Android application.
     */
    private static final String EPIC_MYCHART_PACKAGE = "epic.mychart.android";
    /**
     * Preference key to grab the custom server for the app.
     */
    public static String sPrefKeyCustomServer;
    /**
     * Preference key to grab the custom phone book for the app.
     */
    public static String sPrefKeyPhoneBook;

    //
    //
    // Geolocation Handling
    //
    //
    /**
     * The intent filter used to determine if any geolocation intents are being fired in the app
     */
    private static final IntentFilter GEOLOCATION_INTENT_FILTER = new IntentFilter("epic.mychart.android.library.geofence.ARRIVED");
    /**
     * The broadcast receiver used to handle any geolocation intents broadcast in the app
     */
    private static final BroadcastReceiver GEOLOCATION_RECEIVER = new BroadcastReceiver()
    {
        @SuppressWarnings("NullableProblems")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Blank or null actions are ignored along with the logged-out case.
            if (!GenericUtil.isLoggedIn() || StringUtils.isNullOrWhiteSpace(intent.getAction()))
            {
                // If the user isn't signed in, ignore any intents relating to geolocation
                return;
            }

            try
            {
                // A missing type extra is read as APPOINTMENT. Types other than APPOINTMENT do
                // nothing.
                MyChartGeofence.FenceType fenceType = MyChartGeofence.FenceType.getValue(intent.getIntExtra("epic.mychart.android.library.geofence.MyChartGeofence#EXTRA_GEOFENCE_TYPE", MyChartGeofence.FenceType.APPOINTMENT.getType()));
                switch (fenceType)
                {
                    case APPOINTMENT:
                        // Geofencing for appointments is enabled locally for this server, carry on
                        if (AppointmentLocationManager.getAppointmentGeofenceAllowedLocally())
                        {
                            // Look up the fence stored for the current org
                            boolean triggeredAlert = false;
                            MyChartGeofence triggeredFence = GeofenceStore.getInstance().getFenceFromOrgId(context, CustomStrings.getOrgId());
                            if (triggeredFence != null && triggeredFence instanceof MyChartAppointmentGeofence)
                            {
                                // Get the arrival dialog for the given fence
                                MyChartAppointmentGeofence appointmentFence = (MyChartAppointmentGeofence)triggeredFence;
                                AlertDialog arrivalDialog = AppointmentLocationManager.getArrivalAlert(context, appointmentFence.getCsn(), appointmentFence.getStartTime(), appointmentFence.getPatient());
                                if (arrivalDialog != null)
                                {
                                    arrivalDialog.show();
                                    triggeredAlert = true;
                                }
                            }

                            // If no arrival alert was shown, update the monitored region
                            if (!triggeredAlert)
                            {
                                // Runs only when there was no matching appointment fence or
                                // getArrivalAlert returned null.
                                AppointmentLocationManager.updateRegion(context);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            catch (NumberFormatException nfe)
            {
                // If we're handling a new fence type we don't know about, just quit
            }
        }
    };

    public static boolean isBrandedApp()
    {
        return !isVanillaApp();
    }

    public static boolean isVanillaApp()
    {
        // Reads sAppId directly rather than getAppId(), so a test library on another package is
        // not vanilla even though getAppId() returns the vanilla ID.
        return EPIC_MYCHART_APPID.equals(sAppId);
    }

    public static boolean isSelfSubmittedApp()
    {
        return sSelfSubmittedApp;
    }

    public static boolean isEpicSubmittedApp()
    {
        // True only for a non-vanilla package whose manager is not a WPAPIMyChartLibrary.
        return !isSelfSubmittedApp() && !isVanillaApp();
    }

    /**
     * Wraps the appointment arrival callback in an instance of
     * {@link epic.mychart.android.library.geofence.LocationManager.IOnEnterFenceListener}.
     *
     * @return A custom instance of {@link epic.mychart.android.library.geofence.LocationManager.IOnEnterFenceListener}, or null if there is no appointment arrival callback.
     */
    private LocationManager.IOnEnterFenceListener getArrivalCallback() {
        // Evaluated once, when init registers it. A null here means no arrival callback is
        // registered at all. The listener fetches the callback again on each arrival.
        if (getAppointmentArrivalCallback() == null)
        {
            return null;
        }

        return new LocationManager.IOnEnterFenceListener() {
            @Override
            public void didArriveForMonitoredRegion(Context context, MyChartGeofence fence) {
                // Fences that are not appointment fences are ignored.
                if (fence instanceof MyChartAppointmentGeofence) {
                    getAppointmentArrivalCallback().didArriveForMonitoredAppointment(context, (MyChartAppointmentGeofence) fence);
                }
            }
        };
    }

    protected Class<? extends Activity> getMainActivityClass()
    {
        return MainActivity.class;
    }

    public static Class<? extends Activity> getMainActivityClassInternal()
    {
        try
        {
            // Falls back to MainActivity when the library is not initialized. The exception is
            // only printed.
            return getMyChartManager().getMainActivityClass();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return MainActivity.class;
    }

    protected Class<? extends Activity> getIdleTimeoutActivityClass()
    {
        return LoginActivity.class;
    }

    public static Class<? extends Activity> getIdleTimeoutActivityClassInternal()
    {
        try
        {
            // Falls back to LoginActivity when the library is not initialized.
            return getMyChartManager().getIdleTimeoutActivityClass();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return LoginActivity.class;
    }

    /**
     * Sets the locale to drive MyChart's current Language and handles the locale switch.
     *
     * @param appContextWrapper The application context.
     * @param locale The locale.
     */
    public void setLanguageLocaleOverrideInternal(@NonNull Context appContextWrapper, @Nullable Locale locale)
    {
        // A null locale clears the override.
        _languageLocaleOverride = locale;
        LocaleUtil.handleLocaleSwitch(appContextWrapper);
    }

    /**
     * Sets the locale to drive MyChart's language specific logic for formatting data's date/string representation
     * and handles the locale switch.
     *
     * @param appContextWrapper The application context.
     * @param locale The locale to drive MyChart's language-specific data formatting.
     */
    public void setFormatterLocaleOverrideInternal(@NonNull Context appContextWrapper, @Nullable Locale locale)
    {
        // A null locale clears the override.
        _formatterLocaleOverride = locale;
        LocaleUtil.handleLocaleSwitch(appContextWrapper);
    }

    /**
     * Gets the locale override for MyChart's Language specific calls.  If {@link #setLanguageLocaleOverrideInternal(Context, Locale)} has not been called, will return null.
     */
    public Locale getLanguageLocaleOverrideInternal()
    {
        return _languageLocaleOverride;
    }

    /**
     * Gets the locale override for MyChart's language specific data formatting. If {@link #setFormatterLocaleOverrideInternal(Context, Locale)} has not been called, will return null.
     *
     * @return The formatter locale override.
     */
    public Locale getFormatterLocaleOverrideInternal()
    {
        return _formatterLocaleOverride;
    }

    /**
     * Gets the locale being used to drive MyChart's Language specific calls.
     */
    public Locale getMyChartLanguageLocaleInternal()
    {
        return LocaleUtil.getLanguageLocale();
    }

    /**
     * Gets the locale being used to drive MyChart's data formatting.
     */
    public Locale getMyChartFormatterLocaleInternal()
    {
        return LocaleUtil.getFormatterLocale();
    }

    protected WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback getAppointmentArrivalCallback()
    {
        return null;
    }
}
