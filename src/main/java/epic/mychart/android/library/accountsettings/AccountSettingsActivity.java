package epic.mychart.android.library.accountsettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.geofence.MyChartAppointmentGeofence;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import epic.mychart.android.library.prelogin.PhoneBookService;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.KeyStoreUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.UiUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AccountSettingsActivity extends TitledMyChartActivity implements DeviceLoadingFragment.IDeviceListener, DeviceDisplayFragment.IDeviceSource {
    // Passcode request types
    private static final int REQUEST_CODE_NEW_PASSCODE = 1;
    private static final int REQUEST_CODE_UPDATE_PASSCODE = 2;
    private static final int REQUEST_CODE_VERIFY_PASSWORD_FOR_FINGERPRINT = 3;
    private static final int REQUEST_CODE_VERIFY_PASSWORD_FOR_NEW_PASSCODE = 4;
    private static final int REQUEST_CODE_VERIFY_PASSWORD_FOR_UPDATE_PASSCODE = 5;
    /**
     * This code has no case in onActivityResult; its result reaches the fragments through the
     * forwarding there.
     */
    public static final int NOTIFICATIONS_REQUEST_CODE = 100;

    // Broadcast action sent when the geolocation permission state changes.
    public static final String GEOLOCATION_PERMISSIONS_UPDATED = "GEOLOCATION_PERMISSIONS_UPDATED";

    // Passing data in/out of this activity.
    // Result extra carrying the verified password.
    private static final String EXTRA_PASSWORD =
            ".device.AccountSettingsActivity#PASSWORD";

    /**
     * Extra used to start account settings and immediately set up the passcode.
     */
    private static final String EXTRA_PASSCODE_IMMEDIATELY =
            ".device.AccountSettingsActivity#PASSCODE_IMMEDAITELY";

    // Data
    private final AtomicBoolean _talkToServer = new AtomicBoolean();
    /**
     * True while a push registration started from didTogglePN is pending. The registration
     * receiver clears it when it undoes the optimistic notification flip.
     */
    private final AtomicBoolean _pnFlip = new AtomicBoolean();
    private String _username;
    private boolean _startPasscodeImmediately;

    // UI
    private DeviceLoadingFragment _loadingFragment; // Acquires the data from server
    private DeviceDisplayFragment _displayFragment; // Displays the data
    private View _loadingView;
    private View _devicesView;


    // TAGS//
    private static final String TAG_LOADING_FRAGMENT =
            ".device.AccountSettingsActivity#_loadingFragment";
    /**
     * The tags must stay unchanged, because findFragmentByTag in onCreateInitialize relies on them
     * after recreation.
     */
    private static final String TAG_DISPLAY_FRAGMENT =
            ".device.AccountSettingsActivity#_displayFragment";

    private BroadcastReceiver _registrationBroadcastReceiver;

    /**
     * Available for the host activity to add extra functionality during the initialization phase.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreateInitialize(Bundle savedInstanceState) {
        super.onCreateInitialize(savedInstanceState);

        if (DeviceService.isPnFeatureAvailable()) {
            _registrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing result extra reads as false, so a broadcast without
                    // "WPRegistrationCompleteResult" is treated as a failed registration.
                    if (intent != null && !intent.getBooleanExtra("WPRegistrationCompleteResult", false)) {
                        // The compareAndSet reverts only a registration that didTogglePN started
                        // and that is still pending, so a repeated failure broadcast cannot flip
                        // the status back twice.
                        if (_pnFlip.compareAndSet(true, false)) {
                            UiUtil.showServerError(AccountSettingsActivity.this);
                            flipPnStatus();
                            _talkToServer.set(false);
                            displayData();
                        }
                    } else if (intent != null && _pnFlip.compareAndSet(true, false)) {
                        // A successful registration ends the pending request too.
                        _talkToServer.set(false);
                    }
                }
            };
        }

        // Find or create fragments
        FragmentManager fm = getSupportFragmentManager();
        // Fragments are looked up by tag first, so instances the FragmentManager restored after
        // recreation are reused rather than added a second time.
        _loadingFragment = (DeviceLoadingFragment)fm.findFragmentByTag(TAG_LOADING_FRAGMENT);
        if (_loadingFragment == null) {
            _loadingFragment = DeviceLoadingFragment.newInstance();
        }
        _displayFragment = (DeviceDisplayFragment)fm.findFragmentByTag(TAG_DISPLAY_FRAGMENT);
        if (_displayFragment == null) {
            _displayFragment = DeviceDisplayFragment.newInstance();
        }
        // The session username is captured once. The secondary login checks compare it against the
        // username stored on the device.
        _username = Session.getUsername();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _startPasscodeImmediately = getIntent().getBooleanExtra(EXTRA_PASSCODE_IMMEDIATELY, false);
    }

    @Override
    protected void onCompletedLayout() {
        super.onCompletedLayout();

        // Add the fragments
        addFragments(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass result to the fragments
        if (_displayFragment != null) {
            // Both fragments see every result, including cancelled ones and
            // NOTIFICATIONS_REQUEST_CODE, before the activity filters by result code.
            _displayFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (_loadingFragment != null) {
            _loadingFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (resultCode != RESULT_OK) {
            // Nothing to do here.
            return;
        }

        // When a new passcode was set, save this device on the fragments.
        if (requestCode == REQUEST_CODE_NEW_PASSCODE) {
            if (_loadingFragment != null) {
                _loadingFragment.saveThisDevice();
            }
            if (_displayFragment != null) {
                _displayFragment.saveThisDevice();
            }
        }

        // The synthetic result from validatePasswordIfNecessary always carries a non-null Intent,
        // so only a real activity result can stop here.
        if (data == null) {
            // There's nothing more we can do at this point.
            return;
        }

        // Check the requestCode.  The password has been verified, so continue
        // with the action that requested the verification.
        String password = data.getStringExtra(EXTRA_PASSWORD);
        // A missing or empty password is normalised to "". This happens whenever verification was
        // skipped through validatePasswordIfNecessary.
        if (StringUtil.isNullOrEmpty(password)) {
            password = "";
        }
        // The passcode request codes themselves (NEW, UPDATE) have no case. Their results end
        // after the saveThisDevice step above.
        switch (requestCode) {
            case REQUEST_CODE_VERIFY_PASSWORD_FOR_NEW_PASSCODE:
                setPasscode(password, REQUEST_CODE_NEW_PASSCODE);
                break;

            case REQUEST_CODE_VERIFY_PASSWORD_FOR_UPDATE_PASSCODE:
                setPasscode(password, REQUEST_CODE_UPDATE_PASSCODE);
                break;

            case REQUEST_CODE_VERIFY_PASSWORD_FOR_FINGERPRINT:
                didAddFingerprint(password);
                break;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // The receiver exists only when the PN feature is available, and the same check guards
        // unregistering, so the two calls stay paired. Broadcasts sent while the activity is
        // paused are not received.
        if(DeviceService.isPnFeatureAvailable()) {
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(_registrationBroadcastReceiver, new IntentFilter("WPRegistrationComplete"));
        }
    }

    @Override
    protected void onPause(){
        if(DeviceService.isPnFeatureAvailable()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_registrationBroadcastReceiver);
        }

        super.onPause();
    }

    /**
     * Available for the host activity to provide the layout for the activity.
     * Called during onCreate() of the activity.
     *
     * @return int
     */
    @Override
    protected int layoutID()
    {
        return R.layout.wp_act_devices;
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(BaseFeatureType.ACCOUNT_SETTINGS.getName(this));

        View devicesView = findViewById(R.id.wp_devices_root);
        if (devicesView != null) {
            devicesView.setBackgroundColor(Session.getBackgroundColor());
        }

        // Both views must be found before showLoadingIndicator and hideLoadingIndicator run; those
        // methods use them without null checks.
        _devicesView = findViewById(R.id.wp_devices_frame);
        _loadingView = findViewById(R.id.Loading_Container);

        // Display the loading bar
        showLoadingIndicator();
    }

    /**
     * Available for the host activity to provide if the view has a context/banner view at the
     * top of the page that stays with the selected organization/proxy.
     *
     * @return boolean
     */
    @Override
    protected boolean hasPatientContext()
    {
        return false;
    }

    @Override
    protected boolean hasProfileImage()
    {
        return false;
    }

    /**
     * Available for the host activity to provide state persistence before the activity is destroyed.
     * Called during onSaveInstanceState.
     *
     * @param outState Bundle
     */
    @Override
    protected void packInstanceState(Bundle outState)
    {
    }

    /**
     * Available for the host activity to provide state persistence during orientation changes or
     * when the activity is destroyed.
     * Called during onRetainNonConfigurationInstance.
     *
     * @return Object
     */
    @Override
    protected Object packNonConfigurationInstance()
    {
        return null;
    }


    /**
     * This field is used to see if the data has been loaded.
     * If true, then displayData() will be called.
     *
     * @return boolean
     */
    @Override
    protected boolean isDataReady()
    {
        // Loading is done by _loadingFragment, so the base class's own load and display steps have
        // nothing to wait for.
        return true;
    }

    @Override
    protected void doLoad()
    {
    }

    @Override
    protected void displayData()
    {
    }

    /**
     * This field is used to see if the data displayed on this activity.
     * If true, then isDataReady() will be checked.
     *
     * @return boolean
     */
    @Override
    protected boolean isDataDisplayed()
    {
        return true;
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState)
    {
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object inst)
    {
        return true;
    }

    // Event handler called when the loading fragment gets devices from the server.
    @Override
    public void didGetDevices(Device thisDevice, List<Device> allDevices) {
        // Either callback may arrive first. addFragments adds the display fragment only once the
        // loading fragment reports its data as loaded.
        addFragments(true);
    }

    /**
     * When the loading fragment receives the patient's preferences from the server.
     */
    @Override
    public void didGetPrefs(GetPatientPreferencesResponse response) {
        // Same path as didGetDevices, with updateDisplay true so an already added display fragment
        // is refreshed.
        addFragments(true);
    }

    /**
     * @param updateDisplay {@code True} if the loading page is currently displayed and should
     *                      be updated, {@code False} otherwise
     */
    @SuppressWarnings("ConstantConditions")
    // Adds the fragments as appropriate given the data loaded state.
    private void addFragments(boolean updateDisplay) {
        FragmentManager fm = getSupportFragmentManager();

        // Has the _loadingFragment loaded its data?
        if (!_loadingFragment.isDataLoaded()) {
            // No.  Add the fragment and exit
            if (!_loadingFragment.isAdded()) {
                // The isAdded guard keeps repeated calls from adding the same fragment twice while
                // data is still loading. This fragment has no container view.
                fm.beginTransaction().add(_loadingFragment, TAG_LOADING_FRAGMENT).commit();
            }
            return;
        }

        // Is the display fragment added?
        if (!_displayFragment.isAdded()) {
            // No. Add the devices fragment
            hideLoadingIndicator();
            fm.beginTransaction().add(R.id.wp_devices_frame, _displayFragment, TAG_DISPLAY_FRAGMENT).commit();

            // If we need to start the passcode settings immediately after a set of devices is
            // loaded, do so now.
            if (_startPasscodeImmediately) {
                // Runs only when the display fragment is first added, so a later refresh never
                // reopens the passcode flow.
                didTogglePasscode();
            }
        } else if (updateDisplay) {
            // The devices are loaded, so display them in the display fragment
            hideLoadingIndicator();
            // Called with false from onCompletedLayout, so laying out again does not refresh a
            // display fragment that is already added.
            _displayFragment.refresh();
        }
    }

    // The user clicked on the remove all logins button
    @Override
    public void tryRemoveAllLogins() {
        // Confirm with the user that they intend to remove all devices
        DialogUtil.showYesNoDialog(this,
                R.string.wp_device_removealltitle,
                R.string.wp_device_removeallbody,
                R.string.wp_device_removeallyes,
                R.string.wp_generic_goback,
                new DialogUtil.IOnTwoButtonClickListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                        @Override
                        public void onYesClick(DialogInterface dialog, int which) {
                            // Same single-request gate as didTogglePN. A request already running
                            // shows the in-process message instead of starting another.
                            if (!_talkToServer.getAndSet(true)) {
                                removeAll();
                            }
                            else{
                                UiUtil.showInProcessOfRequest(AccountSettingsActivity.this);
                            }
                }

                @Override
                public void onNoClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
        });
    }

    // The user clicked on the remove device button
    @Override
    public void tryUnregisterDevice(Device device) {
        // Confirm with the user that they intend to remove this device
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wp_device_removetitle)
                .setMessage(String.format(getString(R.string.wp_device_removemessage), device.getName()))
                .setPositiveButton(R.string.wp_generic_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Same single-request gate as tryRemoveAllLogins.
                        if (!_talkToServer.getAndSet(true)) {
                            unregisterDevice(device);
                        }
                        else{
                            UiUtil.showInProcessOfRequest(AccountSettingsActivity.this);
                        }
                    }
                })
                .setNegativeButton(R.string.wp_generic_no, null);
        builder.create().show();
    }

    // Remove the device on the server
    private void unregisterDevice(final Device device) {
        DeviceService.removeDevice(device.getId(), device.getApp(), new DeviceService.IDeviceRemoval() {

            @Override
            public void onRemove() {
                _loadingFragment.removeDevice(device);
                _displayFragment.removeDevice(device.getId());
                _talkToServer.set(false);
            }

            @Override
            public void onFailRemove() {
                displayOkAlert(R.string.wp_device_removedevicefailed);
                _displayFragment.resetDevice(device.getId());
                _talkToServer.set(false);
            }

            @Override
            public void onServerError(CallInformation callInfo){
                handleFailedTask(callInfo, true);
            }
        });
    }

    // When the user confirms removing all logins from tryRemoveAllLogins
    private void removeAll() {
        DeviceService.removeAllDevices(new DeviceService.IDeviceRemoval() {
            @Override
            public void onRemove() {
                // Removing all logins also removes this device's registration, so the stored
                // notification status is set to OFF.
                Device.setPnStatusToStorage(Device.PnStatus.OFF);
                _loadingFragment.removeAllDevices();
                _displayFragment.removeAllDevices();
                _talkToServer.set(false);
            }

            @Override
            public void onFailRemove() {
                displayOkAlert(R.string.wp_device_allloginsfailedremoving);
                _displayFragment.resetRemoveAllDevices();
                _talkToServer.set(false);
            }

            @Override
            public void onServerError(CallInformation callInfo){
                handleFailedTask(callInfo, true);
            }
        });
    }

    // Save the device to the server
    private void saveDevice() {
        DeviceService.saveDevice(_loadingFragment.getThisDevice(),
                false,
                new DeviceService.IDeviceSave() {
                    @Override
                    public void onSave() {
                        // The stored flag is set only after the server confirmed the save.
                        Device.setDeviceSavedToStorage(true);
                        _loadingFragment.saveThisDevice();
                        _displayFragment.saveThisDevice();
                        _talkToServer.set(false);
                    }
                    @Override
                    public void onFailSave() {
                        UiUtil.showServerError(AccountSettingsActivity.this);
                        // Undoes the optimistic flip made in didTogglePN.
                        flipPnStatus();
                        _talkToServer.set(false);
                    }
                    @Override
                    public void OnServerError(CallInformation call){
                        UiUtil.showServerError(AccountSettingsActivity.this);
                        flipPnStatus();
                        _talkToServer.set(false);
                    }
                });
    }

    // Flip the notifications status (on to off or off to on)
    private void flipPnStatus() {
            _loadingFragment.flipPNStatus();

    }

    // If the user tries to change their passcode
    @Override
    public void tryChangePasscode() {
        // Without a stored passcode there is nothing to update. Adding a passcode goes through
        // didTogglePasscode instead.
        if (!ThisDevice.isPasscodeStored()) {
            // We can't change a passcode here if there isn't a stored passcode.
            return;
        }

        // A stored username that differs, ignoring case, from the session user means another user
        // owns this device's secondary login. An empty stored username means none is set, so the
        // check passes.
        if (!StringUtil.isNullOrEmpty(ThisDevice.readUsername()) &&
                !StringUtil.equalIgnoreCase(_username, ThisDevice.readUsername())) {
            // Secondary login already in used by another user.  Show alert and exit.
            showSecondaryLoginAlreadyInUseAlert(true);
            return;
        }

        // We need to validate the password, so do that now.
        validatePasswordIfNecessary(REQUEST_CODE_VERIFY_PASSWORD_FOR_UPDATE_PASSCODE, getString(R.string.wp_passcode_update_title));
    }

    // If the user clicks on the passcode toggle switch
    @Override
    public void didTogglePasscode() {
        if (!StringUtil.isNullOrEmpty(ThisDevice.readUsername()) &&
                !StringUtil.equalIgnoreCase(_username, ThisDevice.readUsername())) {
            // Secondary login already in used by another user.  Show alert and exit.
            showSecondaryLoginAlreadyInUseAlert(true);
            return;
        }

        if (ThisDevice.isPasscodeStored()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.wp_passcode_remove_title)
                    .setMessage(R.string.wp_passcode_remove_message)
                    .setPositiveButton(R.string.wp_passcode_remove_messageposbutton, new DialogInterface.OnClickListener() {

                        // Removes the passcode and saves the device if the user confirms he wants to remove his passcode
                        @Override
                        public void onClick(DialogInterface dialog, int id){
                            // The passcode is removed only locally, with no server call. The
                            // fragments are then told the device changed.
                            ThisDevice.removePasscodeLoginMethod();

                            // Save this device since we changed it.
                            _loadingFragment.saveThisDevice();
                            _displayFragment.saveThisDevice();
                        }
                    })
                    .setNegativeButton(R.string.wp_passcode_remove_messagenegbutton, null);
            builder.create().show();
        }
        else{
            validatePasswordIfNecessary(REQUEST_CODE_VERIFY_PASSWORD_FOR_NEW_PASSCODE, getString(R.string.wp_passcode_new_title));
        }
    }

    // Show the add/change passcode page
    public void setPasscode(String password, int requestCode){
        // Now let's go get the passcode
        Intent intent = PasscodeSettingActivity.makeIntent(this,
                requestCode == REQUEST_CODE_UPDATE_PASSCODE
                        ? PasscodeSettingActivity.PasscodeSettingType.UPDATE
                        : PasscodeSettingActivity.PasscodeSettingType.NEW,
                password);
        // The request code is passed through unchanged so onActivityResult can tell a new passcode
        // from an updated one.
        startActivityForResult(intent, requestCode);
    }

    // If the user clicks on the fingerprint toggle switch
    @Override
    public void didToggleFingerprint() {
        if (!StringUtil.isNullOrEmpty(ThisDevice.readUsername()) &&
                !StringUtil.equalIgnoreCase(_username, ThisDevice.readUsername())) {
            // Secondary login already in use by another user.  Show alert and exit.
            showSecondaryLoginAlreadyInUseAlert(false);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // What kind of alert to show depends if fingerprint is enabled or not
        if (ThisDevice.readFingerprintEnabled()) {
            builder.setTitle(R.string.wp_fingerprint_remove_title)
                    .setMessage(R.string.wp_fingerprint_remove_message)
                    .setPositiveButton(R.string.wp_fingerprint_remove_messageposbutton,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    ThisDevice.removeFingerprintLoginMethod();

                                    // Save this device since we changed it.
                                    _loadingFragment.saveThisDevice();
                                    _displayFragment.saveThisDevice();
                                }
                            })
                    .setNegativeButton(R.string.wp_fingerprint_remove_messagenegbutton, null);
        }
        else {
            builder.setTitle(R.string.wp_fingerprint_add_title)
                    .setMessage(R.string.wp_fingerprint_add_message)
                    .setPositiveButton(R.string.wp_fingerprint_new_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            validatePasswordIfNecessary(REQUEST_CODE_VERIFY_PASSWORD_FOR_FINGERPRINT, getString(R.string.wp_fingerprint_new_title));
                        }
                    })
                    .setNegativeButton(R.string.wp_fingerprint_add_messagenegbutton, null);
        }
        builder.create().show();
    }

    /**
     * Show an alert telling the user the secondary login is already in use by another user.
     *
     * @param forPasscode {@code True} if the alert is shown when attempting to set up or change a passcode,
     *                    {@code false} if the alert is shown when attempting to set up fingerprints
     */
    private void showSecondaryLoginAlreadyInUseAlert(boolean forPasscode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wp_secondarylogin_inuse_title)
                .setMessage(getString(R.string.wp_secondarylogin_inuse_message, Session.getMyChartBrandName()))
                .setNegativeButton(R.string.wp_secondarylogin_inuse_cancel, null);
        if (forPasscode) {
            // Show a button to set up a new passcode instead of the old one/fingerprints
            builder.setPositiveButton(R.string.wp_secondarylogin_inuse_setnew_passcode, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both secondary login methods are cleared because the stored ones belong to
                    // another user. The current user's password is then verified before enrolling
                    // again.
                    ThisDevice.removePasscodeLoginMethod();
                    ThisDevice.removeFingerprintLoginMethod();

                    // Save this device since we changed it.
                    _loadingFragment.saveThisDevice();
                    _displayFragment.saveThisDevice();

                    validatePasswordIfNecessary(REQUEST_CODE_VERIFY_PASSWORD_FOR_NEW_PASSCODE, getString(R.string.wp_passcode_new_title));
                }
            });
        }
        else {
            // Show a button to set up new fingerprints instead of the old one/passcode
            builder.setPositiveButton(R.string.wp_secondarylogin_inuse_setnew_fingerprint, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same reset as the passcode branch, ending in the fingerprint verification
                    // instead.
                    ThisDevice.removePasscodeLoginMethod();
                    ThisDevice.removeFingerprintLoginMethod();

                    // Save this device since we changed it.
                    _loadingFragment.saveThisDevice();
                    _displayFragment.saveThisDevice();

                    validatePasswordIfNecessary(REQUEST_CODE_VERIFY_PASSWORD_FOR_FINGERPRINT, getString(R.string.wp_fingerprint_new_title));
                }
            });
        }
        builder.create().show();
    }

    /**
     * Shows the VerifyPasswordActivity for a result unless the secondary login can be enabled
     * without a password.
     *
     * @param requestCode The code used to make the VerifyPasswordActivity, and to get the result back.
     * @param title       The action bar title.
     */
    private void validatePasswordIfNecessary(int requestCode, String title)
    {
        // If the password does not have to be verified, call onActivityResult with the result OK.
        if (DeviceService.canSecondaryLoginBeEnabledWithoutPassword())
        {
            // Simulates a successful verification, so the request follows the same path as a real
            // one, including being forwarded to both fragments. The empty Intent carries no
            // password, so onActivityResult passes "" on.
            onActivityResult(requestCode, RESULT_OK, new Intent());
        }
        else
        {
            Intent intent = VerifyPasswordActivity.makeIntent(this, title);
            startActivityForResult(intent, requestCode);
        }
    }

    // Send the new fingerprint to the server
    private void didAddFingerprint(String password) {
        // Every callback of addDevice hides this indicator again.
        showLoadingIndicator();

        DeviceService.addDevice(_username, password, ThisDevice.getInstance(),
                new DeviceService.IDeviceAddition() {
                    @Override
                    public void onDeviceAdded(String responseXml) {
                        // An empty response shows no alert; the loading indicator is still hidden
                        // below.
                        if (!StringUtil.isNullOrEmpty(responseXml)) {
                            AddDeviceResponse response = XmlUtil.parseObject(responseXml, "AddDeviceResponse", AddDeviceResponse.class);

                            // If the fingerprint is added successfully, save the token and enable fingerprint, then save device.
                            // Otherwise, show an error.
                            if (response.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                                // A successful response creates the keys first, then records the
                                // username, token and enabled flag, then saves the device.
                                KeyStoreUtil.createKeyPair("MyChart_TokenKey", false, AccountSettingsActivity.this);
                                // The fingerprint key is named per organisation; an org id of 123
                                // gives "MyChart_FingerprintKey#123".
                                KeyStoreUtil.createKey("MyChart_FingerprintKey#" + Session.getServer().getOrgId(), true);
                                ThisDevice.writeUsername(_username);
                                ThisDevice.writeToken(response.getAuthenticationToken());
                                ThisDevice.writeFingerprintEnabled();

                                // Save this device since we changed it.
                                _loadingFragment.saveThisDevice();
                                _displayFragment.saveThisDevice();
                            } else {
                                displayOkAlert(R.string.wp_addfingerprint_failed);
                            }
                        }
                        hideLoadingIndicator();
                    }

                    @Override
                    public void onDeviceNotAdded(CallInformation callInfo) {
                        hideLoadingIndicator();
                        handleFailedTask(callInfo, true);
                    }
                });
    }

    // Hide the _loadingView and show the _devicesView
    private void hideLoadingIndicator() {
        _loadingView.setVisibility(View.GONE);
        _devicesView.setVisibility(View.VISIBLE);
    }

    // Hide the _devicesView and show the _loadingView
    private void showLoadingIndicator() {
        _devicesView.setVisibility(View.GONE);
        _loadingView.setVisibility(View.VISIBLE);
    }

    @NonNull
    public static Intent makeIntent(Context context) {
        return new Intent(context, AccountSettingsActivity.class);
    }

    /**
     * EXTRA_PASSWORD is private, so the password result that onActivityResult reads must be built
     * through this method.
     */
    public static Intent makePasswordResultIntent(String password) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PASSWORD, password);
        return intent;
    }

    /**
     * Create an intent that will immediately start the passcode settings in account settings.
     *
     * @param context The Context within which the intent should be created.
     */
    public static Intent makePasscodeIntent(Context context) {
        Intent passcodeIntent = new Intent(context, AccountSettingsActivity.class);
        // Read in onCreate. The passcode flow starts once the display fragment is first added.
        passcodeIntent.putExtra(EXTRA_PASSCODE_IMMEDIATELY, true);
        return passcodeIntent;
    }

    @Override
    public GetPatientPreferencesResponse pullPreferences() {
        if(_loadingFragment != null) {
            return _loadingFragment.getPreferences();
        }
        return null;
    }

    @Nullable
    @Override
    public Device pullThisDevice() {
        if(_loadingFragment != null) {
            return _loadingFragment.getThisDevice();
        }
        return null;
    }

    @Override
    public List<Device> pullDevices() {
        if(_loadingFragment != null) {
            return _loadingFragment.getDevices();
        }
        // An empty list rather than null, so callers can iterate without a check.
        return new ArrayList<>();
    }

    @Override
    public void didTogglePN() {

        // Only one device request runs at a time. Every shown path that ends a request without a
        // server error sets _talkToServer back to false; a second tap meanwhile only shows the
        // in-process message.
        if (!_talkToServer.getAndSet(true)) {

            // Flip the notifications preference (on to off or off to on) right away
            // so it looks like the server got it.  It is flipped back on failure.
            flipPnStatus();
            String senderId = ThisDevice.getInstance().getSenderId();
            String token = ThisDevice.getInstance().getPnToken();

            // Without a sender id and token, register for notifications first
            if (StringUtil.isNullOrEmpty(senderId) || StringUtil.isNullOrEmpty(token)) {
                // If pn notifications have not been flipped yet, flip them
                if (!_pnFlip.getAndSet(true)) {
                    // Initializing for push notifications will trigger a refresh of the token and the sender id.
                    // A failed registration is reported to the registration broadcast receiver.
                    // If play services are not available, the status is flipped back.
                    DeviceService.initForPushNotifications(this, true, new DeviceService.IOnPlayServiceNotAvailable() {
                        @Override
                        public void onPlayServicesNotFound() {
                            flipPnStatus();
                            _pnFlip.set(false);
                            _talkToServer.set(false);
                        }
                    });
                    // The status was already flipped above, so ON here means the user just turned
                    // notifications on. The org id is added before registration has finished.
                    if(ThisDevice.getInstance().getPnStatus() == Device.PnStatus.ON) {
                        PhoneBookService.addLoginOrgId();
                    }
                } else {
                    // A registration is already pending, so undo the flip
                    flipPnStatus();
                    // Clearing both flags after undoing the flip lets the next toggle start a
                    // fresh request.
                    _pnFlip.set(false);
                    _talkToServer.set(false);
                }
            }

            // The sender id and token are known, so save the device with the PN status flipped
            else {
                // saveDevice is asynchronous, so the status read next is still the optimistically
                // flipped value, not a server-confirmed one.
                saveDevice();
                if(ThisDevice.getInstance().getPnStatus() == Device.PnStatus.ON) {
                    PhoneBookService.addLoginOrgId();
                }
            }
        } else {
            UiUtil.showInProcessOfRequest(this);
        }
    }

    @Override
    public void didLaunchUpdateNotifications() {
        // Does nothing until the loading fragment has preferences.
        GetPatientPreferencesResponse notificationPrefs = this.pullPreferences();
        if (notificationPrefs != null) {
            Intent intent = NotificationPreferencesActivity.makeIntent(this,
                    notificationPrefs.getEmailAddress(), notificationPrefs.getPhoneNumber());
            startActivityForResult(intent, NOTIFICATIONS_REQUEST_CODE);
        }

    }

    @Override
    public void didLaunchChangePassword() {
        Intent intent = PasswordChangeActivity.makePasswordChangeIntent(this, PasswordChangeActivity.PasswordChangeType.PasswordReset);
        startActivity(intent);
    }

    /**
     * The geolocation setting has been toggled. If enabled, request the location permission.
     * If disabled, turn off geofencing locally and notify listeners.
     * @param enabled whether the user turned geolocation on.
     */
    @Override
    public void didLaunchGeolocationSettings(boolean enabled)
    {
        if(enabled)
        {
            // The permission outcome arrives through _permissionLocationListener. RESULT_OK is set
            // now, before the user has answered the permission request.
            PermissionUtil.checkAndRequestForPermissions(this,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                    PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                    R.string.wp_geofence_permission_error_title,
                    R.string.wp_geofence_permission_error_message,
                    _permissionLocationListener);
            setResult(RESULT_OK);
        }
        else
        {
            // Turning geolocation off is local only: geofencing is disabled, the display updates
            // and listeners are notified.
            AppointmentLocationManager.changeAppointmentGeofenceAllowedLocally(false, this);
            _displayFragment.changeGeolocationState();
            sendGeolocationUpdatedBroadcast(false);
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Handler called when location permissions are granted.
     */
    @Override
    public void onLocationRequestSucceed()
    {
        if(!AppointmentLocationManager.getGeofenceSetupShown())
        {
            AppointmentLocationManager.setGeofenceSetupShown(true);
        }

        AppointmentLocationManager.changeAppointmentGeofenceAllowedLocally(true, this);
        if(_displayFragment != null)
        {
            _displayFragment.changeGeolocationState();
        }
        // Listeners are told only after the region update finishes, not when the permission is
        // granted.
        AppointmentLocationManager.updateRegion(this, new AppointmentLocationManager.IOnGeolocationUpdatedListener()
        {
            @Override
            public void didFinishUpdate(MyChartAppointmentGeofence geofence)
            {
                sendGeolocationUpdatedBroadcast(true);
            }
        });
    }


    private void sendGeolocationUpdatedBroadcast(boolean success)
    {
        Intent intent = new Intent(AccountSettingsActivity.GEOLOCATION_PERMISSIONS_UPDATED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void didLaunchManageMyAccounts() {
        Intent webIntent = WebCommunityManageMyAccountsActivity.makeIntent(this);
        startActivity(webIntent);
    }
    /**
     * Returns false for an empty list or when this device is not in it. The result comes from the
     * first entry equal to ThisDevice.getInstance().
     */
    public static boolean doesCurrentDeviceHasPushOn(List<Device> devices) {
        // Check whether this device is in the list with push notifications on.
        Device thisDevice = ThisDevice.getInstance();
        for (Device d : devices) {
            if (!d.equals(thisDevice)) {
                continue;
            }

            return (d.getPnStatus() == Device.PnStatus.ON);
        }
        return false;
    }
}
