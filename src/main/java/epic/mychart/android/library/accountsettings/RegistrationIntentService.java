package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ThisDevice;

import java.io.IOException;

/**
 * Gets this installation's push registration token and saves the device with it to the server.
 * When done, it broadcasts "WPRegistrationComplete" locally, with the boolean extra
 * "WPRegistrationCompleteResult" telling whether the device was saved.
 */
public class RegistrationIntentService extends JobIntentService
{
    private static final String TAG = "RegIntentService";
    private static final int JOB_ID = 4510;

    public static final String REGISTRATION_COMPLETE = "WPRegistrationComplete";
    public static final String REGISTRATION_COMPLETE_RESULT = "WPRegistrationCompleteResult";
    public static final String SENT_TOKEN_TO_SERVER = "WPSentTokenToServer";

    /**
     * Queues the registration. A token already issued can be passed in the
     * CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN extra; otherwise one is requested for
     * this device's sender ID.
     */
    public static void enqueueWork(Context context, Intent work)
    {
        enqueueWork(context, RegistrationIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        final Device device = ThisDevice.getInstance();
        String token = intent.getStringExtra(CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN);

        try
        {
            if (StringUtil.isNullOrEmpty(token))
            {
                token = FirebaseInstanceId.getInstance().getToken(device.getSenderId(), "FCM");
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Failed to get a push registration token", e);
            token = null;
        }

        if (StringUtil.isNullOrEmpty(token))
        {
            Storage.setApplicationBoolean(SENT_TOKEN_TO_SERVER, false);
            sendRegistrationComplete(false);
            return;
        }

        device.setPnToken(token);

        // A token issued while no one is logged in is kept on the device and sent at the next
        // login's registration.
        if (!GenericUtil.isLoggedIn())
        {
            sendRegistrationComplete(false);
            return;
        }

        // The status the user chose on this device is the one saved with the token. A device
        // with notifications off is only updated on the server, never created there, so one never
        // saved has nothing to update.
        device.setPnStatus(Device.getPnStatusFromStorage());
        boolean suppressDeviceCreation = device.getPnStatus() != Device.PnStatus.ON;
        if (suppressDeviceCreation && !Device.isDeviceSavedToStorage())
        {
            sendRegistrationComplete(false);
            return;
        }

        DeviceService.saveDevice(device, suppressDeviceCreation, new DeviceService.IDeviceSave()
        {
            @Override
            public void onSave()
            {
                Storage.setApplicationBoolean(SENT_TOKEN_TO_SERVER, true);
                Device.setDeviceSavedToStorage(true);
                sendRegistrationComplete(true);
            }

            @Override
            public void onFailSave()
            {
                Storage.setApplicationBoolean(SENT_TOKEN_TO_SERVER, false);
                sendRegistrationComplete(false);
            }

            @Override
            public void OnServerError(CallInformation callInformation)
            {
                Storage.setApplicationBoolean(SENT_TOKEN_TO_SERVER, false);
                sendRegistrationComplete(false);
            }
        });
    }

    private void sendRegistrationComplete(boolean success)
    {
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        registrationComplete.putExtra(REGISTRATION_COMPLETE_RESULT, success);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(registrationComplete);
    }
}
