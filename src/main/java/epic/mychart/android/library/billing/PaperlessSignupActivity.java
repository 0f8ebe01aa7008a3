/*
 * Runs the paperless billing screen, which signs a patient up for paperless billing or cancels an
 * existing sign-up. doLoad fetches the settings through BillingService, and the callback stores
 * them and calls displayData. If the status is SignedUp, the screen switches to the cancel
 * workflow. Otherwise it shows the email and phone fields the settings allow. displayData wires
 * the listeners, which re-run validateInputs to set the button state. A button press serializes an
 * UpdatePaperlessStatusRequest via buildXMLBody and sends it. On success the activity sets its
 * result, invalidates the patient's alerts, shows a toast and finishes.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ValidationUtil;

import java.io.IOException;
import java.util.Set;

public class PaperlessSignupActivity extends TitledMyChartActivity
{
    /**
     * Result code passed to setResult after a successful update, so the calling screen can tell
     * this activity's result apart from others.
     */
    public static final int RESULT_CODE_PAPERLESS_SIGNUP = 100;

    /**
     * Reuses BillingActivity's feature set, so makeIntent allows this screen under the same
     * features as billing.
     */
    private static final Set<String> SECURITY_POINTS = BillingActivity.SECURITY_POINTS;

    /**
     * Holds the settings from the load callback; stays null until that callback runs, and may
     * still be null afterwards, which every validation and listener path checks.
     */
    private PaperlessBillingSignupSettings _settings;
    private View _loader;
    private View _termsView;
    private EditText _email, _phone;
    private CheckBox _terms;
    private TextView _termsTextView;
    private CustomButton _signupButton;
    private CheckBox _emailNotify, _textNotify;
    private LinearLayout _emailCheckRow, _textCheckRow;
    /**
     * _isDataLoaded is set once the load callback runs, even with null settings. _isDataDisplayed
     * is only set on the sign-up path with non-null settings. _isPaperlessCancelWorkflow is true
     * when the loaded status is SignedUp.
     */
    private boolean _isDataLoaded, _isDataDisplayed, _isPaperlessCancelWorkflow;

    @Override
    protected int layoutID()
    {
        return R.layout.wp_bil_paperless_signup;
    }

    @Override
    protected void setupBasicLayout()
    {
        // inflate with a root attaches the loading layout to PaperlessSignUp_Root and returns that
        // root, so the findViewById call finds the container inside the attached copy; displayData
        // hides it once data arrives.
        _loader = getLayoutInflater().inflate(R.layout.wp_loading_dialog, (ViewGroup) findViewById(R.id.PaperlessSignUp_Root)).findViewById(R.id.Loading_Container);
        findViewById(R.id.PaperlessSignUp_Root).setBackgroundColor(Session.getBackgroundColor());

        setTitle(getString(R.string.wp_paperlessbilling_title));

        _termsView = findViewById(R.id.PaperlessBilling_Terms);
        _email = (EditText) findViewById(R.id.PaperlessSignup_Email);
        _phone = (EditText) findViewById(R.id.PaperlessSignup_PhoneNumber);
        _emailCheckRow = (LinearLayout) findViewById(R.id.PaperlessBilling_EmailNotifyLayout);
        _emailNotify = (CheckBox) findViewById(R.id.PaperlessSignup_EmailNotify);
        _textCheckRow = (LinearLayout) findViewById(R.id.PaperlessBilling_TextNotifyLayout);
        _textNotify = (CheckBox) findViewById(R.id.PaperlessSignup_TextNotify);
        _terms = (CheckBox) findViewById(R.id.PaperlessBilling_TermsAndConditions);
        _termsTextView = (TextView) findViewById(R.id.PaperlessBilling_TermsAndConditionsText);
        _signupButton = (CustomButton) findViewById(R.id.PaperlessSignup_SignupButton);
    }

    @Override
    protected void doLoad()
    {
        // The load result arrives only through these two callbacks; nothing else sets _settings,
        // so displayData and validation must tolerate it being null.
        BillingService.loadPaperlessSignupState(new BillingService.IOnPaperlessSignupSettingsLoadListener()
        {
            @Override
            public void onPaperlessSignupSettingsLoaded(PaperlessBillingSignupSettings settings)
            {
                _settings = settings;

                if(_settings != null)
                {
                    // The mode is decided once here: a patient already signed up only gets the
                    // cancel button, and the request later carries status 2 instead of the sign-up
                    // fields.
                    _isPaperlessCancelWorkflow = _settings.getPaperlessStatus() == PaperlessStatus.SignedUp;
                }

                _isDataLoaded = true;
                displayData();
            }

            @Override
            public void onPaperlessSignupSettingsNotLoaded(CallInformation callInfo)
            {
                // A failed load leaves _isDataLoaded false, so isDataReady keeps reporting that
                // the data is not ready.
                handleFailedTask(callInfo, true);
            }
        });
    }

    @Override
    protected boolean isDataDisplayed() {
        return _isDataDisplayed;
    }

    @Override
    protected boolean isDataReady() {
        return _isDataLoaded;
    }

    @Override
    protected void displayData()
    {
        // Listeners are wired before the button state is computed, so they are already in place
        // when enableSignupButton is first called.
        _loader.setVisibility(View.GONE);

        addListeners();

        // Clears any earlier tint first, so the red tint is present only while the cancel branch
        // below applies it.
        _signupButton.getBackground().clearColorFilter();

        // With null settings neither branch fills the form: no email or phone section is shown,
        // but the terms view and button still become visible below, and every validation returns
        // false.
        if(_settings == null || _isPaperlessCancelWorkflow)
        {
            if (_isPaperlessCancelWorkflow)
            {
                _termsTextView.setText(R.string.wp_paperlessbilling_confirmcancelmessage);
                _terms.setVisibility(View.GONE);

                _signupButton.getBackground().setColorFilter(getResources().getColor(R.color.wp_btn_red), PorterDuff.Mode.SRC_ATOP);
                _signupButton.setText(R.string.wp_paperlessbilling_cancel_button);

                // The cancel path has no inputs to check, so the button is enabled at once and
                // _isDataDisplayed is left false.
                enableSignupButton(true);
            }
        }
        else
        {
            if(_settings.isEmailAllowed())
            {
                findViewById(R.id.PaperlessSignup_EmailSection).setVisibility(View.VISIBLE);
                _email.setText(_settings.getPatientEmail());
            }
            if(_settings.isPhoneAllowed())
            {
                findViewById(R.id.PaperlessSignup_PhoneSection).setVisibility(View.VISIBLE);
                // The stored phone is wrapped in an editable builder because
                // AndroidApi.formatNumber is given an Editable-style value, as in validatePhone.
                SpannableStringBuilder builder = new SpannableStringBuilder(_settings.getPatientPhone());
                _phone.setText(AndroidApi.formatNumber(builder));
                _phone.setInputType(InputType.TYPE_CLASS_PHONE);
            }

            // The notify checkboxes only matter when both channels are allowed; with one channel,
            // buildXMLBody picks the tickler without them.
            if (_settings.isEmailAllowed() && _settings.isPhoneAllowed())
            {
                _emailCheckRow.setVisibility(View.VISIBLE);
                _textCheckRow.setVisibility(View.VISIBLE);
            }

            _isDataDisplayed = true;
            // Initial button state is computed without alerts, so prefilled values from the
            // settings can enable the button before the user touches anything.
            enableSignupButton(validateInputs(false));
        }

        _termsView.setVisibility(View.VISIBLE);
        _signupButton.setVisibility(View.VISIBLE);
    }

    /**
     * Cancel mode only needs the button click. Sign-up mode wires the row toggles, checkbox
     * revalidation, terms toggle, validated click and per-field watchers, with the field watchers
     * added only for allowed channels.
     */
    private void addListeners()
    {
        if (!_isPaperlessCancelWorkflow)
        {
            // The whole row acts as the checkbox, and toggling it fires the checkbox listener
            // below, which revalidates.
            _emailCheckRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _emailNotify.setChecked(!_emailNotify.isChecked());
                }
            });

            _textCheckRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _textNotify.setChecked(!_textNotify.isChecked());
                }
            });

            _emailNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // With no settings, any check is undone. The nested setChecked(false) fires
                    // this listener once more with false, then stops, because an unchanged state
                    // fires no callback.
                    if(_settings != null) {
                        enableSignupButton(validateInputs(false));
                    }
                    else{
                        _emailNotify.setChecked(false);
                        enableSignupButton(false);
                    }
                }
            });

            _textNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(_settings != null) {
                        enableSignupButton(validateInputs(false));
                    }
                    else{
                        _textNotify.setChecked(false);
                        enableSignupButton(false);
                    }
                }
            });

            _termsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _terms.setChecked(!_terms.isChecked());
                }
            });

            _terms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (_settings != null) {
                        enableSignupButton(validateInputs(false));
                    }
                    else{
                        _terms.setChecked(false);
                        enableSignupButton(false);
                    }
                }
            });

            // Here validateInputs runs with alerts on, so a failed press shows the matching
            // message. In the tickler-required path with unchecked terms it also opens a
            // confirmation dialog and returns false, so the button is disabled while the dialog
            // decides.
            _signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (validateInputs(true)) {
                        updatePaperlessStatus();
                    }
                    else {
                        enableSignupButton(false);
                    }
                }
            });

            if(_settings != null && _settings.isPhoneAllowed())
            {
                _phone.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // For quick error feedback, we nullify any validation errors as soon as the user starts typing in that EditText.
                        if (s.length() > 0) {
                            // Clears the error only for non-empty text; erasing the field keeps
                            // any error already shown.
                            _phone.setError(null);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });

                // Validation on focus loss runs only for non-empty text, so leaving an empty field
                // shows no error. A valid number is reformatted in place by validatePhone.
                _phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // When the EditText loses focus because the user selected another one, update whether we should enable or disable the "Sign Up" button.
                        if (!hasFocus) {
                            if (_phone.getText().length() > 0) {
                                validatePhone(false, false);
                                enableSignupButton(validateInputs(false));
                            }
                        }
                    }
                });
            }

            if(_settings != null && _settings.isEmailAllowed())
            {
                _email.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // For quick error feedback, we nullify any validation errors as soon as the user starts typing in that EditText.
                        if (s.length() > 0) {
                            _email.setError(null);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });

                _email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // When the EditText loses focus because the user selected another one, update whether we should enable or disable the "Sign Up" button.
                        if (!hasFocus) {
                            if (_email.getText().length() > 0) {
                                validateEmail(false, false);
                                enableSignupButton(validateInputs(false));
                            }
                        }
                    }
                });
            }
        }
        else
        {
            // Cancelling needs no input checks, so the click sends the status-2 request directly.
            _signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    updatePaperlessStatus();
                }
            });
        }
    }

    private void enableSignupButton(boolean enable)
    {
        _signupButton.setPseudoEnabled(enable);
    }

    private void updatePaperlessStatus()
    {
        try {
            // The whole request is built in memory before sending; any exception from building or
            // starting the call is caught below and reported with false instead of true.
            CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2012_Service);
            serializer.startDocument();
            serializer.startTag("UpdatePaperlessStatusRequest");
            buildXMLBody(serializer);
            serializer.endTag("UpdatePaperlessStatusRequest");
            serializer.endDocument();

            BillingService.updatePaperlessStatus(serializer.toString(), new BillingService.IOnPaperlessStatusUpdateListener()
            {
                @Override
                public void onPaperlessStatusUpdated(UpdatePaperlessStatusResponse statusResponse)
                {
                    Intent intent = new Intent();
                    intent.putExtra("PaperlessUpdateSuccess", true);
                    // The caller receives the new status ID from the server response, not the
                    // value that was requested.
                    intent.putExtra("PaperlessStatus", statusResponse.getNewStatus().getID());

                    setResult(RESULT_CODE_PAPERLESS_SIGNUP, intent);

                    AlertsManager manager = AlertsManager.getInstance();
                    // Alerts for the current patient are invalidated because a change in paperless
                    // status can change the alerts that patient should see.
                    manager.invalidateAlertsForPatient(PaperlessSignupActivity.this, Session.getCurrentPatient());

                    displayToastMessage(statusResponse.getNewStatus());
                    // Finishing returns to the caller with the result set above; failures stay on
                    // this screen through handleFailedTask.
                    finish();
                }

                @Override
                public void onPaperlessStatusUpdateFailed(CallInformation callInfo)
                {
                    handleFailedTask(callInfo, true);
                }
            });

        }
        catch (Exception e)
        {
            CallInformation callInfo = new CallInformation();
            callInfo.setException(e);
            handleFailedTask(callInfo, false);
        }
    }

    private void buildXMLBody(CustomXmlSerializer serializer) throws IOException
    {
        // Sign-up writes NewStatus 1 with contact and tickler fields; cancel writes only NewStatus
        // 2.
        if(!_isPaperlessCancelWorkflow)
        {
            // Fields default to empty strings, so a disallowed channel is still sent as an empty
            // tag rather than left out.
            String patientEmail = "";
            String patientPhoneNumber = "";
            boolean signUpEmailTickler, signUpSmsTickler;

            if(_settings != null && _settings.isEmailAllowed())
                patientEmail = _email.getText().toString();
            if(_settings != null && _settings.isPhoneAllowed())
                patientPhoneNumber = _phone.getText().toString();

            if (_settings != null && _settings.isTicklerSignUpRequired()) {
                // When ticklers are required, each of the three branches opts the patient in as
                // follows. With both channels allowed, the checkboxes decide. With only phone
                // allowed, SMS is chosen. With only email allowed, email is chosen. If neither
                // channel is allowed, the second branch sends both as false, because
                // isPhoneAllowed is false.
                if (_settings.isEmailAllowed() && _settings.isPhoneAllowed()) {

                    // When both Email and Phone/text are allowed, we must use the checkbox's status.
                    signUpEmailTickler = _emailNotify.isChecked();
                    signUpSmsTickler = _textNotify.isChecked();
                } else if (!_settings.isEmailAllowed()) {

                    // When only SMS/Text is allowed, we must opt-in the user for SMS.
                    signUpEmailTickler = false;
                    signUpSmsTickler = _settings.isPhoneAllowed();
                } else {

                    // When only Email is allowed, we must opt-in the user for Email.
                    signUpEmailTickler = _settings.isEmailAllowed();
                    signUpSmsTickler = false;
                }
            } else {

                if (_settings != null && _settings.isEmailAllowed() && _settings.isPhoneAllowed()) {

                    // When both Email and Phone/text are allowed, we must use the checkbox's status.
                    signUpEmailTickler = _emailNotify.isChecked();
                    signUpSmsTickler = _textNotify.isChecked();
                } else {

                    // Otherwise use Email if an address was entered, or SMS if only a phone number was entered.
                    signUpEmailTickler = (patientEmail.length() > 0);
                    // Email wins over SMS here. For example, a non-empty email with an empty phone
                    // gives email true and SMS false, while an empty email with a non-empty phone
                    // gives email false and SMS true. Both are false when both fields are empty,
                    // including when the settings are null.
                    signUpSmsTickler = !signUpEmailTickler && (patientPhoneNumber.length() > 0);
                }
            }

            serializer.writeTag("NewStatus", "1");
            serializer.writeTag("PatientEmail", patientEmail);
            serializer.writeTag("PatientPhone", patientPhoneNumber);
            serializer.writeTag("SignUpForEmailTickler", Boolean.toString(signUpEmailTickler));
            serializer.writeTag("SignUpForSmsTickler", Boolean.toString(signUpSmsTickler));

        }
        else
        {
            serializer.writeTag("NewStatus", "2");
        }
    }


    /**
     * shouldNotify true means a real sign-up attempt, so alerts and dialogs may appear. With
     * false, inline field errors can still be set, and validatePhone may still reformat the
     * number.
     */
    private boolean validateInputs(boolean shouldNotify)
    {
        // Check to make sure we have settings, since they're loaded asynchronously.
        if (_settings == null)
        {
            return false;
        }

        // Without required ticklers, each field is optional and only checked for format when
        // non-empty. Empty email and phone with terms checked passes.
        if (!_settings.isTicklerSignUpRequired())
        {
            boolean validEmail = true;
            boolean validPhone = true;
            // Validate the email if allowed.
            if (_settings.isEmailAllowed())
            {
                if (_email.getText().length() > 0)
                    validEmail = validateEmail(true, shouldNotify);
            }

            // Validate the phone number if allowed.
            if (_settings.isPhoneAllowed())
            {
                if (_phone.getText().length() > 0)
                    validPhone = validatePhone(true, shouldNotify);
            }

            return validEmail && validPhone && _terms.isChecked();
        }
        else {

            // Both Email and Phone Number are allowed for input.

            if (_settings.isEmailAllowed() && _settings.isPhoneAllowed()) {

                int emailLength = _email.getText().length();
                int phoneLength = _phone.getText().length();

                // With both channels allowed, at least one contact must be entered. With alerts
                // off, this quietly returns false.
                if (emailLength <= 0 && phoneLength <= 0) {

                    if (shouldNotify) {

                        // If email and phone are empty, notify that we need one, and return a false.
                        displayOkAlert(R.string.wp_paperlessbilling_noemailandphone);
                    }

                    return false;
                }

                boolean emailNotifyBool = _emailNotify.isChecked();
                boolean textNotifyBool  = _textNotify.isChecked();

                if (!emailNotifyBool && !textNotifyBool) {

                    if (shouldNotify) {

                        // If no notification preference was chosen, notify that we need one, and return a false.
                        displayOkAlert(R.string.wp_paperlessbilling_notificationpreference);
                    }

                    return false;
                }

                // Validate the email if it was entered or its notification was checked.
                if ((emailNotifyBool || emailLength > 0) && !validateEmail(true, shouldNotify)) {

                    return false;
                }

                // Validate the phone number if it was entered or its notification was checked.
                if ((textNotifyBool || phoneLength > 0) && !validatePhone(true, shouldNotify)) {

                    return false;
                }

            }
            else if (_settings.isEmailAllowed()) {

                if (!validateEmail(true, shouldNotify)) {

                    return false;
                }

            } else if (_settings.isPhoneAllowed() && !validatePhone(true, shouldNotify)) {

                return false;
            }

            // Without the terms accepted, only an explicit sign-up attempt asks for confirmation.

            if (!_terms.isChecked() && !shouldNotify) {

                return false;

            } else if (!_terms.isChecked()) {

                if(shouldNotify) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(getString(R.string.wp_paperlessbilling_signup_button));
                    dialog.setMessage(getString(R.string.wp_paperlessbilling_signupterms));
                    dialog.setCancelable(false);
                    // Confirming calls updatePaperlessStatus directly, without checking again, and
                    // the terms box stays unchecked. Cancel only dismisses the dialog.
                    dialog.setPositiveButton(getString(R.string.wp_paperlessbilling_signupbuttontitle), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            updatePaperlessStatus();
                        }
                    });

                    dialog.setNegativeButton(getString(R.string.wp_paperlessbilling_cancelbuttontitle), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }

                // The dialog runs on its own, so this still returns false, and the click handler
                // disables the button meanwhile.
                return false;

            }

            return true;
        }
    }

    /**
     * shouldNotify decides whether an empty email fails; alert decides whether that failure shows
     * a dialog. An invalid non-empty email always fails with an inline error, whichever flags are
     * passed. Empty input with shouldNotify false counts as valid.
     */
    private boolean validateEmail(boolean shouldNotify, boolean alert)
    {
        String email = _email.getText().toString();

        if(email.length() > 0)
        {
            boolean validEmail = ValidationUtil.validateEmail(email);

            if (!validEmail)
            {
                _email.setError(getString(R.string.wp_paperlessbilling_invalidemail));
                return false;
            }
        }
        else if(shouldNotify)
        {
            if(alert) {
                displayOkAlert(R.string.wp_paperlessbilling_emailnotificationerror);
            }

            return false;
        }

        return true;
    }

    /**
     * Same flag rules as validateEmail. A valid number is replaced in the field by its formatted
     * form, which fires the text watcher and clears any inline error.
     */
    private boolean validatePhone(boolean shouldNotify, boolean alert)
    {
        Editable phoneNumber = _phone.getText();

        if(phoneNumber.length() > 0)
        {
            boolean validPhone = ValidationUtil.validatePhone(phoneNumber.toString());

            if (!validPhone)
            {
                _phone.setError(getString(R.string.wp_paperlessbilling_invalidphonenumber));
                return false;
            }
            else
                _phone.setText(AndroidApi.formatNumber(phoneNumber));
        }
        else if(shouldNotify)
        {
            if(alert) {
                displayOkAlert(R.string.wp_paperlessbilling_textnotificationerror);
            }

            return false;
        }

        return true;
    }

    private void displayToastMessage(PaperlessStatus status)
    {
        // Only SignedUp and Declined get a toast; any other returned status finishes the screen
        // with no message.
        if(status == PaperlessStatus.SignedUp)
            Toast.makeText(this, getString(R.string.wp_billing_paperlesssignupsuccessmessage), Toast.LENGTH_LONG).show();
        else if (status == PaperlessStatus.Declined)
            Toast.makeText(this, getString(R.string.wp_billing_paperlesssignupcancelmessage), Toast.LENGTH_LONG).show();
    }

    /**
     * No state is carried over a configuration change, and nothing is saved in the bundle, so the
     * settings come from doLoad again.
     */
    @Override
    protected Object packNonConfigurationInstance()
    {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object nonConfigurationInstance)
    {
        return false;
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void packInstanceState(Bundle outState)
    {
    }

    public static Intent makeIntent(Context context, Alert alert)
    {
        // Returns null when none of the billing features is enabled for the alert's patient, so
        // callers must check for null before starting the activity.
        if(!Session.areAnyOfFeaturesEnabled(SECURITY_POINTS, alert.getPatientIndex()))
            return null;

        return new Intent(context, PaperlessSignupActivity.class);
    }
}
