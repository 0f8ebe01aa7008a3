/*
 * Lets the user edit the email address and phone number used for notifications, then saves them
 * through DeviceService. One of the makeIntent overloads builds the launch intent with optional
 * "email" and "phone" extras. setupBasicLayout reads those extras into the original-value fields,
 * fills the inputs and wires the save button. Saving validates the email, falls back to the
 * originals for blank inputs, and on success returns both values as the activity result. Back
 * navigation compares the inputs with the originals and asks before discarding changes; answering
 * yes runs the same save path.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.alerts.models.UpdateNotificationPreferencesAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ValidationUtil;

/**
 * Activity for updating notification preferences
 */
public class NotificationPreferencesActivity extends TitledMyChartActivity {

    /**
     * These keys are used both for the extras read on launch and for the extras put on the
     * RESULT_OK intent, so callers read results with the same constants.
     */
    static final String EMAIL_INTENT_KEY = "email";
    static final String PHONE_INTENT_KEY = "phone";

    private android.widget.TextView _emailHeader;
    private android.widget.TextView _phoneHeader;

    private EditText _emailEditText;
    private EditText _phoneEditText;
    private Button _saveButton;

    /**
     * Both are null when the launching intent lacks the extra. They serve as the fallback for a
     * blank input on save and as the baseline for change detection in onBackPressed.
     */
    private String _originalEmail;
    private String _originalPhone;

    @Override
    protected int layoutID() {
        return R.layout.wp_act_notification_preferences_update;
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(getString(R.string.wp_notificationpreferences_title));

        //Root:
        final View root = findViewById(R.id.wp_notification_update_root);

        //Non-Content:
        _emailHeader = (TextView)findViewById(R.id.wp_email_header);
        _phoneHeader = (TextView)findViewById(R.id.wp_phone_header);
        _emailEditText = (EditText)findViewById(R.id.wp_email_edittext);
        _phoneEditText = (EditText)findViewById(R.id.wp_phone_edittext);
        _saveButton = (Button)findViewById(R.id.wp_notification_savebutton);

        //Style:
        _emailHeader.setTextColor(Session.getPrimaryHeaderTextColor());
        _phoneHeader.setTextColor(Session.getPrimaryHeaderTextColor());
        if(root != null)
            root.setBackgroundColor(Session.getBackgroundColor());

        Intent intent = getIntent();
        _originalEmail = intent.getStringExtra(EMAIL_INTENT_KEY);
        _originalPhone = intent.getStringExtra(PHONE_INTENT_KEY);

        // With no original value the field stays empty and shows the resource hint. Otherwise the
        // value is both prefilled and used as the hint, so clearing the field still shows what
        // will be kept.
        if (StringUtil.isNullOrEmpty(_originalEmail)) {
            _emailEditText.setHint(R.string.wp_notificationpreferences_email);
        } else {
            _emailEditText.setHint(_originalEmail);
            _emailEditText.setText(_originalEmail);
        }
        if (StringUtil.isNullOrEmpty(_originalPhone)) {
            _phoneEditText.setHint(R.string.wp_notificationpreferences_phone);
        } else {
            _phoneEditText.setHint(_originalPhone);
            _phoneEditText.setText(_originalPhone);
        }

        _saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Disable the button while doing the call
                _saveButton.setEnabled(false);

                String email = StringUtil.trimmedString(_emailEditText.getText().toString());

                //Validate the email first, if it is not validated, then don't do a call
                if (!StringUtil.isNullOrEmpty(email) && !ValidationUtil.validateEmail(email)) {
                    DialogUtil.showOkDialog(NotificationPreferencesActivity.this, getString(R.string.wp_general_oops), getString(R.string.wp_notificationpreferences_alert_validemail));
                    _saveButton.setEnabled(true);
                    return;
                }

                String phone = StringUtil.trimmedString(_phoneEditText.getText().toString());

                //If one is empty, set it to the original
                if (StringUtil.isNullOrEmpty(email)) {
                    email = _originalEmail;
                }
                if (StringUtil.isNullOrEmpty(phone)) {
                    phone = _originalPhone;
                }
                // These final copies let the anonymous callback put the exact submitted values
                // into the result intent.
                final String emailToSave = email;
                final String phoneToSave = phone;
                DeviceService.saveNotificationPreferences(email, phone, new DeviceService.INotificationPreferencesSave() {
                    @Override
                    public void onPreferencesSave() {
                        Intent data = new Intent();
                        data.putExtra(EMAIL_INTENT_KEY, emailToSave);
                        data.putExtra(PHONE_INTENT_KEY, phoneToSave);
                        setResult(RESULT_OK, data);
                        // Marks the alerts of the patient at index 0 invalid after the preferences
                        // change, then closes the screen.
                        AlertsManager.getInstance().invalidateAlertsForPatient(NotificationPreferencesActivity.this, Session.getPatientAtIndex(0));
                        NotificationPreferencesActivity.this.finish();
                    }

                    @Override
                    public void onFailPreferencesSave(boolean connectionIssue) {
                        // A connection issue shows a generic failure message. Any other failure is
                        // reported as an invalid phone number, since the email was already checked
                        // locally.
                        if (connectionIssue) {
                            DialogUtil.showOkDialog(NotificationPreferencesActivity.this, getString(R.string.wp_notificationpreferences_failed_to_save));
                        } else {
                            DialogUtil.showOkDialog(NotificationPreferencesActivity.this, getString(R.string.wp_general_oops), getString(R.string.wp_notificationpreferences_alert_validphone));
                        }
                        //Re-enable the button if it was not validated
                        _saveButton.setEnabled(true);
                    }

                    @Override
                    public void onServerError(CallInformation callInformation) {
                        DialogUtil.showOkDialog(NotificationPreferencesActivity.this, getString(R.string.wp_notificationpreferences_failed_to_save));
                        //Re-enable the button after the failed call
                        _saveButton.setEnabled(true);
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        String currentEmail = _emailEditText.getText().toString();
        String currentPhone = _phoneEditText.getText().toString();
        boolean shouldLeave = ((_originalEmail == null && currentEmail.isEmpty()) || StringUtil.equalIgnoreCase(_originalEmail, currentEmail))
                && ((_originalPhone == null && currentPhone.isEmpty()) || StringUtil.equalIgnoreCase(_originalPhone, currentPhone));

        if (shouldLeave) {
            super.onBackPressed();
        } else {
            // The user's answer arrives through yesClicked, noClicked or nothingClicked rather
            // than as a return value.
            displayYesNoAlert(R.string.wp_fragment_personalize_alert_save_body, R.string.wp_activity_preferences_alert_title_unsaved_changes, R.string.wp_fragment_personalize_alert_save_save, R.string.wp_fragment_personalize_alert_save_discard);
        }
    }

    @Override
    protected boolean hasPatientContext() {
        return false;
    }

    @Override
    protected boolean hasProfileImage() {
        return false;
    }

    @Override
    public void yesClicked() {
        // Reuses the full save handler, including email validation. If validation or the call
        // fails, the activity stays open with the dialog shown.
        _saveButton.callOnClick();
    }

    @Override
    public void nothingClicked() {}

    @Override
    public void noClicked() {
        // If the user says they don't want to save that super's on back pressed works fine
        super.onBackPressed();
    }

    @Override
    protected boolean isDataReady() {
        return false;
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object desc) {
        return false;
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected void unpackInstanceState(Bundle desc) {

    }

    @Override
    protected void packInstanceState(Bundle desc) {

    }

    /**
     * Nothing is loaded from a server. All displayed data comes from intent extras in
     * setupBasicLayout, so the load and state hooks are no-ops.
     */
    @Override
    protected void doLoad() {

    }

    @Override
    protected void displayData() {

    }

    /**
     * Adds no extras, so both originals are null and both inputs start empty with the resource
     * hints.
     */
    @NonNull
    public static Intent makeIntent(final Context context) {
        return new Intent(context, NotificationPreferencesActivity.class);
    }

    /**
     * Values that are null or whitespace-only are left out, so the matching input starts empty
     * rather than prefilled with blanks.
     */
    public static Intent makeIntent(final Context context, final UpdateNotificationPreferencesAlert alert) {
        final Intent intent = new Intent(context, NotificationPreferencesActivity.class);
        if (!StringUtils.isNullOrWhiteSpace(alert.getEmail())) {
            intent.putExtra(EMAIL_INTENT_KEY, alert.getEmail());
        }
        if (!StringUtils.isNullOrWhiteSpace(alert.getPhoneNumber())) {
            intent.putExtra(PHONE_INTENT_KEY, alert.getPhoneNumber());
        }
        return intent;
    }

    /**
     * Passes the values unchanged. A whitespace-only string is not empty for
     * StringUtil.isNullOrEmpty, so it would be prefilled as field text.
     */
    public static Intent makeIntent(final Context context, final String email, final String phone) {
        final Intent intent = new Intent(context, NotificationPreferencesActivity.class);
        intent.putExtra(EMAIL_INTENT_KEY, email);
        intent.putExtra(PHONE_INTENT_KEY, phone);
        return intent;
    }
}
