/*
 * Loads and caches the signed-in user's device list and, when notification preferences can be
 * updated, the patient's preferences, then reports both to the host activity through
 * IDeviceListener. onCreate starts both asynchronous DeviceService calls once, and
 * setRetainInstance keeps this fragment and its results across activity recreation. The host must
 * implement IDeviceListener or onAttach throws. Results that arrive while detached are stored but
 * not delivered, so the host reads them back with the getters and the loaded flags. The push and
 * remove methods edit the cached devices and keep the stored push status in step through
 * Device.setPnStatusToStorage.
 */
package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.ThisDevice;

import java.util.ArrayList;
import java.util.List;

/**
 *  Fragment responsible for loading the devices
 */
public class DeviceLoadingFragment extends MyChartFragment
{
    /**
     * Null until the service returns an entry equal to ThisDevice, or until flipPNStatus or
     * saveThisDevice adopt the singleton; both remove methods set it back to null.
     */
    private Device _thisDevice = null;
    /**
     * getDevices returns this list itself, so callers see later removals; loadDevices appends to
     * it without clearing.
     */
    private final List<Device> _otherDevices = new ArrayList<>();
    private GetPatientPreferencesResponse _prefs = null;

    /**
     * Set only while attached; every callback checks for null before notifying.
     */
    private IDeviceListener _listener;
    /**
     * _prefLoaded becomes true on success, on server error, or at once when preferences are not
     * requested.
     */
    private boolean _deviceLoaded = false;
    private boolean _prefLoaded = false;

    public interface IDeviceListener extends IMyChartListener
    {
        void didGetDevices(Device thisDevice, List<Device> otherDevices);
        void handleFailedTask(CallInformation callInfo, boolean isLoadError);
        void didGetPrefs(GetPatientPreferencesResponse prefs);
    }

    public static DeviceLoadingFragment newInstance()
    {
        return new DeviceLoadingFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof IDeviceListener)
        {
            _listener = (IDeviceListener) context;
        }
        else
        {
            // Fails fast so a host that cannot receive results is caught at attach time.
            throw new ClassCastException(context.toString() + " must implement " + IDeviceListener.class.getName());
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        _listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retention keeps the in-flight loads and cached results through configuration changes, so
        // the loads are not restarted each time the activity is recreated.
        setRetainInstance(true);

        loadDevices();

        if (DeviceService.isUpdateNotificationPreferencesAvailable())
        {
            loadPatientPreferences();
        }
        else
        {
            // Marks preferences done so isPrefLoaded does not wait on a call that never starts.
            _prefLoaded = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request 100 copies the returned "email" and "phone" extras into
        // the cached preferences.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK)
        {
            String email = data.getStringExtra("email");
            String phone = data.getStringExtra("phone");

            _prefs.setEmailAddress(email);
            _prefs.setPhoneNumber(phone);
        }
    }

    /**
     * Load list of devices registered to this user
     * **/
    private void loadDevices()
    {
        DeviceService.loadDevices(new DeviceService.IDeviceLoading()
        {
            @Override
            public void onDeviceLoaded(ObjectList<Device> deviceList)
            {
                for (Device device : deviceList.getObjectList())
                {
                    // Equality with the ThisDevice singleton picks out this installation's own
                    // entry. ThisDevice then takes the server's fields through copy. For example,
                    // three returned devices with one match give a set _thisDevice and two entries
                    // in _otherDevices.
                    if (device.equals(ThisDevice.getInstance()))
                    {
                        ThisDevice.getInstance().copy(device);

                        //Keep the PN status of the installation local to this device and save it in our cache via a static method call to the Device class.
                        _thisDevice = ThisDevice.getInstance();
                        Device.setPnStatusToStorage(_thisDevice.getPnStatus());
                    }
                    else
                    {
                        _otherDevices.add(device);
                    }
                }

                // Set before notifying, so the listener already sees isDeviceLoaded as true.
                _deviceLoaded = true;

                if (_listener != null)
                {
                    _listener.didGetDevices(_thisDevice, _otherDevices);
                }
            }

            @Override
            public void onDeviceNotLoaded(CallInformation callInformation)
            {
                if (_listener != null)
                {
                    // _deviceLoaded stays false, and the failure is flagged as a load error.
                    _listener.handleFailedTask(callInformation, true);
                }
            }
        });
    }

    /**
     * Load the patient's preferences
     * **/
    private void loadPatientPreferences()
    {
        DeviceService.getPatientPreferences(new DeviceService.IGetPatientPreferences()
        {
            @Override
            public void onGetPatientPreferences(GetPatientPreferencesResponse response)
            {
                _prefs = response;
                _prefLoaded = true;

                if (_listener != null)
                {
                    _listener.didGetPrefs(response);
                }
            }

            @Override
            public void onServerError(CallInformation callInfo)
            {
                // A server error still counts as finished so isDataLoaded can turn true; the
                // listener gets null and _prefs keeps its earlier value.
                _prefLoaded = true;

                if (_listener != null)
                {
                    _listener.didGetPrefs(null);
                }
            }
        });
    }

    @Nullable
    public Device getThisDevice() 
    {
        return _thisDevice;
    }

    @NonNull
    public List<Device> getDevices() 
    {
        return _otherDevices;
    }

    public GetPatientPreferencesResponse getPreferences()
    {
        return _prefs;
    }

    public boolean isDataLoaded()
    {
        // When the get-preferences feature is unavailable, completion depends on the device load
        // alone.
        if (!DeviceService.isGetPatientPreferencesFeatureAvailable())
        {
            return isDeviceLoaded();
        }

        return isDeviceLoaded() && isPrefLoaded();
    }

    public boolean isDeviceLoaded()
    {
        return _deviceLoaded;
    }

    public boolean isPrefLoaded()
    {
        return _prefLoaded;
    }

    public void flipPNStatus()
    {
        // With no current device, the singleton is adopted and set ON; otherwise ON and OFF
        // toggle. The new status is persisted in both cases.
        if (_thisDevice == null)
        {
            _thisDevice = ThisDevice.getInstance();
            _thisDevice.setPnStatus(Device.PnStatus.ON);
        }
        else
        {
            if (_thisDevice.getPnStatus() == Device.PnStatus.ON)
            {
                _thisDevice.setPnStatus(Device.PnStatus.OFF);
            }
            else
            {
                _thisDevice.setPnStatus(Device.PnStatus.ON);
            }
        }

        //Keep the setting for the push state in our cache.
        Device.setPnStatusToStorage(_thisDevice.getPnStatus());
    }

    public void removeDevice(Device deleteDevice)
    {
        // Deleting this installation forces push OFF on the object and in storage, and removes the
        // passcode and fingerprint login methods; _otherDevices is left unchanged.
        if (deleteDevice.equals(ThisDevice.getInstance()))
        {
            //If this device was deleted, ensure it resets the global _thisDevice and its' push status.
            _thisDevice = null;
            deleteDevice.setPnStatus(Device.PnStatus.OFF);
            Device.setPnStatusToStorage(Device.PnStatus.OFF);
            ThisDevice.removePasscodeLoginMethod();
            ThisDevice.removeFingerprintLoginMethod();
        }
        else
        {
            // Iterates backwards so that removing by index does not skip the following element;
            // every equal entry is removed, including duplicates.
            for (int i = _otherDevices.size() - 1; i >= 0; --i)
            {
                if (deleteDevice.equals(_otherDevices.get(i)))
                {
                    _otherDevices.remove(i);
                }
            }
        }
    }

    public void removeAllDevices()
    {
        // Changes local state only, applying the same push reset and login-method removal as
        // deleting this device.
        _otherDevices.clear();
        _thisDevice = null;

        //Clear the PN Status when the user chooses to remove all devices
        Device.setPnStatusToStorage(Device.PnStatus.OFF);
        ThisDevice.removePasscodeLoginMethod();
        ThisDevice.removeFingerprintLoginMethod();
    }

    public void saveThisDevice()
    {
        // Adopts the singleton only when no device is held, so an existing _thisDevice is kept.
        if (_thisDevice == null)
        {
            _thisDevice = ThisDevice.getInstance();
        }
    }
}
