package epic.mychart.android.library.api.accountsettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.ThisDevice;

/**
 * Static entry points only; the constructor is private.
 */
public final class WPAPIAccountSettings {

    public enum WPPushNotificationsStatus {
        ON,
        OFF,
        NOT_SUPPORTED
    }

    public enum WPSetPushNotificationsStatusResult {
        TURNED_ON,
        FAILED_TO_TURN_ON,
        TURNED_OFF,
        FAILED_TO_TURN_OFF,
        NOT_SUPPORTED
    }

    public interface WPAPIPushNotificationsListener {
        /**
         * onSetPushNotificationsStatusResultReturned will be called when the call to set push notifications status is
         * complete.
         *
         * @param result result of the call, as a WPSetPushNotificationsStatusResult.
         */
        void onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult result);

        /**
         * onPushNotificationsStatusReturned will be called when the call to get push notifications status is complete.
         *
         * @param result result of the call, as a WPPushNotificationsStatus.
         */
        void onPushNotificationsStatusReturned(WPPushNotificationsStatus result);
    }

    public static final String COMMUNITY_CONNECTION_UPDATE = "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE";

    private WPAPIAccountSettings() {
        // Hide constructor
    }

    /**
     * Gets the Account Settings access result - returns NOT_AUTHENTICATED if the user isn't logged in,
     * ACCESS_ALLOWED if the patient is allowed access to the account settings feature,
     * MISSING_SERVER_UPDATE if the server doesn't support the feature, and MISSING_SECURITY
     * if the feature isn't security enabled.
     */
    public static WPAccessResult accessResultForAccountSettings() {
        // Checks run in this order, so a logged-out user gets NOT_AUTHENTICATED even when the
        // server or security checks would also fail.
        if (!GenericUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!BaseFeatureType.ACCOUNT_SETTINGS.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!BaseFeatureType.ACCOUNT_SETTINGS.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an Intent that you can call startActivity() with to navigate your user to the MyChart Account Settings class.
     * A null result should be treated as if the user does not have access.
     *
     * @param ctx The context used to navigate to the account settings page.
     * @return This method returns null if the user cannot navigate
     * to the Account Settings page.
     */
    public static Intent makeAccountSettingsIntent(@NonNull final Context ctx) {
        // Any result other than ACCESS_ALLOWED yields null.
        if(accessResultForAccountSettings() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return AccountSettingsActivity.makeIntent(ctx);
    }

    /**
     * Modifies the user's setting for Push notifications. When setting to ON, sets up the device for push
     * notifications. When setting to OFF, saves the device with push notifications turned OFF.
     * @param ctx the context used to set up push notifications.
     * @param listener notified when the value of the push notifications setting has been applied.
     * @param turnOn boolean indicating whether the user wants to be notified or not.
     */
    public static void setPushNotificationsStatus(final Context ctx,
                                           @NonNull final WPAPIPushNotificationsListener listener,
                                           final boolean turnOn) {
        // Reported synchronously, before any device state is changed.
        if (!DeviceService.isPnFeatureAvailable()) {
            listener.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.NOT_SUPPORTED);
            return;
        }

        final Device thisDevice = ThisDevice.getInstance();
        // Kept so every failure path can put the in-memory status back as it was.
        final Device.PnStatus currentPNStatus = thisDevice.getPnStatus();

        if (turnOn) {
            // ON is set in memory and in storage, and the device is marked unsaved, before
            // registration starts.
            thisDevice.setPnStatus(Device.PnStatus.ON);
            Device.setPnStatusToStorage(thisDevice.getPnStatus());
            final boolean deviceSaved = Device.isDeviceSavedToStorage();
            Device.setDeviceSavedToStorage(false);

            // Wait for the registration result broadcast.
            IntentFilter receivedIntentFilter = new IntentFilter();
            // This action and the "WPRegistrationCompleteResult" extra must match what the
            // registration broadcast sends. A missing extra reads as false, so it counts as
            // failure.
            receivedIntentFilter.addAction("WPRegistrationComplete");

            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A null intent is ignored and the receiver stays registered.
                    if(intent != null) {
                        if (intent.getBooleanExtra("WPRegistrationCompleteResult", false)) {
                            listener.onSetPushNotificationsStatusResultReturned(
                                    WPSetPushNotificationsStatusResult.TURNED_ON);
                        } else {
                            thisDevice.setPnStatus(currentPNStatus);
                            Device.setPnStatusToStorage(currentPNStatus);
                            Device.setDeviceSavedToStorage(deviceSaved);
                            listener.onSetPushNotificationsStatusResultReturned(
                                    WPSetPushNotificationsStatusResult.FAILED_TO_TURN_ON);
                        }

                        // Unregistering after the first result means later registration broadcasts
                        // do not reach this listener again.
                        localBroadcastManager
                                .unregisterReceiver(this);
                    }
                }
            };

            // LocalBroadcastManager delivers only within this app's process.
            localBroadcastManager.registerReceiver(receiver, receivedIntentFilter);

            // If Play Services is missing, the previous status is restored and FAILED_TO_TURN_ON
            // is reported.
            DeviceService.initForPushNotifications(ctx, false,
                    new DeviceService.IOnPlayServiceNotAvailable() {
                        @Override
                        public void onPlayServicesNotFound() {
                            localBroadcastManager.unregisterReceiver(receiver);
                            thisDevice.setPnStatus(currentPNStatus);
                            Device.setPnStatusToStorage(currentPNStatus);
                            Device.setDeviceSavedToStorage(deviceSaved);
                            listener.onSetPushNotificationsStatusResultReturned(
                                    WPSetPushNotificationsStatusResult.FAILED_TO_TURN_ON);
                        }
                    });


        } else {
            // OFF is set before saving so that value is what gets saved; storage is marked saved
            // only once the save succeeds.
            thisDevice.setPnStatus(Device.PnStatus.OFF);
            DeviceService.saveDevice(thisDevice, false, new DeviceService.IDeviceSave() {
                @Override
                public void onSave() {
                    Device.setPnStatusToStorage(Device.PnStatus.OFF);
                    Device.setDeviceSavedToStorage(true);
                    listener.onSetPushNotificationsStatusResultReturned(
                            WPSetPushNotificationsStatusResult.TURNED_OFF);
                }

                @Override
                public void onFailSave() {
                    // Both failure callbacks restore the previous status and report
                    // FAILED_TO_TURN_OFF.
                    thisDevice.setPnStatus(currentPNStatus);
                    listener.onSetPushNotificationsStatusResultReturned(
                            WPSetPushNotificationsStatusResult.FAILED_TO_TURN_OFF);
                }

                @Override
                public void OnServerError(CallInformation callInfo) {
                    thisDevice.setPnStatus(currentPNStatus);
                    listener.onSetPushNotificationsStatusResultReturned(
                            WPSetPushNotificationsStatusResult.FAILED_TO_TURN_OFF);
                }
            });
        }
    }

    /**
     * Retrieves the user's saved setting for Push notifications (ON, OFF, or NOT_SUPPORTED).
     *
     * @param listener will be notified of the value of the push notifications setting.
     */
    public static void getPushNotificationsStatus(@NonNull final WPAPIPushNotificationsListener listener) {
        /*
        Check if PN Feature is available. Return WPPushNotificationsStatus.NOT_SUPPORTED if not.
        If it IS available, fetch device list asynchronously, and return WPPushNotificationsStatus.ON
        if PN is enabled for this device. If the devices fail to load, treat it as notifications off.
         */
        if (!DeviceService.isPnFeatureAvailable()) {
            listener.onPushNotificationsStatusReturned(WPPushNotificationsStatus.NOT_SUPPORTED);
            return;
        }

        // A failed device load is reported as OFF, not as an error.
        DeviceService.loadDevices(new DeviceService.IDeviceLoading() {
            @Override
            public void onDeviceNotLoaded(CallInformation info) {
                listener.onPushNotificationsStatusReturned(WPPushNotificationsStatus.OFF);
            }

            @Override
            public void onDeviceLoaded(ObjectList<Device> devices) {
                // ON only when the loaded list shows push on for the current device; anything else
                // is OFF.
                if (AccountSettingsActivity.doesCurrentDeviceHasPushOn(devices.getObjectList())) {
                    listener.onPushNotificationsStatusReturned(WPPushNotificationsStatus.ON);
                } else {
                    listener.onPushNotificationsStatusReturned(WPPushNotificationsStatus.OFF);
                }
            }
        });
    }
}
