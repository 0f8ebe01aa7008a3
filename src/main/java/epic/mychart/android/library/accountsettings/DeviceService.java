package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.FirebaseUtil;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

//Interacts with mobile device list service calls
public final class DeviceService
{
    /**
     * Request code passed to the Play Services error dialog; the resolution result comes back to
     * the activity's onActivityResult with this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private DeviceService() {}

    //***********************************
    //  Feature Availability
    //***********************************

    /**
     * Lets the caller know if passcode is enabled or not
     *
     * @param server the current server
     * @return true if it is enabled (has a saved passcode and username)
     */
    public static boolean isPasscodeEnabled(final WebServer server)
    {
        // All three must hold: secondary login not disabled for this server, a passcode stored for
        // its org, and a non-empty stored username for that org.
        return !server.isSecondaryLoginDisabled() && ThisDevice.isPasscodeStored(server.getOrgId()) &&
                !StringUtil.isNullOrEmpty(ThisDevice.readUsername(server.getOrgId()));
    }

    /**
     * Lets the caller know if fingerprint is enabled or not the user synchronously
     * @param context The context of the calling activity/fragment.
     * @param server the current server
     *
     * @return true if it is enabled
     */
    public static boolean isFingerprintEnabled(Context context, WebServer server)
    {
        // Like the passcode check, plus fingerprint hardware availability and the per-org
        // fingerprint flag.
        return !server.isSecondaryLoginDisabled() && DeviceUtil.isFingerprintAvailable(context) && ThisDevice.readFingerprintEnabled(server.getOrgId()) &&
                !StringUtil.isNullOrEmpty(ThisDevice.readUsername(server.getOrgId()));
    }

    /**
     * Gets whether the push notifications services API is available for interaction.
     *
     * @return True if the push notifications services API feature is available for interaction, false otherwise.
     */
    public static boolean isPnFeatureAvailable()
    {
        return Session.isFeatureAvailable2016(AuthenticateResponse.Available2016Features.PUSH_NOTIFICATIONS);
    }

    /**
     * Gets whether users can access account settings, which includes push notifications and trusted device management.
     *
     * @return True if users can access the account settings screen, false otherwise.
     */
    public static boolean isAccountSettingsAvailable()
    {
        // Any one of trusted devices, push notifications or secondary login is enough to open
        // account settings.
        return Session.isAllowTrustedDevice() || isPnFeatureAvailable() || isSecondaryLoginAllowed();
    }

    /**
     * Gets whether the patient preferences services API is available for interaction.
     *
     * @return True if the patient preferences services API feature is available for interaction, false otherwise.
     */
    public static boolean isGetPatientPreferencesFeatureAvailable()
    {
        return Session.isFeatureAvailable2016(AuthenticateResponse.Available2016Features.GET_PREFERENCES);
    }

    /**
     * Gets whether the password services API is available for interaction.
     *
     * @return True if the password services API feature is available for interaction, false otherwise.
     */
    public static boolean isPasswordServicesFeatureAvailable()
    {
        // Needs both the 2017 server feature and the user's PASSWORDCHANGE access.
        return Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.PASSWORD_SERVICES) &&
            Session.isFeatureEnabled("PASSWORDCHANGE", Session.getUserAccess());
    }

    /**
     * Tells whether the secondary login can be enabled through a number of authentication methods without using a password.
     * @return True if enable secondary login without password feature is available, false otherwise.
     */
    public static boolean canSecondaryLoginBeEnabledWithoutPassword()
    {
        return Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD);
    }

    /**
     * Gets whether get patient preferences is allowed to be used.
     *
     * @return A value that indicates whether get patient preferences is allowed to be used
     */
    public static boolean isGetPatientPreferencesAllowed()
    {
        return Session.isFeatureEnabled("PATIENTPREFERENCES", Session.getUserAccess());
    }

    /**
     * Gets whether a patient can update their notification preferences.
     * For update notification preferences to be available, get patient preferences must also be available.
     *
     * @return True if a patient can update their notification preferences, false otherwise.
     */
    public static boolean isUpdateNotificationPreferencesAvailable()
    {
        // Both the server feature and the user's access must allow it; either alone is not enough.
        return isGetPatientPreferencesFeatureAvailable() && isGetPatientPreferencesAllowed();
    }

    /**
     * Gets whether secondary login is allowed.
     *
     * @return True if secondary login is allowed, false otherwise.
     */
    public static boolean isSecondaryLoginAllowed()
    {
        return !Session.isSecondaryLoginDisabled();
    }

    /**
     * Gets whether the secondary login pop up should show.
     * Returns false if:
     * - the secondary login is disabled for the org.
     * - the user has chosen to not be asked to enable login again.
     * - the user already has a secondary login enabled.
     *
     * @return True if the secondary login alert should show, false otherwise.
     */
    public static boolean shouldSecondaryLoginAlertShow()
    {
        // This uses the overloads of isPasscodeStored and readFingerprintEnabled that take no org
        // id, unlike isPasscodeEnabled and isFingerprintEnabled, which check per org. The no-ask
        // flag is read per user.
        return isSecondaryLoginAllowed() && !ThisDevice.getNoLoginAlertStatus(Session.getUserWprId()) && !ThisDevice.isPasscodeStored() && !ThisDevice.readFingerprintEnabled();
    }

    //***********************************
    //  Push Notification Service Calls
    //***********************************

    /**
     * Initializes the device for push notifications.
     *
     * @param context Context for the Firebase Cloud Messaging service
     * @param showDialog A Boolean value that represents whether an error dialog should be shown when Google Play Services is not found
     */
    public static void initForPushNotifications(final Context context, final boolean showDialog, final IOnPlayServiceNotAvailable onErrorCallback)
    {
        // Verify that push notifications are available for this MyChart installs
        if (isPnFeatureAvailable())
        {
            String senderId = null;
            // Check if MyChart is using their own Fcm Project.
            if (FirebaseUtil.hasValidCustomFcmConfig(context))
            {
                // The branded project id is used only when FirebaseUtil accepts the custom FCM
                // config.
                senderId = context.getString(R.string.Branding_FCM_Project_ID);
            }
            else
            {
                // If not, use the default shared Fcm Project.
                senderId = "YOUR_FCM_SENDER_ID";
            }

            // With an empty sender id nothing is registered and onErrorCallback is not called. The
            // callback also stays silent when the PN feature is unavailable.
            if (!(StringUtil.isNullOrEmpty(senderId)))
            {
                // Set the sender to our control. This should be the project ID from Google, which we get from the customer.
                ThisDevice.getInstance().setSenderId(senderId);

                // Verify that Google Play services is available to use
                if (checkPlayServices(context, showDialog))
                {
                    // Start registration intent service process.
                    Intent registrationIntent = new Intent(context, RegistrationIntentService.class);
                    // Registration runs through enqueueWork, so it happens off the caller's
                    // thread; this method returns before the token exists.
                    RegistrationIntentService.enqueueWork(context, registrationIntent);
                }
                else if(onErrorCallback != null)
                {
                    onErrorCallback.onPlayServicesNotFound();
                }
            }
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     *
     * @param context the context; an activity is needed to show the error dialog
     * @param showDialog a Boolean value that says whether or not we should display the error dialog
     * @return true if Google Play Services is available, false otherwise
     */
    public static boolean checkPlayServices(final Context context, final boolean showDialog)
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS returns false. A dialog is shown only when the error is
        // user-resolvable, context is an Activity and showDialog is true; in every other case the
        // failure is silent.
        if (result != ConnectionResult.SUCCESS)
        {
            if (googleAPI.isUserResolvableError(result))
            {
                if (context instanceof Activity && showDialog)
                {
                    googleAPI.getErrorDialog((Activity) context, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
            }
            else
            {
                return false;
            }
            return false;
        }
        return true;
    }

    //**************************
    //  Device Service Calls
    //**************************

    /**
     * Clients can use this method to get all devices associated with the current user.
     *
     * @param callback An IDeviceLoading object to let any caller act upon the retrieved devices.
     */
    public static void loadDevices(final IDeviceLoading callback)
    {
        IAsyncListener<ObjectList<Device>> asyncListener = new IAsyncListener<ObjectList<Device>>()
        {
            @Override
            public void onTaskCompleted(ObjectList<Device> result)
            {
                if (callback != null)
                {
                    callback.onDeviceLoaded(result);
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation)
            {
                if (callback != null)
                {
                    callback.onDeviceNotLoaded(callInformation);
                }
            }
        };

        CustomAsyncTask<ObjectList<Device>> task = new CustomAsyncTask<ObjectList<Device>>(asyncListener);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);
        // Each "Device" element in the reply is parsed into a Device; no request body is sent.
        task.getList("auth/device/list", null, Device.class, "Device", -1);
    }

    /**
     * Used for adding a device to the user's list of devices.
     *
     * @param username The user's username.
     * @param password The user's password.
     * @param deviceToAdd The device to add.
     * @param callback An instance of IDeviceAddition that will be used to determine how the service should respond given it's return value.
     */
    public static void addDevice(String username, String password, Device deviceToAdd, final IDeviceAddition callback)
    {
        // Prefer the cached SSO username when there is one
        String ssoUsername = Session.getUser().getSsoUsernameForCache();
        // A non-empty cached SSO username replaces the username passed in; the password is still
        // the one passed in.
        if (!StringUtil.isNullOrEmpty(ssoUsername))
        {
            username = ssoUsername;
        }

        IAsyncListener<String> asyncListener = new IAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String result)
            {
                if (callback != null)
                {
                    callback.onDeviceAdded(result);
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation)
            {
                if (callback != null)
                {
                    callback.onDeviceNotAdded(callInformation);
                }
            }
        };

        CustomAsyncTask<String> task = new CustomAsyncTask<String>(asyncListener);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);
        try
        {
            // If building the XML throws, no request is sent. The error reaches the same
            // onDeviceNotAdded used for network failures.
            task.post("auth/device/add", xmlForAddDevice(username, password, deviceToAdd), -1);
        } catch (IOException e)
        {
            if (callback != null)
            {
                callback.onDeviceNotAdded(new CallInformation(e));
            }
        }
    }

    /**
     * Removes a device from the hosts list.
     *
     * @param id The unique ID of the device we're removing.
     * @param app The app ID of the device we're removing.
     * @param callback An instance of IDeviceRemoval that will be used to determine how the service should respond given it's return value.
     */
    static void removeDevice(String id, String app, final IDeviceRemoval callback)
    {
        IAsyncListener<String> asyncListener = new IAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String result)
            {
                if (callback != null)
                {
                    // Success is a substring test on the lowercased reply, so any casing of
                    // ">true</success>" counts. Any other reply, including one without that tag,
                    // goes to onFailRemove.
                    if (StringUtil.usLowerCase(result).contains(">true</success>"))
                    {
                        callback.onRemove();
                    }
                    else
                    {
                        callback.onFailRemove();
                    }
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation)
            {
                if (callback != null)
                {
                    callback.onServerError(callInformation);
                }
            }
        };

        CustomAsyncTask<String> task = new CustomAsyncTask<String>(asyncListener);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);

        try
        {
            task.post("auth/device/remove", xmlForRemoveDevice(id, app), -1);
        }
        catch (IOException e)
        {
            if (callback != null)
            {
                callback.onServerError(new CallInformation(e));
            }
        }
    }

    /**
     * Removes all devices from the hosts list.
     *
     * @param callback An instance of IDeviceRemoval that will be used to determine how the service should respond given it's return value.
     */
    public static void removeAllDevices(final IDeviceRemoval callback)
    {
        IAsyncListener<String> asyncListener = new IAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String result)
            {
                if (callback != null)
                {
                    // Same success test as removeDevice; the reply text is not parsed further.
                    if (StringUtil.usLowerCase(result).contains(">true</success>"))
                    {
                        callback.onRemove();
                    }
                    else
                    {
                        callback.onFailRemove();
                    }
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation)
            {
                if (callback != null)
                {
                    callback.onServerError(callInformation);
                }
            }
        };

        CustomAsyncTask<String> task = new CustomAsyncTask<String>(asyncListener);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);

        // Sent as a GET with no body; the server removes every device for the current user.
        task.get("auth/device/removeall", -1);
    }

    /**
     * Clients can use this method to save the device to the hosts using SaveDevice 2016 call.
     *
     * @param callback An IDeviceSave object to let any caller act upon the result of the save.
     */
    public static void saveDevice(final Device device, boolean suppressDeviceCreation, final IDeviceSave callback)
    {
        IAsyncListener<String> asyncListener = new IAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String result)
            {
                if (callback != null)
                {
                    // Same lowercase substring test as the remove calls; anything else is
                    // onFailSave.
                    if (StringUtil.usLowerCase(result).contains(">true</success>"))
                    {
                        callback.onSave();
                    }
                    else
                    {
                        callback.onFailSave();
                    }
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation)
            {
                if (callback != null)
                {
                    callback.OnServerError(callInformation);
                }
            }
        };

        CustomAsyncTask<String> task = new CustomAsyncTask<String>(asyncListener);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        try
        {
            task.post("auth/device/save", xmlForSaveDevice(device, suppressDeviceCreation), -1);
        }
        catch (IOException e)
        {
            if (callback != null)
            {
                callback.OnServerError(new CallInformation(e));
            }
        }
    }

    //**************************
    //  Patient Preferences Service Calls
    //**************************
    /**
     * Clients can use this method to get all patient preferences associated with the current user.
     *
     * @param callback An IGetPatientPreferences object to let any caller act upon the retrieved patient preferences.
     * @return AsyncTask of the running call
     */
    public static AsyncTask getPatientPreferences(final IGetPatientPreferences callback)
    {
        IAsyncListener<String> asyncListener = new IAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String result) throws Throwable
            {
                if (callback != null)
                {
                    // The reply is parsed only when a callback exists. Parse errors are thrown out
                    // of onTaskCompleted, not turned into onServerError.
                    GetPatientPreferencesResponse response = XmlUtil.parseObject(result, "GetPrefsResponse", GetPatientPreferencesResponse.class);
                    callback.onGetPatientPreferences(response);
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) throws Throwable
            {
                if (callback != null)
                {
                    callback.onServerError(callInformation);
                }
            }
        };

        CustomAsyncTask<String> task = new CustomAsyncTask<String>(asyncListener);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        task.get("preferences/getPatientPreferences", -1);

        // The running task is returned, so callers can keep or cancel it.
        return task;
    }

    /**
     * Clients can use this method to store updated notifications preferences associated with the current user.
     *
     * @param emailAddress New email address
     * @param phoneNumber New phone number
     * @param callback An INotificationPreferencesSave object to let any caller act upon the notification preferences used.
     */
    public static AsyncTask saveNotificationPreferences(final String emailAddress, final String phoneNumber, final INotificationPreferencesSave callback)
    {
        IAsyncListener<String> asyncListener = new IAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String result) throws Throwable
            {
                if (callback != null)
                {
                    SaveNotificationPreferencesResponse response = XmlUtil.parseObject(result, "PreferencesReviewAlertResponse", SaveNotificationPreferencesResponse.class);

                    // isPhoneValid is reported only on failure, so the caller can tell a phone
                    // problem from other rejections.
                    if (response.isSuccessful())
                    {
                        callback.onPreferencesSave();
                    }
                    else
                    {
                        callback.onFailPreferencesSave(response.isPhoneValid());
                    }
                }
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) throws Throwable
            {
                if (callback != null)
                {
                    callback.onServerError(callInformation);
                }
            }
        };

        CustomAsyncTask<String> task = new CustomAsyncTask<String>(asyncListener);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);

        try
        {
            task.post("preferences/savePreferencesReview", xmlForSaveNotificationPreferences(emailAddress, phoneNumber), -1);
            return task;
        }
        catch (IOException e)
        {
            if (callback != null)
            {
                callback.onServerError(new CallInformation(e));
            }

            // Null means the request XML could not be built and no call started; onServerError has
            // already been sent.
            return null;
        }
    }

    //**************************
    //  Create Requests
    //**************************

    /**
     * Creates the xml for the AddDevice service call.
     *
     * @param username The user's username
     * @param password The user's password
     * @param device The device object we're adding
     */
    private static String xmlForAddDevice(String username, String password, Device device) throws IOException
    {
        // The serializer namespace matches the 2015 namespace set on the task in addDevice.
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2015_Service);
        serializer.startDocument();
        serializer.startTag("AddDeviceRequest");
        serializer.writeTag("Username", username);
        serializer.writeTag("Password", password);

        serializer.startTag("Device");
        serializer.writeTag("Name", device.getName());
        serializer.writeTag("ID", device.getId());
        serializer.writeTag("Model", device.getModel());
        serializer.writeTag("AppID", device.getApp());
        serializer.endTag("Device");
        serializer.endTag("AddDeviceRequest");
        serializer.endDocument();
        return serializer.toString();
    }

    /**
     * Creates the xml for the RemoveDevice service call.
     *
     * @param id The unique ID of the device we're removing.
     * @param app The app ID of the device we're removing.
     */
    private static String xmlForRemoveDevice(String id, String app) throws IOException
    {
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2015_Service);
        serializer.startDocument();
        serializer.startTag("RemoveDevicesRequest");

        serializer.startTag("DeviceIDs");
        // The id appears twice: as an array element in the serialization arrays namespace under
        // DeviceIDs, and again with its AppID under Devices.
        serializer.writeTag("string", id, "http://schemas.microsoft.com/2003/10/Serialization/Arrays", false);
        serializer.endTag("DeviceIDs");

        serializer.startTag("Devices");

        serializer.startTag("DeviceToDelete");
        serializer.writeTag("ID", id);
        serializer.writeTag("AppID", app);
        serializer.endTag("DeviceToDelete");
        serializer.endTag("Devices");
        serializer.endTag("RemoveDevicesRequest");
        serializer.endDocument();
        return serializer.toString();
    }

    /**
     * Creates the xml for the SaveDevice service call using the 2016 namespace.
     *
     * @param device The device to save.
     */
    private static String xmlForSaveDevice(Device device, boolean suppressDeviceCreation) throws IOException
    {
        // The 2016 namespace here matches the one set on the task in saveDevice.
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2016_Service);
        serializer.startDocument();
        serializer.startTag("SaveDeviceRequest");

        serializer.writeTag("ID", device.getId());
        serializer.writeTag("AppID", device.getApp());
        serializer.writeTag("PNToken", device.getPnToken());
        serializer.writeTag("DeviceName", device.getName());
        // PNStatus is sent as the enum's integer code, not its name.
        serializer.writeTag("PNStatus", Integer.toString(device.getPnStatus().getPnStatus()));
        // Every request built here is marked as not a dev build.
        serializer.writeTag("IsDevBuild", "false");
        serializer.writeTag("OSVersion", device.getOsVersion());
        serializer.writeTag("SenderID", device.getSenderId());
        // Serialized as "true" or "false"; when true the save is asked not to create a device.
        serializer.writeTag("SuppressDeviceCreation", Boolean.toString(suppressDeviceCreation));

        serializer.endTag("SaveDeviceRequest");
        serializer.endDocument();
        return serializer.toString();
    }

    /**
     * Creates the xml for the PreferencesReviewAlert service.
     *
     * @param emailAddress New email address
     * @param phoneNumber New phone number
     */
    private static String xmlForSaveNotificationPreferences(String emailAddress, String phoneNumber) throws IOException
    {
        // Uses the 2016 namespace, matching saveNotificationPreferences.
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2016_Service);
        serializer.startDocument();
        serializer.startTag("PreferencesReviewAlertRequest");

        serializer.writeTag("Email", emailAddress);
        serializer.writeTag("Phone", phoneNumber);
        // Both all-notification flags are always sent as "false"; only email and phone vary.
        serializer.writeTag("AllSMTPNotifications", Boolean.toString(false));
        serializer.writeTag("AllSMSNotifications", Boolean.toString(false));

        serializer.endTag("PreferencesReviewAlertRequest");
        serializer.endDocument();
        return serializer.toString();
    }

    //**************************
    //  Callbacks
    //**************************

    /**
     * Interface for removing a device.
     */
    interface IDeviceRemoval
    {
        /**
         * Package-private, like removeDevice, so only code in this package can use it.
         */
        void onRemove();

        void onFailRemove();

        void onServerError(CallInformation callInformation);
    }

    /**
     * Interface for adding a device.
     *
     * @see DeviceService#addDevice(String, String, Device, IDeviceAddition)
     */
    public interface IDeviceAddition
    {
        void onDeviceAdded(String details);

        void onDeviceNotAdded(CallInformation callInformation);
    }

    /**
     * Interface for loading devices.
     *
     * @see DeviceService#loadDevices(IDeviceLoading)
     */
    public interface IDeviceLoading
    {
        void onDeviceLoaded(ObjectList<Device> deviceList);

        void onDeviceNotLoaded(CallInformation callInformation);
    }

    /**
     * Interface for saving a device.
     *
     * @see DeviceService#saveDevice(Device, boolean, IDeviceSave)
     */
    public interface IDeviceSave
    {
        void onSave();

        void onFailSave();

        /**
         * Capitalized unlike the other interfaces' onServerError; implementers must match this
         * exact name.
         */
        void OnServerError(CallInformation callInformation);
    }

    /**
     * Interface for loading patient preferences.
     *
     * @see DeviceService#getPatientPreferences(IGetPatientPreferences)
     */
    public interface IGetPatientPreferences
    {
        void onGetPatientPreferences(GetPatientPreferencesResponse response);
        void onServerError(CallInformation callInfo);
    }

    /**
     * Interface for saving patient notification preferences.
     *
     * @see DeviceService#saveNotificationPreferences(String, String, INotificationPreferencesSave)
     */
    public interface INotificationPreferencesSave
    {
        void onPreferencesSave();
        void onFailPreferencesSave(boolean isPhoneValid);
        void onServerError(CallInformation callInformation);
    }

    /**
     * Interface for when Play Services fails to be found.
     */
    public interface IOnPlayServiceNotAvailable
    {
        void onPlayServicesNotFound();
    }
}
