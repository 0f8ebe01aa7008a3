package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.geofence.AppointmentLocationManager;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A UI to view device settings.
 */
public class DeviceDisplayFragment extends MyChartFragment implements View.OnClickListener {
    //region state
    private ViewGroup _root;
    private ViewGroup _parentView;
    private TextView _otherHeaderView; // null when there are no other devices
    private final List<View> _otherDeviceViews = new ArrayList<>();
    private TextView _thisDeviceHeaderView; // null when _thisDeviceView is null
    private View _thisDeviceView; // null when no "this" device
    private CompoundButton _compoundButton; //null if compound button does not exist
    private TextView _passcodeChangeText; // null if passcode not enabled
    private CompoundButton _passcodeToggle; // null if passcode not enabled
    private CompoundButton _fingerprintToggle; // null if fingerprint not enabled
    private View _removeAll;
    private IDeviceSource _source;
    private View _passcodeView; // null if passcode not enabled
    private View _pnView; // null if push notifications not available
    private CompoundButton _geolocationCompoundButton; //null if compound button does not exist
    private View _updateView;
    private View _manageMyAccountsView;
    //endregion

    //region lifecycle

    public interface IDeviceSource extends IMyChartListener {
        /**
         * Gets the "this device" object.
         *
         * @return the device if present, else null
         */
        @Nullable
        Device pullThisDevice();

        /**
         * Gets the other devices in addition to this device.
         *
         * @return the other devices
         */
        List<Device> pullDevices();

        GetPatientPreferencesResponse pullPreferences();

        /**
         * Called after the pn view is clicked
         */
        void didTogglePN();

        /**
         * Called after the remove all view is clicked
         */
        void tryRemoveAllLogins();

        /**
         * Called after the remove button is clicked
         */
        void tryUnregisterDevice(@NonNull Device device);

        /**
         * Called after the update notifications button is clicked
         */
        void didLaunchUpdateNotifications();

        /**
         * Called after the geofencing button is clicked
         */
        void didLaunchGeolocationSettings(boolean enableGeolocation);

        void didLaunchChangePassword();

        /**
         * Called after the passcode change button is clicked.
         */
        void tryChangePasscode();

        /**
         * Called after the passcode toggle is clicked.
         */
        void didTogglePasscode();

        /**
         * Called when the Fingerprint row is clicked.
         */
        void didToggleFingerprint();

        /**
         * Called when the Community Manage My Accounts row is clicked.
         */
        void didLaunchManageMyAccounts();
    }

    /**
     * Creates a device fragment.
     *
     * @return the fragment
     */
    public static DeviceDisplayFragment newInstance() {
        return new DeviceDisplayFragment();
    }

    /**
     * Initializes the instance.
     *
     * @param context The activity context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement IDeviceSource. Any other host fails fast here, so every
        // later callback can go through _source.
        if(context instanceof IDeviceSource){
            _source = (IDeviceSource)context;
        }else{
            throw new ClassCastException(context.toString()+" must implement "+ IDeviceSource.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the source makes onClick, removeDevice and saveThisDevice do nothing once the
        // fragment is detached.
        _source = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 with RESULT_OK is handled. The returned extras replace the contact
        // preview in the notification preferences row.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            String emailAddress = data.getStringExtra("email");
            String phoneNumber = data.getStringExtra("phone");

            // Uses the same "---" placeholder and format string as
            // inflateNotificationPreferencesRow, so the preview looks the same after an update as
            // on first display.
            String emailDisplay = StringUtil.isNullOrEmpty(emailAddress) ? "---" : emailAddress;
            String phoneDisplay = StringUtil.isNullOrEmpty(phoneNumber) ? "---" : phoneNumber;

            TextView emailAndPhonePreview = _updateView.findViewById(R.id.wp_update_email_and_phone_preview);
            emailAndPhonePreview.setText(getString(R.string.wp_notification_contact_display, emailDisplay, phoneDisplay));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without an attached source there is nothing to show, so the fragment has no view.
        if(_source == null){
            return null;
        }

        // A rebuilt view starts with no rows, so references to rows of an earlier view are dropped.
        _otherHeaderView = null;
        _otherDeviceViews.clear();
        _thisDeviceHeaderView = null;
        _thisDeviceView = null;
        _compoundButton = null;
        _passcodeChangeText = null;
        _passcodeToggle = null;
        _fingerprintToggle = null;
        _removeAll = null;
        _passcodeView = null;
        _pnView = null;
        _geolocationCompoundButton = null;
        _updateView = null;
        _manageMyAccountsView = null;

        _root = (ViewGroup)inflater.inflate(R.layout.wp_act_device, container, false);
        Device thisDevice = _source.pullThisDevice();
        List<Device> devices = _source.pullDevices();
        GetPatientPreferencesResponse gppr = _source.pullPreferences();

        // A default response stands in for a missing one so that inflateNotificationPreferencesRow
        // can read it without a null check.
        if (gppr == null) {
            gppr = new GetPatientPreferencesResponse();
        }

        // The total counts the other devices plus one when this device is present. For example,
        // two other devices and this device give a count of 3.
        int count = devices.size();
        if (thisDevice != null) {
            count++;
        }
        // If push notifications are unavailable, there are no registered devices, and secondary login is disabled
        if (!DeviceService.isPnFeatureAvailable() && count == 0 && Session.isSecondaryLoginDisabled()) {
            // The empty text is used only when there is nothing else to show. In this branch
            // _parentView is not looked up and no rows are inflated.
            inflateEmptyView(inflater);
        }
        else {
            _parentView = (ViewGroup) _root.findViewById(R.id.wp_device_container);
            inflateAllViews(inflater, thisDevice, devices, count, gppr);
        }

        return _root;
    }

    /**
     * Inflates all views on the Devices page
     * @param inflater The layout inflater used to inflate rows
     * @param thisDevice The device that is currently logged in
     * @param devices The devices returned from the server
     * @param count The number of registered devices
     * @param gppr The Patient Preferences object returned by the server
     */
    private void inflateAllViews(LayoutInflater inflater, Device thisDevice, List<Device> devices, int count, GetPatientPreferencesResponse gppr) {
        // Show "My Account Information" notification preferences if it's available
        if (DeviceService.isUpdateNotificationPreferencesAvailable()) {
            inflateNotificationPreferencesRow(inflater, gppr);
        }

        if(DeviceService.isPasswordServicesFeatureAvailable()) {
            inflateChangePasswordRow(inflater);
        }

        // Inflate the passcode row if secondary login is allowed
        if (DeviceService.isSecondaryLoginAllowed()) {
            inflatePasscodeRow(inflater, thisDevice);
        }

        // Fingerprint login is an option of secondary login, so the row also needs secondary login
        // to be allowed.
        if (DeviceService.isSecondaryLoginAllowed() && DeviceUtil.isFingerprintAvailable(getActivity())) {
            inflateFingerprintRow(inflater, thisDevice);
        }

        // Show "Location Preferences" notification preferences if it's available
        if (AppointmentLocationManager.isAppointmentGeolocationFeatureEnabledForLoggedInUser()) {
            inflateGeolocationRow(inflater);
        }

        //The PN on|off toggle button is only applicable if this MyChart instance has PN turned on.
        if (DeviceService.isPnFeatureAvailable()) {
            // Push Notifications | this device
            inflatePushNotificationsRow(inflater, thisDevice);
        }

        // Community Manage My Accounts Navigation Item
        if (CommunityUtil.isCommunityManageMyAccountsFeatureAvailable()) {
            inflateManageMyAccountsRow(inflater, thisDevice);
        }

        // Other Devices header + devices
        boolean hasThisDevice = inflateThisDevice(inflater, thisDevice);
        // This device is inflated first so that hasThisDevice can pick the other-devices header
        // text. At this point _otherHeaderView is still null, so the this-device section is
        // positioned from the PN or Manage My Accounts row, or appended.
        inflateOtherDevices(inflater, devices, hasThisDevice);

        // Remove all button
        if (count > 1) {
            // Remove All is offered only for two or more devices. For example, this device plus
            // one other gives a count of 2 and shows it, while this device alone gives 1 and does
            // not.
            inflateRemoveAllButton(inflater);
        }
    }

    /**
     * Inflates the other devices and header
     * @param inflater The layout inflater used to inflate the views
     * @param devices The other devices from the server
     * @param hasThisDevice If this device is currently registered
     */
    private void inflateOtherDevices(LayoutInflater inflater, List<Device> devices, boolean hasThisDevice) {
        if (devices != null) {
            // The header is inflated once, just before the first device. An empty or null list
            // leaves _otherHeaderView null, and other code uses that null to mean there is no
            // other-devices section.
            boolean inflatedHeader = false;
            for (Device otherDevice : devices) {
                if (!inflatedHeader) {
                    inflatedHeader = true;
                    int header = (hasThisDevice) ? R.string.wp_device_myotherdevices : R.string.wp_device_mydevices;
                    _otherHeaderView = UiUtil.inflateListHeader(inflater, _parentView, header);
                }

                // Position -1 appends the row at the end of the container.
                View device = inflateListRow(inflater, _parentView, otherDevice, -1);
                _otherDeviceViews.add(device);
            }
        }
    }

    /**
     * Inflates a header and a layout row containing this device info, if this device exists
     * @param inflater The layout inflater used to inflate the row
     * @param thisDevice The device if it exists
     * @return True if this device was found, else false
     */
    private boolean inflateThisDevice(LayoutInflater inflater, Device thisDevice) {
        boolean hasThisDevice;
        if (thisDevice != null) {
            hasThisDevice = true;
            // The "This Device" header goes right below Manage My Accounts when present, otherwise
            // below the PN row. With neither row, it goes just above the other-devices header. For
            // example, a PN row at index 3 puts the header at 4 and the device row at 5.
            int headerIndex = -1;
            if (_manageMyAccountsView != null) {
                int manageMyAccountsIndex = _parentView.indexOfChild(_manageMyAccountsView);
                headerIndex = manageMyAccountsIndex + 1;
            } else if (_pnView == null) {
                if (_otherHeaderView != null) {
                    // This branch matters when saveThisDevice adds this device after the other
                    // devices are already shown. It inserts the section at the header's index, so
                    // it lands above that header.
                    headerIndex = _parentView.indexOfChild(_otherHeaderView);
                }
            } else {
                // Place the "This Device" header below the push notifications row
                int pnIndex = _parentView.indexOfChild(_pnView);
                headerIndex = pnIndex + 1;
            }

            _thisDeviceHeaderView = UiUtil.inflateListHeader(inflater, _parentView, R.string.wp_device_thisdevice, headerIndex);
            if (headerIndex < 0) { // no known position, append at the end
                _thisDeviceView = inflateListRow(inflater, _parentView, thisDevice, -1);
            } else {
                // The row goes directly under the header it belongs to.
                _thisDeviceView = inflateListRow(inflater, _parentView, thisDevice, headerIndex + 1);
            }
        } else {
            hasThisDevice = false;
        }
        return hasThisDevice;
    }

    private void inflateChangePasswordRow(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.wp_act_password_change_row, _parentView, false);

        View rowView = view.findViewById(R.id.wp_password_change_row);
        rowView.setOnClickListener(this);

        TextView titleView = (TextView) view.findViewById(R.id.wp_change_password_textview);
        titleView.setText(CustomStrings.get(getContext(), CustomStrings.StringType.PasswordResetTitle));
        titleView.setTextColor(Session.getServerColors().getActionBarTintColor());

        ImageView iconView = (ImageView)view.findViewById(R.id.wp_change_password_icon);
        iconView.setColorFilter(AndroidApi.getColor(getContext(), R.color.wp_Black), PorterDuff.Mode.SRC_ATOP);

        _parentView.addView(view);
    }

    /**
     * Inflates the geolocation layout row.
     *
     * @param inflater The layout inflater used to inflate the views.
     */
    private void inflateGeolocationRow(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.wp_geo_preferences, _parentView, false);
        final View container = view.findViewById(R.id.wp_geofence_setting_container);
        boolean isAppointmentGeofenceEnabled = AppointmentLocationManager.getAppointmentGeofenceAllowedLocally();

        // Switch
        _geolocationCompoundButton = (CompoundButton) container.findViewById(R.id.wp_geofence_setting_switch);
        // The switch starts from the locally stored geofence setting, not from anything the server
        // returned.
        _geolocationCompoundButton.setChecked(isAppointmentGeofenceEnabled);
        toggleGeolocationIconState(view, isAppointmentGeofenceEnabled);

        // Add on click listener for the container
        container.setOnClickListener(this);

        // Add the inflated view which consists of the widget and the container
        _parentView.addView(view);
    }

    private void toggleGeolocationIconState(View view, boolean isGeolocationSilenced) {
        ImageView iconView = (ImageView) view.findViewById(R.id.wp_geofence_setting_switch_icon);
        // The active drawable must implement Animatable, or this cast throws.
        if (isGeolocationSilenced) {
            iconView.setImageResource(R.drawable.wp_icon_geo_monitored_active_animated);
            ((Animatable)iconView.getDrawable()).start();
        } else {
            iconView.setImageResource(R.drawable.wp_icon_geo_monitored_inactive);
        }
    }

    /**
     * Inflates the notification preferences layout row.
     * @param inflater The layout inflater used to inflate these views
     * @param gppr The Patient Preferences object returned by the server
     */
    private void inflateNotificationPreferencesRow(LayoutInflater inflater, GetPatientPreferencesResponse gppr) {
        _updateView = inflater.inflate(R.layout.wp_act_notification_preferences, _parentView, false);
        View container = _updateView.findViewById(R.id.wp_update_container);
        TextView emailAddressAndPhoneNumber = _updateView.findViewById(R.id.wp_update_email_and_phone_preview);
        String emailAddress = gppr.getEmailAddress();
        String phoneNumber = gppr.getPhoneNumber();

        String emailDisplay = StringUtil.isNullOrEmpty(emailAddress) ? "---" : emailAddress;
        String phoneDisplay = StringUtil.isNullOrEmpty(phoneNumber) ? "---" : phoneNumber;

        TextView title = _updateView.findViewById(R.id.wp_update_textview);
        title.setTextColor(Session.getServerColors().getActionBarTintColor());

        emailAddressAndPhoneNumber.setText(getString(R.string.wp_notification_contact_display, emailDisplay, phoneDisplay));

        // Styling for the margin bottom when the change password row is not shown.
        if (!DeviceService.isPasswordServicesFeatureAvailable()) {
            // The bottom margin is shown only when no change-password row follows this one.
            View marginBottom = _updateView.findViewById(R.id.wp_margin_bottom);
            marginBottom.setVisibility(View.VISIBLE);
            marginBottom.setBackgroundColor(Session.getBackgroundColor());
        }
        container.setOnClickListener(this);

        // Add the inflated view
        _parentView.addView(_updateView);
    }

    /**
     * Inflates the push notifications layout row.
     *
     * @param inflater The layout inflater used to inflate the layout.
     */
    private void inflatePushNotificationsRow(LayoutInflater inflater, Device thisDevice) {
        View view = inflater.inflate(R.layout.wp_act_push_notifications, _parentView, false);
        View container = view.findViewById(R.id.wp_push_checkcontainer);
        _compoundButton = (CompoundButton) view.findViewById(R.id.wp_push_check);
        // With no this device, PN is shown as off.
        boolean isPnOn = isPnOn(thisDevice);
        _compoundButton.setChecked(isPnOn);
        container.setOnClickListener(this);
        _parentView.addView(view);
        // The row is kept so that inflateThisDevice can position the "This Device" section below
        // it.
        _pnView = view;
    }

    private void inflatePasscodeRow(LayoutInflater inflater, Device device) {
        View view = inflater.inflate(R.layout.wp_act_passcode_row, _parentView, false);
        View container = view.findViewById(R.id.wp_passcode_change_group);
        _passcodeChangeText = (TextView)view.findViewById(R.id.wp_passcode_change);
        _passcodeToggle = (CompoundButton)view.findViewById(R.id.wp_passcode_toggle);

        _passcodeChangeText.setTextColor(Session.getServerColors().getActionBarTintColor());

        boolean isPasscodeOn = isPasscodeOn(device);
        // This sets both the toggle and the visibility of the change-passcode text, so it runs
        // after both fields are assigned.
        updatePasscodeRow(isPasscodeOn);

        _passcodeToggle.setOnClickListener(this);

        container.setOnClickListener(this);

        _parentView.addView(view);
        _passcodeView = view;
    }

    /**
     * Inflates the Fingerprint layout row.
     *
     * @param inflater The layout inflater used to inflate the layout.
     * @param device The {@link Device} of this device.
     */
    private void inflateFingerprintRow(LayoutInflater inflater, Device device) {
        View view = inflater.inflate(R.layout.wp_act_fingerprint_row, _parentView, false);
        View container = view.findViewById(R.id.wp_fingerprint_row);
        _fingerprintToggle = (CompoundButton)view.findViewById(R.id.wp_fingerprint_toggle);

        boolean isFingerprintOn = isFingerprintOn(device);
        _fingerprintToggle.setChecked(isFingerprintOn);

        container.setOnClickListener(this);

        _parentView.addView(view);
    }

    /**
     * Inflates a list row.
     *
     * @param inflater The layout inflater used to inflate the layout.
     * @param listView The list view.
     * @param position The position to add the item.
     * @return the view
     */
    private View inflateListRow(LayoutInflater inflater, ViewGroup listView, Device device, int position){
        View deviceView = inflater.inflate(R.layout.wp_act_device_row, listView, false);
        TextView name = deviceView.findViewById(R.id.wp_MyDeviceRowTitle);
        ImageButton remove = deviceView.findViewById(R.id.wp_RemoveDeviceButton);

        String deviceName = device.getName();
        // An empty or null name falls back to the "unknown device" string.
        name.setText(StringUtil.isNullOrEmpty(deviceName) ? getString(R.string.wp_device_unknowndevice) : deviceName);

        // onClick reads this tag back to tell the source which device to unregister.
        remove.setTag(R.id.wp_key_tag_device, device);
        remove.setOnClickListener(this);

        // removeDevice finds this row with findViewWithTag, which compares tags with equals. The
        // tag passed there must therefore equal this id.
        deviceView.setTag(device.getId());

        listView.addView(deviceView, position);

        return deviceView;
    }

    private void inflateRemoveAllButton(LayoutInflater inflater) {
        _removeAll = inflater.inflate(R.layout.wp_act_delete_button, _parentView, false);
        _removeAll.setOnClickListener(this);
        _parentView.addView(_removeAll);
    }

    /**
     * Inflates the Community Manage My Accounts layout row.
     *
     * @param inflater      The layout inflater used to inflate the layout.
     * @param thisDevice    The {@link Device} of this device.
     */
    private void inflateManageMyAccountsRow(LayoutInflater inflater, Device thisDevice) {
        View manageMyAccountsView = inflater.inflate(R.layout.wp_act_community_manage_my_accounts, _parentView, false);

        TextView subtitleTV = (TextView) manageMyAccountsView.findViewById(R.id.wp_community_manage_my_accounts_row_subtitle);
        subtitleTV.setText(R.string.wp_community_manage_my_accounts_account_settings_row_subtitle);

        manageMyAccountsView.findViewById(R.id.wp_community_manage_my_accounts_container).setOnClickListener(this);

        _parentView.addView(manageMyAccountsView);
        // The row is kept so that inflateThisDevice can place the "This Device" section right
        // after it.
        _manageMyAccountsView = manageMyAccountsView;
    }

    /**
     * Returns true if this push notifications are on for this device.
     *
     * @param thisDevice the device
     * @return true if push notifications are turned on from this device
     */
    private boolean isPnOn(Device thisDevice) {
        return (thisDevice != null && thisDevice.getPnStatus() == Device.PnStatus.ON);
    }

    private boolean isPasscodeOn(Device device) {
        String username = ThisDevice.readUsername();
        String userToken = ThisDevice.readToken();
        String passcode = ThisDevice.readPasscode();

        // Passcode counts as on only when the stored username matches the session user, ignoring
        // case, and both a token and a passcode are stored.
        return (StringUtil.equalIgnoreCase(Session.getUsername(), username)
                && !StringUtil.isNullOrEmpty(userToken) && !StringUtil.isNullOrEmpty(passcode));
    }

    private boolean isFingerprintOn(Device device) {
        String username = ThisDevice.readUsername();
        String userToken = ThisDevice.readToken();
        boolean isFingerprintEnabled = ThisDevice.readFingerprintEnabled();

        // This follows the same rule as isPasscodeOn, except that the stored fingerprint flag
        // replaces the passcode.
        return (StringUtil.equalIgnoreCase(Session.getUsername(), username)
                && !StringUtil.isNullOrEmpty(userToken) && isFingerprintEnabled);
    }

    /**
     * Update the UI to correctly represent the status of the passcode preference.
     *
     * @param isPasscodeOn true if the passcode is enabled, false if the passcode is disabled
     */
    public void updatePasscodeRow(boolean isPasscodeOn){
        // This method is public and may run when the passcode row was never inflated, so each
        // field is checked for null.
        if (_passcodeToggle != null) {
            _passcodeToggle.setChecked(isPasscodeOn);
        }

        if(_passcodeChangeText == null){
            return;
        }

        if(isPasscodeOn){
            _passcodeChangeText.setVisibility(View.VISIBLE);
        }else{
            _passcodeChangeText.setVisibility(View.GONE);
        }
    }

    /**
     * Update the UI to correctly represent the status of the fingerprint preference.
     *
     * @param isFingerprintOn true if fingerprint login is enabled, false if fingerprint login is disabled.
     */
    public void updateFingerprintRow(boolean isFingerprintOn) {
        if (_fingerprintToggle != null) {
            _fingerprintToggle.setChecked(isFingerprintOn);
        }
    }

    //endregion

    //region OnClickListener

    @Override
    public void onClick(View v) {
        if(_source != null) {
            // Clicks are ignored while no source is attached.
            if (v.getId() == R.id.wp_push_checkcontainer) {
                _source.didTogglePN();
            }else if(v.getId() == R.id.wp_device_removealllogins){
                _source.tryRemoveAllLogins();
            }else if(v.getId() == R.id.wp_RemoveDeviceButton){
                _source.tryUnregisterDevice((Device) v.getTag(R.id.wp_key_tag_device));
            }else if(v.getId() == R.id.wp_update_container){
                _source.didLaunchUpdateNotifications();
            } else if(v.getId() == R.id.wp_geofence_setting_container) {
                //Toggle the current state.
                boolean newGeolocationState = !AppointmentLocationManager.getAppointmentGeofenceAllowedLocally();
                // The new state is the inverse of the stored setting, not of the switch. Only the
                // icon changes here. The switch is flipped separately through
                // changeGeolocationState.
                toggleGeolocationIconState(v, newGeolocationState);
                _source.didLaunchGeolocationSettings(newGeolocationState);
            } else if (v.getId() == R.id.wp_password_change_row) {
                _source.didLaunchChangePassword();
            } else if (v.getId() == R.id.wp_passcode_change_group) {
                _source.tryChangePasscode();
            } else if (v.getId() == R.id.wp_passcode_toggle) {
                // A CompoundButton already toggles itself when clicked, before the listener runs.
                // Toggling again restores the previous state, so the switch only changes when the
                // source calls updatePasscodeRow.
                CompoundButton switchCompound = (CompoundButton)v;
                //Toggle the current state
                switchCompound.toggle();

                _source.didTogglePasscode();
            } else if (v.getId() == R.id.wp_fingerprint_row) {
                _source.didToggleFingerprint();
            } else if (v.getId() == R.id.wp_community_manage_my_accounts_container) {
                _source.didLaunchManageMyAccounts();
            }
        }
    }

    //endregion

    //region Update Methods

    /**
     * Removes the device represented by the view.
     *
     * @param tag the tag to use to search for a device
     */
    public void removeDevice(String tag){
        if(_source != null){
            Device thisDevice = _source.pullThisDevice();
            // Both counts come from the source, not from the rows on screen. The source must
            // therefore already reflect the removal when this runs.
            int otherDeviceCount = _source.pullDevices().size();
            if(thisDevice == null){
                // When the source no longer has this device, saveThisDevice removes its header and
                // row.
                removeThisDevice();
            }

            View view = _parentView.findViewWithTag(tag);
            if(view != null){
                _parentView.removeView(view);
            }

            // With no other devices left, their header and rows go too.
            if (otherDeviceCount == 0) {
                removeOtherDevicesSection();
            }

            // For example, one other device and no this device gives 1, which drops the Remove All
            // button.
            int totalDeviceCount = otherDeviceCount + (thisDevice != null ? 1 : 0);
            if (totalDeviceCount < 2) {
                removeRemoveAllButton();

                // The empty text follows the same rule as onCreateView. inflateEmptyView also
                // requires push notifications to be unavailable.
                if (totalDeviceCount < 1 && Session.isSecondaryLoginDisabled()) {
                    inflateEmptyView(LayoutInflater.from(getContext()));
                }
            }
        }
    }

    /**
     * Inflates a text view showing the user that they don't have any registered devices
     * @param inflater The layout inflater used to inflate the view
     */
    private void inflateEmptyView(LayoutInflater inflater) {
        // Only shown when push notifications are not available.
        if (!DeviceService.isPnFeatureAvailable()) {
            TextView emptyPageView = (TextView) inflater.inflate(R.layout.wp_empty_text_view, _root, false);
            emptyPageView.setText(R.string.wp_device_empty);
            _root.addView(emptyPageView);
        }
    }

    private void removeRemoveAllButton() {
        if (_removeAll != null) {
            _parentView.removeView(_removeAll);
            _removeAll = null;
        }
    }

    private void removeOtherDevicesSection() {
        // With no other devices, the total is at most one, so Remove All can never apply.
        removeRemoveAllButton();
        for (View deviceView : _otherDeviceViews) {
            _parentView.removeView(deviceView);
        }
        _otherDeviceViews.clear();

        if (_otherHeaderView != null) {
            _parentView.removeView(_otherHeaderView);
            _otherHeaderView = null;
        }
    }

    private void removeThisDevice() {
        // saveThisDevice resyncs this device's rows with the source, which covers removal.
        saveThisDevice();
    }

    /**
     * Does nothing.
     *
     * @param tag the tag to use to search for a device
     */
    public void resetDevice(String tag){
    }

    /**
     * Removes the other devices from the display and updates this device's rows.
     */
    public void removeAllDevices(){
        removeOtherDevicesSection();
        saveThisDevice();
        // The empty text appears only when push notifications are unavailable, as inflateEmptyView
        // checks.
        inflateEmptyView(LayoutInflater.from(getContext()));
    }

    /**
     * Does nothing.
     */
    public void resetRemoveAllDevices(){
    }

    /**
     * Updates this device's rows in the display to match the source.
     */
    public void saveThisDevice(){
        if(_source != null) {
            Device device = _source.pullThisDevice();
            if (device != null) {
                // This device has appeared since the view was built, so its header and row are
                // added now.
                if(_thisDeviceView == null){
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    inflateThisDevice(inflater, device);

                    // If the "This Device" did not show up before now, then there
                    // cannot possibly be a Remove All button
                    if (_removeAll == null && _source.pullDevices().size() > 0) {
                        inflateRemoveAllButton(inflater);
                    }

                    // If there was an "Other Devices" header but no "This Device" - now we need two headers!
                    if (_otherHeaderView != null) {
                        _otherHeaderView.setText(R.string.wp_device_myotherdevices);
                    }
                }

                // The PN switch, if present, mirrors this device's PN status.
                if(Device.PnStatus.ON.equals(device.getPnStatus())){
                    if (_compoundButton != null)
                        _compoundButton.setChecked(true);
                }else{
                    if (_compoundButton != null)
                        _compoundButton.setChecked(false);
                }

                updatePasscodeRow(isPasscodeOn(device));
                updateFingerprintRow(isFingerprintOn(device));
            } else {
                if (_compoundButton != null)
                    _compoundButton.setChecked(false);

                // This device is gone, so its header and row are removed. The other-devices header
                // goes back to the plain "my devices" text.
                if (_thisDeviceView != null) {
                    _parentView.removeView(_thisDeviceView);
                    _parentView.removeView(_thisDeviceHeaderView);
                    _thisDeviceView = null;
                    _thisDeviceHeaderView = null;

                    if (_otherHeaderView != null) {
                        _otherHeaderView.setText(R.string.wp_device_mydevices);
                    }
                }
                // Without this device, passcode and fingerprint are shown as off.
                updatePasscodeRow(false);
                updateFingerprintRow(false);
            }
        }
    }

    /**
     * Change the CompoundButton's state (from on to off or off to on).
     */
    public void changeGeolocationState() {
        // This flips the switch without consulting the stored setting. It needs the geolocation
        // row to have been inflated.
        _geolocationCompoundButton.setChecked(!_geolocationCompoundButton.isChecked());
    }

    /**
     * Helper method to detach and attach the device fragment.
     */
    public void refresh() {
        // Detaching and reattaching reruns onCreateView, which rebuilds every row from the source.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }
    //endregion
}
